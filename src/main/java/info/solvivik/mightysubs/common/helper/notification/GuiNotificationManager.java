/*
 * Shows notifications in a popup list at the bottom of an activity and keeps a history for a
 * dialog. Every send method only posts a Message whose what is the NotificationType value and
 * whose obj is the text. NotificationHandler then lists the entry, logs it, shows or resizes the
 * popup and schedules its removal ten seconds later. The popup height follows its content until
 * that reaches half the screen height, then stays fixed there.
 */
package info.solvivik.mightysubs.common.helper.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.adapter.LanguageAdapter;
import info.solvivik.mightysubs.common.core.model.notification.Notification;
import info.solvivik.mightysubs.common.core.model.notification.NotificationType;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class GuiNotificationManager extends AbstractNotificationManager {

	/**
	 * History of every notification handled by any instance, newest first; it is shared across
	 * activities and this class only ever adds to it.
	 */
	private static List<Notification> allMessages = new LinkedList<>();
	/**
	 * Created lazily by the first showAllMessagesDialog call and reused afterwards. shutdown drops
	 * it when its activity goes, so the next one gets its own.
	 */
	private static ArrayAdapter<Notification> allMessagesAdapter;

	private View anchor;
	private PopupWindow messagePW; // The PopupWindow used to display messages
	private NotificationHandler handler;
	/**
	 * Notifications now visible in the popup, newest first; each is removed by its own delayed
	 * clear message.
	 */
	private List<Notification> messages;
	private ArrayAdapter<Notification> adapter;

	/**
	 * Once true, the handler ignores all messages, including pending clears, so the popup is left
	 * untouched.
	 */
	private boolean isShutdown;

	/**
	 * Needs an Activity, since the anchor lookup and isFinishing rely on it. The handler binds to
	 * the calling thread's Looper, so this must run on a thread that has one; send methods then
	 * only enqueue.
	 */
	public GuiNotificationManager (Activity context) {
		super(context);

		anchor = context.getWindow().getDecorView().findViewById(android.R.id.content);
		messages = new LinkedList<Notification>();
		messagePW = createPopupWindow();
		handler = new NotificationHandler(this);
		isShutdown = false;
	}

	private PopupWindow createPopupWindow() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.notifications, null, false);

		ListView messagesView = (ListView) v.findViewById(R.id.NotificationsList);
		adapter = new NotificationAdapter(context, R.layout.notification, R.id.NotifMsg, messages);
		messagesView.setAdapter(adapter);

		PopupWindow pw = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setAnimationStyle(R.style.Animation_Notifications);
		// Width is fixed at nine tenths of the display; getCurrentHeight measures with the same
		// width, so heights match what is shown.
		pw.setWidth(getMaxWidth());

        // We add a listener which dismisses the popup when the system UI is back
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pairs with showPopupWindow, which hides the navigation bar; once the system UI comes
            // back (visibility 0), the popup is closed.
            pw.getContentView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange (int vis) {
                        if (vis == View.SYSTEM_UI_FLAG_VISIBLE) {
                            closePopupWindow();
                        }
                    }
            });
        }

		return pw;
	}

	public void closePopupWindow () {
		messagePW.dismiss();
	}

	private int getMaxWidth () {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Divides before multiplying in integers: width 1080 gives 108 × 9 = 972, and width 1075
        // gives 107 × 9 = 963.
        return display.getWidth() / 10 * 9;
	}

	private int getMaxHeight () {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getHeight() / 2;
	}

	private int getCurrentHeight () {
		View view = messagePW.getContentView();

		// AT_MOST lets the list report its natural height, but a list taller than the cap is
		// reported at the cap, so reaching the cap reads as not less.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(getMaxWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(getMaxHeight(), View.MeasureSpec.AT_MOST);
		view.measure(widthSpec, heightSpec);

		return view.getMeasuredHeight();
	}

	private boolean isFinishing () {
		return ((Activity) context).isFinishing();
	}

	/**
	 * Builds a fresh dialog view on each call but shares one static adapter over allMessages; with
	 * an empty history it shows a toast instead.
	 */
	public void showAllMessagesDialog () {
		if (! allMessages.isEmpty()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.notifications, null);

			ListView messagesView = (ListView) layout.findViewById(R.id.NotificationsList);
			// Reusing allMessagesAdapter lets the handler refresh an open dialog when new messages arrive.
			if (allMessagesAdapter == null) {
				allMessagesAdapter = new NotificationAdapter(context, R.layout.notification, R.id.NotifMsg, allMessages);
			}
			messagesView.setAdapter(allMessagesAdapter);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			AlertDialog alertDialog = builder
					.setPositiveButton(R.string.button_ok, null)
					.create();

            layout.setBackgroundColor(context.getResources().getColor(R.color.notifications));
			alertDialog.setView(layout, 0, 0, 0, 0);

			alertDialog.show();

		} else {
			Toast.makeText(context, R.string.no_notification, Toast.LENGTH_SHORT).show();
		}
	}

	public void shutdown() {
		this.isShutdown = true;
		// The adapter is dropped only if it was built on this manager's context. Shutting down one
		// activity thus leaves another activity's adapter in place, and the next dialog builds a
		// new one.
		if (allMessagesAdapter != null && allMessagesAdapter.getContext() == context)
			allMessagesAdapter = null;
	}

	@Override
	public void sendInfoMessage (int stringId) {
        sendInfoMessage(context.getString(stringId));
	}

	@Override
	public void sendInfoMessage (String message) {
		// Only queues the text; all list and popup work happens later on the handler's thread.
		Message msg = Message.obtain(handler, NotificationType.INFO.getType(), message);
		handler.sendMessage(msg);
	}

	@Override
	public void sendErrorMessage (int stringId) {
        sendErrorMessage(context.getString(stringId));
	}

	@Override
	public void sendErrorMessage (int stringId, Throwable t) {
        sendErrorMessage(context.getString(stringId), t);
	}

	@Override
	public void sendErrorMessage (String message) {
		Message msg = Message.obtain(handler, NotificationType.ERROR.getType(), message);
		handler.sendMessage(msg);
	}

	@Override
	public void sendErrorMessage (String message, Throwable t) {
		Message msg = Message.obtain(handler, NotificationType.ERROR.getType(), message);
		Bundle extra = new Bundle();
		// The exception travels as a Serializable in the message data and is read back only for
		// ERROR messages, where it goes to Logcat.
		extra.putSerializable("exception", t);
		msg.setData(extra);
		handler.sendMessage(msg);
	}

	@Override
	public void sendWarningMessage (int stringId) {
        sendWarningMessage(context.getString(stringId));
	}

	@Override
	public void sendWarningMessage (String message) {
		Message msg = Message.obtain(handler, NotificationType.WARNING.getType(), message);
		handler.sendMessage(msg);
	}

	/**
	 * An inner class, so it can reach the outer context for language flags; each row shows its
	 * text and an icon picked by notification type.
	 */
	private class NotificationAdapter extends LanguageAdapter<Notification> {

		public NotificationAdapter(Context context, int resource, int textViewResourceId, List<Notification> notifications) {
			super(context, resource, textViewResourceId, notifications);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			Notification notif = getItem(position);

			TextView message = (TextView) v.findViewById(R.id.NotifMsg);
			ImageView icon = (ImageView) v.findViewById(R.id.NotifIcon);

			message.setText(addLanguageFlags(GuiNotificationManager.this.context, notif.getContent())); // convert [en] to flags

			switch (notif.getType()) {
				case INFO:
					icon.setImageResource(R.drawable.notification_info);
					break;
				case ERROR:
					icon.setImageResource(R.drawable.notification_error);
					break;
				case WARNING:
					icon.setImageResource(R.drawable.notification_warning);
					break;
			}

			return v;
		}
	}

	/**
	 * Static and holding only a weak reference, so clear messages pending for up to ten seconds do
	 * not keep the manager and its activity in memory.
	 */
	private static class NotificationHandler extends Handler {

		/**
		 * The what value of a clear request; a NotificationType whose value were 10 would be
		 * handled as a clear instead of as a new notification.
		 */
		private static final int NOTIFICATION_CLEAR = 10;

		private WeakReference<GuiNotificationManager> notifManager;

		public NotificationHandler (GuiNotificationManager notifManager) {
			this.notifManager = new WeakReference<GuiNotificationManager>(notifManager);
		}

		/**
		 * maxSize true pins the height to getMaxHeight, and false lets it wrap the content. The
		 * navigation bar is hidden only on Lollipop or later, in rotations 0 and 180, and only
		 * when the popup is not already showing.
		 */
		private void showPopupWindow (boolean maxSize) {
            if (notifManager.get() != null && ! notifManager.get().isFinishing()) {
                Display display = ((WindowManager) notifManager.get().context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!notifManager.get().messagePW.isShowing() && (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180)) {
                        notifManager.get().messagePW.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
				notifManager.get().messagePW.showAtLocation(notifManager.get().anchor, Gravity.BOTTOM, 0, 0);
				notifManager.get().messagePW.update(notifManager.get().messagePW.getWidth(), maxSize ? notifManager.get().getMaxHeight() : WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                Log.w("MightySubs", "No more activity, can't show the popup !");
			}
		}

		private boolean isCurrentHeightLessThanMaxHeight () {
			int currentHeight = notifManager.get().getCurrentHeight();
			int maxHeight = notifManager.get().getMaxHeight();

            Log.d("MightySubs", "Notification(s) in the queue : " + notifManager.get().adapter.getCount());
            Log.d("MightySubs", "current list height  : " + currentHeight + " | max list height : " + maxHeight);

			return currentHeight < notifManager.get().getMaxHeight();
		}

		@Override
		public void handleMessage (Message msg) {
			// When the manager is gone, the activity is finishing or the manager is shut down, the
			// message is dropped, clear requests included.
			if (notifManager.get() != null && ! notifManager.get().isFinishing() && ! notifManager.get().isShutdown) {
				if (msg.what == NOTIFICATION_CLEAR) {
					/* Remove the messages */
					Notification notifToClear = (Notification) msg.obj;
					notifManager.get().messages.remove(notifToClear);
					notifManager.get().adapter.notifyDataSetChanged();

					/* If there is no more notifications, we close the PopupWindow */
					if (notifManager.get().messages.isEmpty() && notifManager.get().messagePW.isShowing()) {
                        Log.d("MightySubs", "No more notification, popup dismissal");
						notifManager.get().messagePW.dismiss();
                    /*
                     * If there is still at least one notification and if the 
                     * size of the PopupWindow needs to be updated
                     */
					} else if (isCurrentHeightLessThanMaxHeight() && notifManager.get().messagePW.isShowing()) {
						/* Resize the PopupWindow without animation */
						notifManager.get().messagePW.setAnimationStyle(0);
						showPopupWindow(false);
						notifManager.get().messagePW.setAnimationStyle(R.style.Animation_Notifications);
					}
				} else {
					// A message without text is ignored completely: nothing is listed, logged or
					// scheduled.
					if (msg.obj != null) {
						NotificationType type = NotificationType.fromInt(msg.what);
						String notifMsg = msg.obj.toString();
						Notification newNotification = new Notification(type, notifMsg);
						// Inserted at index 0 so the newest notification sits at the top of both
						// lists.
						notifManager.get().messages.add(0, newNotification);
						notifManager.get().adapter.notifyDataSetChanged();
						/* We also add the message to the list of all messages that will be used in the dialog */
						allMessages.add(0, newNotification);
						if ( allMessagesAdapter != null) {
							allMessagesAdapter.notifyDataSetChanged();
						}

						/* We ask the deletion of the message after 10 seconds */
						Message msgClear = Message.obtain(this, NOTIFICATION_CLEAR, newNotification);
						// 10000 ms: each notification leaves the popup ten seconds after it was
						// handled, independently of the others.
						sendMessageDelayed(msgClear, 10000L);

						Bundle extra = msg.getData();

						switch (type) {
							case ERROR:
								Throwable t = null;

								if (extra != null) {
									t = (Throwable) extra.getSerializable("exception");
								}

                                Log.e("MightySubs", notifMsg, t);
								break;
							case WARNING:
                                Log.w("MightySubs", notifMsg);
								break;
							default:
                                Log.i("MightySubs", notifMsg);
								break;
						}

						/*
						 * If the max size of the PopupWindow list view is not 
						 * reached yet, we display its height as ...WRAP_CONTENT
						 * Otherwise we need to set the height manually : 
						 * maxHeight of the list view
						 */
						showPopupWindow(! isCurrentHeightLessThanMaxHeight());
					}
				}
			}
		}
	}
}
