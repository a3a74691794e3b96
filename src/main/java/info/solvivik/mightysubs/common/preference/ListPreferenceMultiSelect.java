/*
 * Opens the list dialog with multi-choice items instead of a single choice. onPrepareDialogBuilder
 * splits the saved value into flags held in checked. The dialog's clicks update that same array,
 * and onDialogClosed joins the still-checked entry values back into the value. The closing step
 * therefore depends on the preparing step having run first.
 */
package info.solvivik.mightysubs.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference where several entries can be checked. The value holds the checked entry
 * values joined by ';', e.g. "EN;FR".
 */
public class ListPreferenceMultiSelect extends ListPreference {

    private boolean[] checked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // A null value, as before anything was saved, checks nothing. A saved value that matches
        // no entry value is dropped at the next OK.
        List<String> values = Arrays.asList(getValue() == null ? new String[0] : getValue().split(";"));
        CharSequence[] entryValues = getEntryValues();
        checked = new boolean[entryValues.length];

        for (int i = 0; i < entryValues.length; i++)
            checked[i] = values.contains(entryValues[i].toString());

        builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            List<CharSequence> values = new ArrayList<CharSequence>();

            // Values are joined in entry order, not in the order they were saved. For example,
            // checking FR and then EN still gives "EN;FR" when EN is listed first.
            for (int i = 0; i < checked.length; i++)
                if (checked[i])
                    values.add(getEntryValues()[i]);

            String value = TextUtils.join(";", values);

            if (callChangeListener(value))
                setValue(value);
        }
    }
}
