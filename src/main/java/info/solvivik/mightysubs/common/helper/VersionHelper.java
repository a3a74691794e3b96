/*
 * Tracks app upgrades by comparing the manifest versionName with the version last stored in shared
 * preferences under VERSION_KEY. firstRun is true whenever the two differ, and firstRunEver is
 * true when nothing has been stored yet. getWelcomeMessageDialog loads an asset text for the
 * current version, stores that version and returns a dialog showing the text.
 */
package info.solvivik.mightysubs.common.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.http.HttpClientFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class VersionHelper {

	private static final String VERSION_KEY = "PREF_VERSION_KEY" ;
	private static final String NO_VERSION = "";

	private static final String FILE_PREFIX = "welcome_message_";
	private static final String FILE_SUFFIX = ".txt";

	private String lastVersion;
	private String thisVersion;
	private final Context context;

	public VersionHelper(Context context) {
		this (context, PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * lastVersion is read from sp once here, while updateVersionInPreferences writes to the
	 * default preferences. The field is not refreshed after that write, so firstRun keeps its
	 * answer for this instance.
	 */
	public VersionHelper(Context context, SharedPreferences sp) {
		this.context = context;
		lastVersion = sp.getString(VERSION_KEY, NO_VERSION);
        Log.d("MightySubs", "lastVersion: " + lastVersion);

		try {
			thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			// With no version name and nothing stored, both values are empty, so firstRun gives
			// false while firstRunEver gives true.
			thisVersion = NO_VERSION;
            Log.e("MightySubs", "Could not get version name from manifest!", nnfe);
		}

        Log.d("MightySubs", "AppVersion: " + thisVersion);
	}

	public String getLastVersion() {
		return lastVersion;
	}

	public String getThisVersion() {
		boolean unlockedVersion = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"PrefAppGratisUnlocked", false);
		// The suffix only affects this display value; firstRun compares the raw thisVersion.
		return unlockedVersion ? thisVersion + ", unlocked premium version through AppGratis" : thisVersion;
	}

	public boolean firstRun() {
		return ! lastVersion.equals(thisVersion);
	}

	public boolean firstRunEver() {
		return NO_VERSION.equals(lastVersion);
	}

	private void updateVersionInPreferences () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(VERSION_KEY, thisVersion);
		editor.commit();
	}

	public AlertDialog getWelcomeMessageDialog() throws IOException {
		String message = null;

		try {
			// For versionName 2.1 this opens welcome_message_2.1.txt from the assets.
			InputStream is = context.getAssets().open(FILE_PREFIX + thisVersion + FILE_SUFFIX);
			message = HttpClientFactory.streamToString(is, true);
			is.close();
		} catch (FileNotFoundException fnfe) {
            Log.d("MightySubs", "No welcome message for version " + thisVersion);

			// Without an asset the stored version is left unchanged, so firstRun will still be
			// true next time.
			return null;
		}

		updateVersionInPreferences();

		return new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.welcome_message_title, thisVersion))
				.setMessage(message)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing, it's fine
					}
				}).create();
	}
}
