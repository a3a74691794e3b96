/*
 * A checkbox preference whose setEnabled only stores a flag; while the flag is false, every change
 * is rejected and a short premium-option toast is shown instead. The flag is read when a change
 * arrives, so it can be set before or after the listener.
 */
package info.solvivik.mightysubs.common.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import info.solvivik.mightysubs.common.R;

public class CheckBoxPremiumPreference extends CheckBoxPreference {

    private boolean isEnabled = true;

    public CheckBoxPremiumPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckBoxPremiumPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPremiumPreference(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is not called, so the base preference stays enabled and still takes clicks; only
        // the wrapped change listener reads this flag.
        this.isEnabled = enabled;
    }

    @Override
    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener onPreferenceChangeListener)
    {
        // Wraps the caller's listener so the flag is checked on each change; if no listener is
        // ever set, the flag gates nothing. Returning false rejects the new value, so the checkbox
        // keeps its state.
        super.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;
                if (! isEnabled)
                {
                    Toast.makeText(getContext(), R.string.premium_option, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    result = onPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
                return result;
            }
        });
    }
}
