/*
 * Searches subtitle sources for one video in one or more languages behind a cancelable progress
 * dialog, then lets the user pick matches and downloads each pick in its own background task.
 * doInBackground asks every chosen fetcher for every language and merges the results.
 * onPostExecute reports a null list as an error and an empty list as a warning; otherwise it opens
 * a tap-to-download list for one language or a checkbox list with an OK button for several.
 * UrlInfoAdapter keeps one checked row per language in a map that the OK handler reads, and
 * FileTask downloads, copies and reports each pick. fetcherList is set in the background step and
 * read later for message prefixes.
 */
package info.solvivik.mightysubs.common.core.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;
import info.solvivik.mightysubs.common.core.adapter.LanguageAdapter;
import info.solvivik.mightysubs.common.core.data.SubsFetcher;
import info.solvivik.mightysubs.common.core.data.UrlInfo;
import info.solvivik.mightysubs.common.core.data.UrlInfoHolder;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.data.exception.UnvailableSubtitleException;
import info.solvivik.mightysubs.common.core.http.HttpClient;
import info.solvivik.mightysubs.common.core.http.HttpClientFactory;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SubtitlesChoiceAsyncTask extends AsyncTask<Void, Void, List<UrlInfoHolder>>
{
    private MightySubsApplication context;
    private MainActivity mainActivity;

    protected ProgressDialog progressDialog;
    private MightySubsFileWrapper videoFileWrapper;
    private VideoFileMetadata metadata;
    private SubsFetcher fetcher;
    /**
     * Comma-separated names of the fetchers queried; null until doInBackground sets it, then used
     * in onPostExecute and FileTask message prefixes.
     */
    private String fetcherList = null;
    private List<Language> languages;

    public SubtitlesChoiceAsyncTask(MightySubsApplication context,
            MainActivity mainActivity,
            MightySubsFileWrapper videoFile,
            VideoFileMetadata metadata, SubsFetcher fetcher,
            List<Language> languages)
    {
        this.context = context;
        this.mainActivity = mainActivity;
        this.videoFileWrapper = videoFile;
        this.metadata = metadata;
        this.fetcher = fetcher;
        this.languages = languages;
    }

    /**
     * Joins names with ", " and puts no separator before the first, so fetchers named A and B give
     * "A, B".
     */
    private String getFetcherList(List<SubsFetcher> fetchers)
    {
        StringBuffer sb = new StringBuffer();
        for (SubsFetcher fetcher : fetchers)
        {
            if (sb.length() > 0) sb.append(", ");
            sb.append(fetcher.getName());
        }
        return sb.toString();
    }

    @Override
    protected void onPreExecute()
    {
        // Cancelling with back calls cancel(true); AsyncTask then interrupts the search and skips
        // onPostExecute, so no chooser dialog opens.
        progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setMessage(mainActivity.getString(R.string.subtitles_chooser_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                SubtitlesChoiceAsyncTask.this.cancel(true);
            }
        });
        progressDialog.show();
    }

    @Override
    protected List<UrlInfoHolder> doInBackground(Void... params)
    {
        PreferenceHelper ph = context.getPreferencesHelper();
        List<SubsFetcher> subsFetchers;
        // A fetcher given to the constructor limits the search to that one source; otherwise every
        // active fetcher from preferences is used, read while holding the PreferenceHelper lock.
        if (fetcher != null)
        {
            subsFetchers = new ArrayList<SubsFetcher>();
            subsFetchers.add(fetcher);
            fetcherList = fetcher.getName();
        }
        else
        {
            synchronized (ph) {
                subsFetchers = ph.getActiveSubtitlesFetchers();
            }
            fetcherList = getFetcherList(subsFetchers);
        }
        // subtitles stays null unless some fetcher returns a list or reports that it has none, so
        // a null result means no fetcher gave any answer, while an empty list means only "none
        // available" answers.
        List<UrlInfoHolder> matches = null;
        List<UrlInfoHolder> subtitles = null;
        // Sorts the caller's list in place, so fetchers are queried language by language in
        // Language's natural order.
        Collections.sort(languages);
        for (Language lang : languages)
        {
            for (SubsFetcher subsFetcher : subsFetchers)
            {
                try
                {
                    // The active profile's media type is read on each call: TV shows are looked up
                    // with the full metadata, movies with the video file alone.
                    if (ph.getActiveProfile().getMediaType() == MediaType.TVSHOW) {
                        matches = subsFetcher.getTvShowSubtitleMatches(metadata, lang);
                    } else {
                       matches =  subsFetcher.getMovieSubtitleMatches(metadata.getVideoFile(), lang);
                    }
                }
                catch (UnvailableSubtitleException e)
                {
                    Log.v("MightySubs", "No subtitle at all for " + subsFetcher.getName());
                    // Turns a null result into an empty list, so onPostExecute shows the "no
                    // subtitle at all" warning rather than the fetch error.
                    if (subtitles == null)
                    {
                        subtitles = new ArrayList<UrlInfoHolder>();
                    }
                }
                catch (SubtitleFetchingException e)
                {
                    // Other fetch failures are only logged; the loop goes on with the next
                    // fetcher.
                    Log.v("MightySubs", e.getMessage(), e);
                }
                if (matches != null)
                {
                    if (subtitles == null)
                    {
                        subtitles = new ArrayList<UrlInfoHolder>();
                    }
                    subtitles.addAll(matches);
                    // Resetting matches keeps a later call that throws from adding the same list a
                    // second time.
                    matches = null;
                }
            }
        }
        return subtitles;
    }

    @Override
    protected void onPostExecute(final List<UrlInfoHolder> matches) {
        progressDialog.dismiss();

        // Prefix such as "[<language label>] [A, B] " put in front of every message of this
        // search.
        final String prefix = "[" + Language.getLanguageLabel(languages) + "] ["
                + fetcherList + "] ";

        // Null result: error message built for the media type, then setStatus resets the row's
        // status.
        if (matches == null) {
            mainActivity.getNotificationManager().sendErrorMessage(
                    (context.getPreferencesHelper().getActiveProfile()
                            .getMediaType() == MediaType.TVSHOW) ? prefix
                            + context.getString(R.string.error_fetching_tvshow_subtitle,
                                    metadata.getEpId(), metadata.getPrettyName()) :
                    prefix + context.getString(
                        R.string.error_fetching_movie_subtitle,
                        metadata.getVideoFile().getFileName()));

            videoFileWrapper.setStatus();
        } else {
            // Empty result: warning message, then the status is reset in the same way.
            if (matches.size() == 0) {
                mainActivity.getNotificationManager().sendWarningMessage(
                        (context.getPreferencesHelper().getActiveProfile()
                                .getMediaType() == MediaType.TVSHOW) ? prefix
                                + context.getString(R.string.tvshow_no_subtitle_at_all,
                                        metadata.getEpId(), metadata.getPrettyName()) :
                        prefix + context.getString(
                                R.string.movie_no_subtitle_at_all,
                                metadata.getVideoFile().getFileName()));

                videoFileWrapper.setStatus();
            } else {
                // Filled by the adapter's checkbox handlers and read by the OK button; being a
                // TreeMap keyed by Language, it holds at most one pick per language and yields
                // them in language order.
                final Map<Language, UrlInfoAdapter.UrlInfoWrapper> itemsChecked = new TreeMap<Language, UrlInfoAdapter.UrlInfoWrapper>();
                final ArrayAdapter<UrlInfoHolder> adapter;
                // One language uses the plain row layout and a tap downloads at once; several
                // languages use the layout with checkboxes, and the adapter also gets the shared
                // map.
                if (languages.size() == 1) {
                    adapter = new UrlInfoAdapter(context,
                            R.layout.single_subtitle, R.id.SubtitleName, matches);
                } else {
                    adapter = new UrlInfoAdapter(context,
                            R.layout.multiple_subtitles, R.id.SubtitleName, matches, itemsChecked);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                        .setTitle(metadata.getFileName())
                        .setNegativeButton(R.string.button_cancel, null);

                AlertDialog dialog;
                if (languages.size() == 1) {
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which is the tapped row's index in matches, the same list that backs
                            // the adapter.
                            new FileTask().execute(matches.get(which));
                        }
                    });

                    dialog = builder.create();
                    dialog.getListView().setSelector(R.drawable.list_selector);
                    dialog.getListView().setDrawSelectorOnTop(false);
                } else {
                    builder.setAdapter(adapter, null)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts one FileTask for each checked language; if nothing is
                            // checked, OK only closes the dialog.
                            for (UrlInfoAdapter.UrlInfoWrapper holder : itemsChecked.values()) {
                                new FileTask().execute(holder.urlInfoHolder);
                            }
                        }
                    });


                    dialog = builder.create();
                    dialog.getListView().setItemsCanFocus(false);
                    // Checked state is kept by the adapter's own arrays and map; the ListView
                    // choice mode is set on top of that.
                    dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }

                dialog.getListView().setDivider(new ColorDrawable(
                        context.getResources().getColor(R.color.notifications_border)));
                dialog.getListView().setDividerHeight(1);
                dialog.getListView().setBackgroundColor(context.getResources().getColor(R.color.notifications));
                dialog.show();

                // Adjust dialog width
                Display display = ((WindowManager) context.getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // Width is 95% of the screen width, multiplied before dividing so integer division
                // loses little: a 1080 px display gives 1026 px. The height follows the content.
                lp.width = display.getWidth() * 95 / 100;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(lp);
            }

        }
    }

    /**
     * Downloads one chosen match and stores it next to the video; urlInfoHolder is saved in
     * doInBackground so that onPostExecute can name its language and fetcher.
     */
    private class FileTask extends AsyncTask<UrlInfoHolder, Void, MightySubsFile>
    {
        private UrlInfoHolder urlInfoHolder;

        @Override
        protected void onPreExecute()
        {
            // Shows the row as retrieving before the download starts; onPostExecute changes it
            // again on success and on failure.
            videoFileWrapper.setSubtitleStatus(MightySubsFileWrapper.SubtitleStatus.RETRIEVING_SUBTITLE);
            mainActivity.refreshAdapter();
        }

        @Override
        protected MightySubsFile doInBackground(UrlInfoHolder... params)
        {
            final String prefix = "[" + Language.getLanguageLabel(languages) + "] ["
                    + fetcherList + "] ";
            PreferenceHelper ph = context.getPreferencesHelper();
            MightySubsFile subtitleFile = null;
            urlInfoHolder = params[0];
            HttpClient<File> fileHttpClient = HttpClientFactory.getFileHttpClient(
                    context.getHttpClientHelper(), context);
            // When the daily limit is reached, only a warning is sent and null is returned, so
            // onPostExecute resets the status. The counter goes up only after a successful
            // download.
            if (!ph.isDailyDownloadThresholdReached())
            {
                try
                {
                    File f;
                    UrlInfo urlInfo = urlInfoHolder.getUrlInfo();
                    // A match that carries a subtitle stream is written out from that stream; any
                    // other match is fetched with an HTTP GET on its URL info.
                    if (urlInfo.getSubtitleStream() != null)
                    {
                        f = fileHttpClient.transformStream(urlInfo);
                    }
                    else
                    {
                        f = fileHttpClient.doGet(urlInfo);
                    }
                    MightySubsFile videoFile;
                    // The video is renamed after the subtitle only when keep-filename is on,
                    // exactly one language is active and the profile has no download path; in
                    // every other case the current video file is the target.
                    if (!ph.keepSubtitleFilename()
                            || ph.getActiveLanguages().size() != 1
                            || ph.getActiveProfile().getDownloadPath() != null)
                    {
                        videoFile = videoFileWrapper.getVideoFile();
                    }
                    else
                    {
                        videoFile = context.getFileHelper().renameVideoFileAccordingToSubtitleFile(f, videoFileWrapper);
                    }
                    // The language goes into the copied name only with several active languages or
                    // the always-add-extension preference. Both checks use the active languages
                    // from preferences, not this task's list.
                    subtitleFile = context.getFileHelper().copyFromCache(f, videoFile,
                            (ph.getActiveLanguages().size() > 1
                                    || ph.alwaysUseLangugageExtension()) ? urlInfoHolder.getLanguage() : null);
                }
                catch (Exception e)
                {
                    // Any failure leaves subtitleFile null. A SubtitleFetchingException's own
                    // message is shown; any other exception gets the generic message for the media
                    // type, with the search prefix.
                    mainActivity.getNotificationManager()
                            .sendErrorMessage("[" + urlInfoHolder.getLanguage()
                            + "] [" + urlInfoHolder.getFetcher() + "] "
                            + ((e instanceof SubtitleFetchingException) ? e.getMessage() :
                            ((context.getPreferencesHelper()
                                    .getActiveProfile().getMediaType() == MediaType.TVSHOW) ? prefix
                                    + context.getString(R.string.error_fetching_tvshow_subtitle,
                                            metadata.getEpId(), metadata.getPrettyName()) :
                            prefix + context.getString(
                                    R.string.error_fetching_movie_subtitle,
                                    metadata.getVideoFile().getFileName()))), e);
                }
            }
            else
            {
                mainActivity.getNotificationManager().sendWarningMessage(
                        R.string.download_threshold_reached);
            }
            return subtitleFile;
        }

        @Override
        protected void onPostExecute(MightySubsFile subtitleFile)
        {
            if (subtitleFile != null)
            {
                // Success: the daily counter goes up. With no download path the subtitle is
                // attached to the row; with a download path only the status is reset. The video is
                // then renamed, the list refreshed and a success message sent.
                context.getPreferencesHelper().incrementeDownloadCounter();

                if (context.getPreferencesHelper().getActiveProfile().getDownloadPath() == null)
                {
                    videoFileWrapper.addSubtitle(subtitleFile);
                }
                else
                {
                    videoFileWrapper.setStatus();
                }

                videoFileWrapper.renameVideoFile();
                mainActivity.refreshAdapter();
                mainActivity.getNotificationManager().sendInfoMessage(
                        (context.getPreferencesHelper().getActiveProfile().getMediaType() == MediaType.TVSHOW) ?
                        mainActivity.getString(R.string.tvshow_subtitles_download_ok,
                                    urlInfoHolder.getLanguage(), metadata.getEpId(),
                                    metadata.getPrettyName(), urlInfoHolder.getFetcher()) :
                        mainActivity.getString(R.string.movie_subtitles_download_ok,
                        urlInfoHolder.getLanguage(),
                        metadata.getVideoFile().getFileName(),
                        urlInfoHolder.getFetcher()));
            }
            else
            {
                // Failure or the daily limit: the status is reset so the row no longer shows
                // retrieving.
                videoFileWrapper.setStatus();
            }
        }
    }

    /*
     * Adapter for the subtitle list (one row = subtitle name + language and fetcher)
     */
    private class UrlInfoAdapter extends LanguageAdapter<UrlInfoHolder>
    {
        /**
         * Checked state by row position, used to restore checkboxes on reused row views; only the
         * second constructor creates it and the map, and getView uses them only when the row has a
         * checkbox.
         */
        private SparseBooleanArray itemsChecked;
        /**
         * The map shared with the dialog's OK button, holding the checked match for each language.
         */
        private Map<Language, UrlInfoWrapper> itemsCheckedByLang;

        public UrlInfoAdapter(Context context, int resource,
                int textViewResourceId, List<UrlInfoHolder> elements)
        {
            super(context, resource, textViewResourceId, elements);
        }

        public UrlInfoAdapter(Context context, int resource,
                int textViewResourceId, List<UrlInfoHolder> elements,
                Map<Language, UrlInfoWrapper> itemsCheckedByLang)
        {
            super(context, resource, textViewResourceId, elements);
            this.itemsCheckedByLang = itemsCheckedByLang;
            // The row count is only a starting capacity.
            itemsChecked = new SparseBooleanArray(getCount());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // The parent adapter inflates or reuses the row view; the name and "[language]
            // fetcher" line are then set on it.
            View v = super.getView(position, convertView, parent);
            final UrlInfoHolder urlInfoHolder = getItem(position);
            final TextView subtitleName = (TextView) v.findViewById(R.id.SubtitleName);
            subtitleName.setText(urlInfoHolder.getFileName());
            TextView subtitleInfo = (TextView) v.findViewById(R.id.SubtitleInfo);
            subtitleInfo.setText(addLanguageFlags(mainActivity,
                    "[" + urlInfoHolder.getLanguage() + "] " + urlInfoHolder.getFetcher()));

            // Checkbox for multiple subtitles (check or uncheck, limit selection by language)
            final CheckBox subtitleSelected = (CheckBox) v.findViewById(R.id.SubtitleSelected);
            // Only the layout for several languages has this checkbox, so single-language rows
            // skip all selection logic.
            if (subtitleSelected != null)
            {
                // Use the holo checkbox drawable when the system provides it
                int btn_check_holo_light = Resources.getSystem().getIdentifier(
                    "btn_check_holo_light", "drawable", "android");
                // getIdentifier gives 0 when the system has no such drawable, and the default
                // checkbox look is kept.
                if (btn_check_holo_light != 0)
                {
                    subtitleSelected.setButtonDrawable(btn_check_holo_light);
                }

                // Restore UI
                subtitleSelected.setChecked(itemsChecked.get(position));

                // Events
                subtitleSelected.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Example: rows 0 and 2 are both English. Checking row 0 stores a wrapper
                        // for position 0; checking row 2 sets position 0 to false and replaces the
                        // English entry with position 2. notifyDataSetChanged then draws row 0
                        // unchecked. Unchecking a row removes its language's entry.
                        boolean isChecked = ((CheckBox) v).isChecked();
                        itemsChecked.put(position, isChecked);
                        if (isChecked)
                        {
                            // Only one subtitle checked per language
                            UrlInfoWrapper alreadyCheckedItem = itemsCheckedByLang.get(
                                    urlInfoHolder.getLanguage());
                            if (alreadyCheckedItem != null)
                            {
                                // uncheck
                                itemsChecked.put(alreadyCheckedItem.position, false);
                            }
                            UrlInfoWrapper wrapper = new UrlInfoWrapper();
                            wrapper.urlInfoHolder = urlInfoHolder;
                            wrapper.position = position;
                            itemsCheckedByLang.put(urlInfoHolder.getLanguage(), wrapper);
                        }
                        else
                        {
                            itemsCheckedByLang.remove(urlInfoHolder.getLanguage());
                        }
                        notifyDataSetChanged();
                    }
                });

                ((LinearLayout) subtitleName.getParent()).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // A tap on the text counts as a tap on the checkbox.
                                subtitleSelected.performClick();
                            }
                        });
            }
            return v;
        }

        /**
         * Links a checked match to its row position, so that checking another row in the same
         * language can clear the earlier checkbox.
         */
        class UrlInfoWrapper {
            public int position;
            public UrlInfoHolder urlInfoHolder;
        }
    }
}
