/*
 * Base for notification managers. Each resource-id overload resolves its text through
 * context.getString and delegates to the matching String overload, so subclasses only implement
 * the four text-taking methods.
 */
package info.solvivik.mightysubs.common.helper.notification;

import android.content.Context;

public abstract class AbstractNotificationManager implements NotificationManager {

    protected Context context;

    public AbstractNotificationManager(Context context) {
	super();
	this.context = context;
    }

    @Override
    public void sendInfoMessage(int stringId) {
        sendInfoMessage(context.getString(stringId));
    }

    @Override
    public void sendErrorMessage(int stringId) {
        sendErrorMessage(context.getString(stringId));
    }

    @Override
    public void sendErrorMessage(int stringId, Throwable t) {
        sendErrorMessage(context.getString(stringId), t);
    }

    @Override
    public void sendWarningMessage(int stringId) {
        sendWarningMessage(context.getString(stringId));
    }
}
