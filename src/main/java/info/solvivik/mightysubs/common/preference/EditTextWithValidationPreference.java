/*
 * An edit-text preference whose OK button runs an asynchronous check of the typed text before it
 * closes. After the dialog is shown, the positive button's click handler is replaced; it asks the
 * factory for a new IsValidListener task and executes it with the text. The task shows a
 * cancelable progress dialog, calls isValid on a background thread, then on the UI thread either
 * closes the dialog and saves the value or shows an error toast. A factory must be set before OK
 * is pressed.
 */
package info.solvivik.mightysubs.common.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import info.solvivik.mightysubs.common.R;

import java.util.concurrent.Callable;

public class EditTextWithValidationPreference extends EditTextPreference
{
    /**
     * Called on each OK press, because an AsyncTask can be executed only once.
     */
    private Callable<IsValidListener> isValidListenerFactory = null;

    public EditTextWithValidationPreference(Context context)
    {
        super(context);
    }

    public EditTextWithValidationPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextWithValidationPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setIsValidListenerFactory(Callable<IsValidListener> isValidListenerFactory)
    {
        this.isValidListenerFactory = isValidListenerFactory;
    }

    @Override
    protected void showDialog(Bundle state)
    {
        super.showDialog(state);

        // Replacing the listener after super.showDialog keeps the dialog open on OK; the default
        // handler would close it and save without checking.
        Button positiveButton = ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {                       
            @Override
            public void onClick(View v)
            {
                // This exception is outside the try block, so it is not turned into a toast.
                if (isValidListenerFactory == null)
                {
                    throw new IllegalStateException("No IsValidListenerFactory has been set !");
                }

                try
                {
                    isValidListenerFactory.call().execute(
                            EditTextWithValidationPreference.this.getEditText().getText().toString());
                }
                catch (Exception e)
                {
                    // Only failures from the factory or from starting the task land here; isValid
                    // runs later on another thread.
                    Log.e("MightySubs", e.getMessage(), e);
                    Toast.makeText(getContext(), R.string.error_validating_value, Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Non-static inner class, so it can reach the enclosing preference's dialog and
     * onDialogClosed; instances must be created through a preference instance.
     */
    public abstract class IsValidListener extends AsyncTask<String, Void, Integer>
    {
        private Context context;
        private ProgressDialog progressDialog;

        public IsValidListener(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.validing_value_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // A cancelled task never reaches onPostExecute, so the preference dialog stays
                    // open and nothing is saved.
                    IsValidListener.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            // Only the first string is checked; the click handler passes exactly one.
            return isValid(params[0]);
        }

        @Override
        protected void onPostExecute(Integer errorMessageId)
        {
            progressDialog.dismiss();
            // -1 means valid, 0 a generic failure, any other value a string resource id. isValid
            // must not return null, since the switch unboxes it.
            switch (errorMessageId)
            {
            case -1:
                // Dismissing and then calling onDialogClosed(true) stands in for the replaced OK
                // handling, letting the base class save the edit text's value.
                getDialog().dismiss();
                onDialogClosed(true);
                break;

            case 0:
                Toast.makeText(getContext(), R.string.error_validating_value, Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(getContext(), errorMessageId, Toast.LENGTH_LONG).show();
                break;
            }
        }

        /**
         * Runs on a background thread and must return -1, 0 or a string resource id.
         */
        public abstract Integer isValid(String value);

    }
}
