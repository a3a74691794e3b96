/*
 * An edit-text preference whose setEnabled only stores a flag; while it is false, opening the
 * editor dialog is replaced by a short premium-option toast, so the value cannot be edited.
 */
package info.solvivik.mightysubs.common.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import info.solvivik.mightysubs.common.R;

public class EditTextPremiumPreference extends EditTextPreference {

    private boolean isEnabled = true;

    public EditTextPremiumPreference(Context context) {
        super(context);
    }

    public EditTextPremiumPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextPremiumPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is not called, so the preference stays clickable and still reaches showDialog,
        // which is where this flag takes effect.
        this.isEnabled = enabled;
    }

    @Override
    protected void showDialog(Bundle state) {
        if (this.isEnabled)
        {
            super.showDialog(state);
        }
        else
        {
            Toast.makeText(getContext(), R.string.premium_option, Toast.LENGTH_SHORT).show();
        }
    }
}
