/*
 * Both public methods build an Intent and pass it to sendEmail, which starts it from the activity
 * and turns a missing e-mail app into a toast. The log variant first lists the log folder and
 * stops with a toast when it finds nothing to attach.
 */
package info.solvivik.mightysubs.common.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opens an e-mail to the developer: a plain feedback message, or one carrying the log files of the
 * scheduled runs.
 */
public class FeedbackHelper {

	private final MainActivity activity;

	public FeedbackHelper(MainActivity activity) {
		this.activity = activity;
	}

	public void sendFeedback(String address) {
		// ACTION_SENDTO with a mailto URI offers only apps that handle that scheme. The address
		// becomes the URI's scheme-specific part.
		sendEmail(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
	}

	/**
	 * Attaches every file FileNotificationManager writes (the external files dir's "log", without
	 * the ".lck" lock files). With no log file, nothing is sent.
	 */
	public void getLogsAndSendIt(String address, String subject) {
		File logDir = new File(activity.getExternalFilesDir(null), "log");
		File[] logFiles = logDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return !filename.endsWith(".lck");
			}
		});

		// listFiles gives null when the folder does not exist or cannot be read, for example when
		// it was never created.
		if (logFiles == null || logFiles.length == 0) {
			Toast.makeText(activity, R.string.no_log, Toast.LENGTH_SHORT).show();
			return;
		}

		// Files sort by path, so the attachments come in name order.
		Arrays.sort(logFiles);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File logFile : logFiles)
			uris.add(Uri.fromFile(logFile));

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/plain");
		// EXTRA_EMAIL takes an array of recipients, even for a single address.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		sendEmail(intent);
	}

	private void sendEmail(Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no installed app sends e-mails, the user gets a message instead of a crash.
			Toast.makeText(activity, activity.getString(R.string.no_email_app), Toast.LENGTH_LONG).show();
		}
	}
}
