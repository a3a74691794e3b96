/*
 * Builds an AlertDialog whose entire content is the inflated remember layout, which holds its own
 * title and message text views and a checkbox. The title and message setters write into that
 * layout, not into the dialog's own title area. setOnClickRememberListener hands the checkbox to
 * the listener and registers the listener on both buttons, so each click reports the button and
 * the checkbox state together.
 */
package info.solvivik.mightysubs.common.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import info.solvivik.mightysubs.common.R;

/**
 * A dialog with a "Never ask me again" checkbox.
 */
public class AlertDialogRememberingBuilder extends AlertDialog.Builder {

    /**
     * Inflated layout set as the dialog view; every setter looks its views up here.
     */
    private View root;

    public AlertDialogRememberingBuilder(Context context) {
	super(context);
	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	root = inflater.inflate(R.layout.remember, null);
	setView(root);
    }

    /**
     * Use this instead of setPositiveButton/setNegativeButton for a remember listener, since only
     * this call gives it the checkbox; one listener serves both buttons and tells them apart by
     * which.
     */
    public AlertDialogRememberingBuilder setOnClickRememberListener(int positiveButtonStringId, int negativeButtonStringId,
	    OnClickRememberListener listener) {
	listener.setRememberMyChoice((CheckBox) root.findViewById(R.id.RememberCheck));
	super.setPositiveButton(positiveButtonStringId, listener);
	super.setNegativeButton(negativeButtonStringId, listener);
	return this;
    }

    public AlertDialogRememberingBuilder setRememberMyChoiceText(int textResId) {
	((CheckBox) root.findViewById(R.id.RememberCheck)).setText(textResId);
	return this;
    }

    @Override
    public AlertDialogRememberingBuilder setTitle(int titleResId) {
	((TextView) root.findViewById(R.id.RememberTitle)).setText(titleResId);
	return this;
    }

    @Override
    public AlertDialogRememberingBuilder setMessage(int messageResId) {
	((TextView) root.findViewById(R.id.RememberMessage)).setText(messageResId);
	return this;
    }

    @Override
    public AlertDialogRememberingBuilder setTitle(CharSequence title) {
	((TextView) root.findViewById(R.id.RememberTitle)).setText(title);
	return this;
    }

    @Override
    public AlertDialogRememberingBuilder setMessage(CharSequence message) {
	((TextView) root.findViewById(R.id.RememberMessage)).setText(message);
	return this;
    }

    public static abstract class OnClickRememberListener implements DialogInterface.OnClickListener {

	private CheckBox rememberMyChoice;

	protected void setRememberMyChoice(CheckBox cb) {
	    rememberMyChoice = cb;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // Guards against listeners registered through the plain button setters, which never
	    // received the checkbox.
	    if (rememberMyChoice == null) {
		throw new IllegalStateException("Call setRememberMyChoice first");
	    }
	    // The checkbox is read at click time, so the state the user left before pressing a button
	    // is what counts.
	    onClick(which, rememberMyChoice.isChecked());
	}

	/**
	 * Called when the user clicks one button.
	 * 
	 * @param which
	 *            Which button he clicked
	 * @param rememberMyChoice
	 *            True if he want to remember that choice
	 */
	public abstract void onClick(int which, boolean rememberMyChoice);
    }
}
