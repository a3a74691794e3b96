/*
 * Runs under Robolectric's JUnit runner with native graphics, so the activity's views really draw
 * into a Bitmap. start reads system properties, rewrites the active profile, opens the activity,
 * prints the text from screen and writes a PNG. The other static methods are reused by the tests
 * to set profiles, wait for listings and read the screen back as text. All of them work on the one
 * application Robolectric creates per run and on a main looper they drive by hand.
 */
package info.solvivik.mightysubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileFactory;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileType;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: boots the app under Robolectric (Android's part only), roots the
 * active profile on the folder given by -Dfolder through the app's own PreferenceHelper (with
 * -Dprofile=sd|samba|ftp, a profile of that type: see the README), opens
 * MainActivity, lets the listing finish, prints what the screen shows and saves a screenshot
 * (-Dscreenshot, default target/screenshot.png). See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ExternalStorageProvider.SecondVolume.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// Without -Dprofile, the saved active profile keeps its type. Without -Dfolder, it also
		// keeps its path.
		String profile = System.getProperty("profile", "local");
		// With -Dprofile=samba or ftp, the server, user and password come from -Dip, -Duser and
		// -Dpassword, and the folder becomes the remote path.
		String folder = System.getProperty("folder");

		// -Dprofile=sd: the folder is the SD card, served by the stand-in of the system's provider.
		if (profile.equals("sd"))
		{
			// The tree Uri is stored twice: as the app-wide sdcardUri setting and as the profile's
			// own property.
			Uri tree = ExternalStorageProvider.install(new File(folder).getAbsoluteFile());
			app().getPreferencesHelper().setSdcardUri(tree.toString());
			// The profile path points at the volume's storage path, not at the folder itself.
			activeProfile(ProfileType.LOCAL_EXTERNAL, "/storage/" + ExternalStorageProvider.VOLUME + "/", "context", app(), "sdcardUri", tree.toString());
		}
		else if (profile.equals("samba") || profile.equals("ftp"))
			activeProfile(profile.equals("ftp") ? ProfileType.FTP : ProfileType.SAMBA, folder, "ip", System.getProperty("ip"),
				"username", System.getProperty("user"), "password", System.getProperty("password"));
		else if (folder != null)
			rootActiveProfile(folder);

		MainActivity activity = open();
		System.out.println(screen(activity));

		View decor = activity.getWindow().getDecorView();
		// The decor's size comes from the @Config qualifiers, a 360 by 640 dp screen at xhdpi.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();

		try (FileOutputStream fos = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}

		System.out.println("Screenshot: " + png);
	}

	public static MightySubsApplication app()
	{
		// Always the single application Robolectric created for this run, so every helper here
		// shares its preferences.
		return (MightySubsApplication) RuntimeEnvironment.getApplication();
	}

	/** Sets the active profile's path, as the settings would. */
	public static void rootActiveProfile(String folder)
	{
		// Keeps the active profile's type and swaps only the path, made absolute.
		activeProfile(app().getPreferencesHelper().getActiveProfile().getType(), new File(folder).getAbsolutePath());
	}

	/** Sets the active profile's type, path and the type's properties (name, value, ...), as the settings would. */
	public static void activeProfile(ProfileType type, String path, Object... properties)
	{
		PreferenceHelper prefs = app().getPreferencesHelper();
		Profile p = prefs.getActiveProfile();
		prefs.saveProfile(ProfileFactory.getInstance().createProfile(p.getId(), type, p.getName(),
			PreferenceHelper.fixPath(path), p.getMediaType(), properties));
	}

	/** Starts MainActivity as the launcher would and waits for its first listing. */
	public static MainActivity open() throws Exception
	{
		// setup() runs create, start and resume and makes the views visible before the wait
		// begins.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitListed(activity);
		return activity;
	}

	/** Runs the main looper until the list is no more refreshing. */
	public static void waitListed(MainActivity activity) throws Exception
	{
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.MainListSwipe);
		idleWhile(new Callable<Boolean>()
		{
			int rounds = 0;

			public Boolean call()
			{
				// The first five rounds always continue, about 250 ms, so a refresh that has not
				// started yet is not mistaken for a finished one.
				return rounds++ < 5 || swipe.isRefreshing();
			}
		});
	}

	/** Runs the main looper, letting background work go on, while the condition holds (30 s at most). */
	public static void idleWhile(Callable<Boolean> condition) throws Exception
	{
		// 600 rounds of 50 ms make the 30 s limit. The sleep gives background threads time to run,
		// and idle runs what they posted to the main thread.
		for (int i = 0; i < 600 && condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		// One more pass after the condition ends runs the callbacks that the last background step
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the main screen shows: title, profile header, path, rows and notifications. */
	public static String screen(MainActivity activity)
	{
		StringBuilder out = new StringBuilder("== MightySubs ==\n");
		out.append("Title: ").append(((Toolbar) activity.findViewById(R.id.TheActionBar)).getTitle()).append('\n');
		out.append("Profile: ").append(text(activity.findViewById(R.id.CurrentProfileName))).append(" | ")
			.append(text(activity.findViewById(R.id.CurrentProfileType))).append('\n');
		out.append("Path: ").append(text(activity.findViewById(R.id.CurrentPath))).append('\n');

		ListView list = (ListView) activity.findViewById(R.id.MainList);
		ListAdapter adapter = list.getAdapter();

		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Each row is built fresh from the adapter, so every item is printed, not only those
			// scrolled into view.
			View row = adapter.getView(i, null, list);
			out.append("  ").append(text(row.findViewById(R.id.FileName)));

			// A visible VideoFileInfos marks a video, printed with its size and subtitles label,
			// for example "  ep.mkv  [1 B]  No subtitles". Any other row is printed as a folder,
			// its name followed by '/'.
			if (row.findViewById(R.id.VideoFileInfos).getVisibility() == View.VISIBLE)
				out.append("  [").append(text(row.findViewById(R.id.VideoFileSize))).append("]  ").append(text(row.findViewById(R.id.SubtitlesLabel)));
			else
				out.append("/");

			out.append('\n');
		}

		// Notifications are read from the latest popup the app showed, and only while it is still
		// showing.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();

		if (popup != null && popup.isShowing())
		{
			ListView messages = (ListView) popup.getContentView().findViewById(R.id.NotificationsList);

			for (int i = 0; i < messages.getAdapter().getCount(); i++)
				out.append("Notification: ").append(text(messages.getAdapter().getView(i, null, messages).findViewById(R.id.NotifMsg))).append('\n');
		}

		return out.toString();
	}

	private static CharSequence text(View v)
	{
		// Each view passed here must be a TextView.
		return ((TextView) v).getText();
	}
}
