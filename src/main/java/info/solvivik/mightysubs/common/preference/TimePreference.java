/*
 * Keeps the chosen time in the field time and in the preference store, and offers static helpers
 * that read the hour and minute out of such a string. The dialog's TimePicker is created in
 * onCreateDialogView, set from time in onBindDialogView and read back in onDialogClosed, so picker
 * is used only between those calls. The initial value comes from the persisted string or from the
 * XML default.
 */
package info.solvivik.mightysubs.common.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day picked in a dialog and stored as "HH:mm", e.g. "07:05".
 */
public class TimePreference extends DialogPreference
{
    private String time = "00:00";
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static int getHour(String time)
    {
        // For "07:05", split gives ["07", "05"] and parseInt returns 7. A string without ':' has
        // no second part for getMinute.
        return Integer.parseInt(time.split(":")[0]);
    }

    public static int getMinute(String time)
    {
        return Integer.parseInt(time.split(":")[1]);
    }

    /**
     * The time in the device's format, e.g. "7:05 AM" or "07:05".
     */
    public static String getFormattedTime(Context context, String time)
    {
        // Only the hour and minute are set. The date and seconds stay those of now, which the time
        // format does not show.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, getHour(time));
        cal.set(Calendar.MINUTE, getMinute(time));
        return DateFormat.getTimeFormat(context).format(cal.getTime());
    }

    public String getFormattedTime()
    {
        return getFormattedTime(getContext(), time);
    }

    /**
     * Stores the time, as the dialog's OK does, without calling the change listener.
     */
    public void setTime(String time)
    {
        this.time = time;
        persistString(time);
    }

    @Override
    protected View onCreateDialogView()
    {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return picker;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        picker.setCurrentHour(getHour(time));
        picker.setCurrentMinute(getMinute(time));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
        {
            // Locale.US keeps ASCII digits, so getHour and getMinute can parse the stored string
            // in any device locale. For example, 7 h 5 min gives "07:05".
            String newTime = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
            if (callChangeListener(newTime))
            {
                setTime(newTime);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        // With nothing stored, getPersistedString falls back to the current field, which is
        // "00:00" on a new instance.
        setTime(restorePersistedValue ? getPersistedString(time) : (String) defaultValue);
    }
}
