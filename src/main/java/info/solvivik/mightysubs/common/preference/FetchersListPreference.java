/*
 * A dialog preference for choosing which subtitle fetchers are active and in what order. Each time
 * the dialog view is bound, a list of wrappers is rebuilt from the helper: the active fetchers
 * first, in their stored order and marked enabled, then every other known fetcher marked disabled.
 * Row checkboxes and up/down arrows edit that shared list in place. The OK handler serializes it
 * through the helper, stores the JSON string and clears the helper's fetcher cache.
 */
package info.solvivik.mightysubs.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MightySubsPrefs;
import info.solvivik.mightysubs.common.core.data.SubsFetcher;
import info.solvivik.mightysubs.common.core.model.preference.fetcher.SubsFetcherWrapper;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FetchersListPreference extends DialogPreference {

    private FetcherAdapter adapter;
    /**
     * Shared by the bind step, the row views and the OK handler; the adapter is built on this
     * list, and row moves edit it before calling notifyDataSetChanged.
     */
    private List<SubsFetcherWrapper> fetchers;

    public FetchersListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FetchersListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ListView lv = (ListView) view.findViewById(R.id.FetchersList);

        // Rebuilt on each bind, so order or checkbox changes not saved in an earlier opening are
        // dropped.
        fetchers = getFetchersFromConf();
        adapter =  new FetcherAdapter(getContext(), R.layout.fetcher, R.id.FetcherName, fetchers);

        lv.setAdapter(adapter);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Replaces the default OK handling so the dialog stays open when saving fails or nothing
        // can be stored.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    String fetchersAsJson = getPreferencesHelper().serializeSubtitlesFetchers(fetchers);
                    // A null result stores nothing, keeps the dialog open and is reported as no
                    // fetcher selected.
                    if (fetchersAsJson != null)
                    {
                        persistString(fetchersAsJson);
                        // Runs only after the new string has been stored.
                        getPreferencesHelper().clearFetchersCache();
                        getDialog().dismiss();
                    }
                    else
                    {
                        Toast.makeText(getContext(), R.string.no_fetcher_selected, Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    String errorMsg = getContext().getString(R.string.error_saving_fetcher, e.getMessage());
                    Log.e("MightySubs", errorMsg, e);
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private List<SubsFetcherWrapper> getFetchersFromConf()
    {
        List<SubsFetcherWrapper> fetchers = new ArrayList<SubsFetcherWrapper>();

        List<SubsFetcher> activeFetchers = getPreferencesHelper().getActiveSubtitlesFetchers();
        // Copied into a new list so removing the active ones does not touch the helper's map
        // values.
        List<SubsFetcher> allFetchers = new ArrayList<SubsFetcher>(getPreferencesHelper().getAllSubtitlesFetchers().values());

        // A null active list leaves every known fetcher disabled.
        if (activeFetchers != null)
        {
            for (SubsFetcher fetcher : activeFetchers)
            {
                fetchers.add(new SubsFetcherWrapper(fetcher, true));
                // remove matches with equals; an active fetcher missing from the known set is
                // still listed. Example: active [B, A], known {A, B, C} gives B on, A on, C off.
                allFetchers.remove(fetcher);
            }
        }

        for (SubsFetcher fetcher : allFetchers)
        {
            fetchers.add(new SubsFetcherWrapper(fetcher, false));
        }

        return fetchers;
    }

    private PreferenceHelper getPreferencesHelper()
    {
        // The preference's context must be the MightySubsPrefs activity, or this cast fails.
        return ((MightySubsApplication) ((MightySubsPrefs) getContext()).getApplication()).getPreferencesHelper();
    }

    private class FetcherAdapter extends ArrayAdapter<SubsFetcherWrapper>
    {
        public FetcherAdapter(Context context, int resource, int textViewResourceId, List<SubsFetcherWrapper> fetchers) {
            super(context, resource, textViewResourceId, fetchers);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // super.getView inflates R.layout.fetcher or reuses convertView and writes the item's
            // toString into FetcherName; that text is replaced just below.
            View v = super.getView(position, convertView, parent);

            final SubsFetcherWrapper wrapper = getItem(position);

            TextView fetcherName = (TextView) v.findViewById(R.id.FetcherName);
            fetcherName.setText(wrapper.getFetcher().getName());

            CheckBox isFetcherEnabled = (CheckBox) v.findViewById(R.id.FetcherEnabled);
            // The listener is set before setChecked: a reused row still holds the previous row's
            // listener, and setting the state first would write it into that other wrapper.
            isFetcherEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    wrapper.setEnabled(isChecked);
                }
            });
            isFetcherEnabled.setChecked(wrapper.isEnabled());

            ImageView btnFetcherUp = (ImageView) v.findViewById(R.id.ButtonFetcherUp);
            // The first row gets no up arrow; INVISIBLE keeps its space so the rows stay aligned.
            if (position > 0)
            {
                btnFetcherUp.setVisibility(View.VISIBLE);
                btnFetcherUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position was captured when the row was drawn; notifyDataSetChanged
                        // redraws the rows so later clicks use current positions. Example: up at 2
                        // in [A, B, C] removes C and inserts it at 1, giving [A, C, B].
                        if (position > 0)
                        {
                            SubsFetcherWrapper wrapper = fetchers.remove(position);
                            fetchers.add(position - 1, wrapper);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            else
            {
                btnFetcherUp.setVisibility(View.INVISIBLE);
            }

            ImageView btnFetcherDown = (ImageView) v.findViewById(R.id.ButtonFetcherDown);
            if (position < getCount() - 1)
            {
                btnFetcherDown.setVisibility(View.VISIBLE);
                btnFetcherDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getCount reads the adapter, which holds this same list. Example: down at
                        // 0 in [A, B, C] removes A and inserts it at 1, giving [B, A, C].
                        if (position < getCount() - 1)
                        {
                            SubsFetcherWrapper wrapper = fetchers.remove(position);
                            fetchers.add(position + 1, wrapper);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            else
            {
                btnFetcherDown.setVisibility(View.INVISIBLE);
            }

            return v;
        }
    }
}
