/*
 * Contract for reporting info, error and warning messages, each given as a string resource id or
 * as text; errors may also carry a Throwable. Implementations choose where the messages go.
 */
package info.solvivik.mightysubs.common.helper.notification;

public interface NotificationManager {

	public abstract void sendInfoMessage (int stringId);
	public abstract void sendInfoMessage (String message);

	public abstract void sendErrorMessage (int stringId);
	public abstract void sendErrorMessage (int stringId, Throwable t);
	public abstract void sendErrorMessage (String message);
	public abstract void sendErrorMessage (String message, Throwable t);

	public abstract void sendWarningMessage (int stringId);
	public abstract void sendWarningMessage (String message);
}
