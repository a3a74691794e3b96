/*
 * Each test writes files into a fresh temporary folder, points the active profile at it through
 * Start and opens MainActivity. It then drives the screen by clicks, key events and menu items,
 * and compares the text from Start.screen, the files on disk or the intents started. Background
 * work is awaited by running the main looper with Start.idleWhile until the expected text shows.
 * The private helpers find rows by their shown name, so a file must be on screen before it can be
 * clicked or long-pressed.
 */
package info.solvivik.mightysubs.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import info.solvivik.mightysubs.Start;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileFactory;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileType;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;
import info.solvivik.mightysubs.common.helper.notification.GuiNotificationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 10 to 15: the main screen as a user drives it, on files made in a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Uses CRLF line ends and a text line holding a time that is not at a line start, so the shift
	 * test can check that only the timing line moves and the bytes around it stay.
	 */
	private static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,500\r\nHi 00:00:09,000\r\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Job 2: open a folder, Back up to the root and no further, pull-to-refresh, scroll kept, switch. */
	@Test
	public void browsesFoldersAndFilters() throws Exception
	{
		// Twenty folders, d10 to d29, sort before the files and make the list long enough to
		// scroll.
		for (int i = 10; i < 30; i++)
			dir.newFolder("d" + i);
		new File(dir.getRoot(), "d20/Deep").mkdirs();
		write("d20/s.S01E01.mkv", "v");
		write("a.S01E01.mkv", "v");
		write("a.S01E01.en.srt", SRT);
		write("b.VOSTFR.S01E02.mkv", "v");
		write("c.S01E03.mkv", "v");
		MainActivity a = open();
		ListView lv = list(a);
		// Row 9 becomes the first visible one, and after going back up the list must return to
		// that same position.
		lv.setSelection(9);
		click(a, "d20");
		Start.waitListed(a);
		assertEquals(dir.getRoot().getPath() + "/d20", text(a.findViewById(R.id.CurrentPath)));
		// Inside d20, the rows are the Deep folder and the one video.
		assertEquals(2, lv.getCount());

		// Back twice, the second press before the first listing moves up: the root is where both stop
		List<Runnable> listings = new ArrayList<>();
		// Listing tasks are collected instead of run, so both Back presses happen while the first
		// listing is still pending. Running them afterwards, in order, must still end at the root.
		ShadowPausedAsyncTask.overrideExecutor(listings::add);
		back(a);
		back(a);
		ShadowPausedAsyncTask.overrideExecutor(null);
		listings.forEach(Runnable::run);
		Start.waitListed(a);
		assertEquals(dir.getRoot().getPath(), text(a.findViewById(R.id.CurrentPath)));
		assertEquals(9, lv.getFirstVisiblePosition());

		// A file added after the listing appears only after a refresh. No swipe is simulated: the
		// layout's private listener is called directly on the next line.
		write("d.S03E01.mkv", "v");
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.findViewById(R.id.MainListSwipe), "mListener")).onRefresh();
		Start.waitListed(a);
		// The one-byte file shows as [1 B], and with no subtitle file as No subtitles.
		assertTrue(Start.screen(a).contains("  d.S03E01.mkv  [1 B]  No subtitles\n"));

		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		// After the switch, a and b are gone, leaving 22 rows: the twenty folders, c and d.
		a.findViewById(R.id.SubtitlesSwitch).performClick();
		Start.waitListed(a);
		assertTrue(Start.screen(a).endsWith("  d29/\n  c.S01E03.mkv  [1 B]  No subtitles\n  d.S03E01.mkv  [1 B]  No subtitles\n"));
		assertEquals(22, lv.getCount());

		// Back at the root leaves the activity.
		back(a);
		assertTrue(a.isFinishing());
	}

	/** Job 3: every profile with its type icon, the active one highlighted; a tap re-roots; back from Settings. */
	@Test
	public void profilesDrawerListsAndSwitchesProfiles() throws Exception
	{
		File movies = dir.newFolder("movies");
		write("movies/Film.2010.mkv", "v");
		PreferenceHelper prefs = Start.app().getPreferencesHelper();
		// Ids 2 and 3 are added next to the existing active profile, which the first drawer row
		// shows as Internal storage.
		prefs.saveProfile(ProfileFactory.getInstance().createProfile(2, ProfileType.LOCAL, "Films", movies.getPath() + "/", MediaType.MOVIE));
		prefs.saveProfile(ProfileFactory.getInstance().createProfile(3, ProfileType.FTP, "Box", "/", MediaType.TVSHOW, "ip", "127.0.0.1"));
		Start.rootActiveProfile(dir.getRoot().getPath());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		Start.waitListed(a);
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ListView profiles = (ListView) a.findViewById(R.id.profiles);
		// Each entry is the profile's label followed by the tail of its icon's resource name, and
		// the active profile's icon ends in _active.
		assertEquals("[TV show] Internal storage sd_active, [Movie] Films sd, [TV show] Box ftp", drawer(profiles));
		View active = profiles.getAdapter().getView(0, null, profiles);
		assertEquals(a.getResources().getColor(R.color.item_text_focused), ((TextView) active.findViewById(R.id.ProfileItem)).getCurrentTextColor());

		// A tap on the second row makes Films active and re-roots the list on its folder.
		profiles.performItemClick(profiles.getChildAt(1), 1, 1);
		Start.waitListed(a);
		assertEquals("== MightySubs ==\nTitle: MightySubs\nProfile: Films | Movie\nPath: " + movies.getPath() + "\n"
			+ "  Film.2010.mkv  [1 B]  No subtitles\n", Start.screen(a));
		assertEquals("[TV show] Internal storage sd, [Movie] Films sd_active, [TV show] Box ftp", drawer(profiles));

		prefs.getActiveProfile().setName("Cinema");
		prefs.saveProfile(prefs.getActiveProfile());
		prefs.saveProfile(ProfileFactory.getInstance().createProfile(4, ProfileType.SAMBA, "Nas", "/", MediaType.TVSHOW, "ip", "127.0.0.1"));
		// A stop and restart of the same activity, not a new one, must reload the drawer with the
		// renamed Cinema and the new Nas.
		controller.pause().stop().restart().start().resume();
		Start.waitListed(a);
		assertEquals("[TV show] Internal storage sd, [Movie] Cinema sd_active, [TV show] Box ftp, [TV show] Nas smb", drawer(profiles));
		assertEquals("Cinema", text(a.findViewById(R.id.CurrentProfileName)));
	}

	/** Job 10: the text viewer intent for the subtitle; a language chooser when there are several. */
	@Test
	public void viewsSubtitles() throws Exception
	{
		write("one.mkv", "v");
		write("one.srt", SRT);
		write("two.mkv", "v");
		write("two.en.srt", SRT);
		write("two.fr.srt", SRT);
		MainActivity a = open();

		// one.mkv has a single subtitle, so a tap opens the viewer straight away.
		click(a, "one.mkv");
		assertEquals(dir.getRoot().getPath() + "/one.srt", viewed().getData().getPath());

		menu(a, "two.mkv", "View subtitle");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose a language", shadowOf(chooser).getTitle());
		// Item 1 is French, the second of the two languages, and choosing it opens two.fr.srt.
		assertEquals("French", chooser.getListView().getAdapter().getItem(1));
		shadowOf(chooser).clickOnItem(1);
		assertEquals(dir.getRoot().getPath() + "/two.fr.srt", viewed().getData().getPath());
	}

	/** Job 10 on a remote profile (the FTP server of stubs/start.sh): the viewer gets a copy in the cache; the list comes back after a rotation. */
	@Test
	public void viewsARemoteSubtitleThroughACopy() throws Exception
	{
		// The folder sits inside the server's root and is opened to every user for reading and
		// listing, so the server can serve it. Its name then becomes the profile's remote path.
		File ftp = Files.createTempDirectory(new File("stubs/run/ftp").toPath(), "main").toFile();
		ftp.setReadable(true, false);
		ftp.setExecutable(true, false);
		Files.write(new File(ftp, "ep.mkv").toPath(), "v".getBytes());
		Files.write(new File(ftp, "ep.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,500\n".getBytes());
		Start.app().getPreferencesHelper().saveProfile(ProfileFactory.getInstance().createProfile(1, ProfileType.FTP, "Box", "/" + ftp.getName() + "/",
			MediaType.TVSHOW, "ip", "127.0.0.1:2121", "username", "mighty", "password", "subs"));

		try
		{
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			Start.waitListed(main.get());
			click(main.get(), "ep.mkv");
			Intent view = viewed();
			// The viewer is given a file in the app's cache dir, with the same bytes as on the
			// server.
			assertEquals(new File(Start.app().getFileHelper().getCacheDir(), "ep.srt").getPath(), view.getData().getPath());
			assertEquals("1\n00:00:01,000 --> 00:00:02,500\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));

			main.recreate(); // the old screen releases the FTP client
			Start.waitListed(main.get());
			assertTrue(Start.screen(main.get()), Start.screen(main.get()).contains("  ep.mkv  [1 B]  Subtitles found\n"));
		}
		finally
		{
			// Cleaned up by hand, since the folder is outside the TemporaryFolder rule.
			for (File f : ftp.listFiles())
				f.delete();
			ftp.delete();
		}
	}

	/** Job 11: a video renamed with its subtitles, a folder renamed, a failure said. */
	@Test
	public void renamesVideosWithTheirSubtitlesAndFolders() throws Exception
	{
		write("Show.S01E02.HDTV.x264-LOL.avi", "v");
		write("Show.S01E02.HDTV.x264-LOL.fr.srt", SRT);
		write("Show.S01E02.HDTV.x264-LOL.srt", SRT);
		dir.newFolder("Season 1");
		dir.newFolder("Season 2");
		write("Season 1/x.mkv", "v");
		MainActivity a = open();

		// The rename dialog shows the video's name without its extension. The new name keeps .avi,
		// and each subtitle keeps its language part, for example .fr.srt.
		rename(a, "Show.S01E02.HDTV.x264-LOL.avi", "Show.S01E02.HDTV.x264-LOL", "new");
		Start.idleWhile(() -> !Start.screen(a).contains("Notification: Renamed"));
		assertEquals("[Season 1, Season 2, new.avi, new.fr.srt, new.srt]", files());
		// The subtitle without a language suffix shows as UNDEF next to FRE.
		assertTrue(Start.screen(a).contains("  new.avi  [1 B]  Subtitles: FRE, UNDEF\nNotification: Renamed\n"));

		rename(a, "Season 1", "Season 1", "Specials");
		// Waits for the second Renamed, since newer notifications are listed first.
		Start.idleWhile(() -> !Start.screen(a).contains("Renamed\nNotification: Renamed"));
		// Specials now exists, so this second rename fails and Season 2 keeps its name.
		rename(a, "Season 2", "Season 2", "Specials");
		Start.idleWhile(() -> !Start.screen(a).contains("could not"));
		assertTrue(Start.screen(a).contains("Notification: The folder could not be renamed\nNotification: Renamed\n"));
		assertEquals("[Season 2, Specials, new.avi, new.fr.srt, new.srt]", files());
	}

	/** Job 12: a video's subtitles deleted, the count said. */
	@Test
	public void deletesSubtitles() throws Exception
	{
		write("ep.mkv", "v");
		write("ep.en.srt", SRT);
		write("ep.fr.srt", SRT);
		MainActivity a = open();

		menu(a, "ep.mkv", "Delete subtitles");
		Start.idleWhile(() -> !Start.screen(a).contains("Notification"));
		assertEquals("[ep.mkv]", files());
		// Both language files are deleted, and the message gives their count.
		assertTrue(Start.screen(a), Start.screen(a).endsWith("  ep.mkv  [1 B]  No subtitles\nNotification: 2 subtitles deleted\n"));
	}

	/** Job 13: the seek bar's label in ms; OK shifts every subtitle file, the row says so meanwhile. */
	@Test
	public void shiftsSubtitles() throws Exception
	{
		write("ep.mkv", "v");
		write("ep.en.srt", SRT);
		write("ep.fr.ass", "[Events]\nDialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,Hi\n");
		MainActivity a = open();

		menu(a, "ep.mkv", "Shift subtitles");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.ShiftSubtitlesBar);
		// Each step is 100 ms around 200: 190 gives (190-200)*100 = -1000 ms and 215 gives +1500
		// ms. The label groups thousands with a space.
		bar.setProgress(190);
		assertEquals("-1 000 ms", text(dialog.findViewById(R.id.ShiftSubtitlesText)));
		bar.setProgress(215);
		assertEquals("+1 500 ms", text(dialog.findViewById(R.id.ShiftSubtitlesText)));
		idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs only one posted task, so the row is caught in its shifting state before the files
		// are done.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(Start.screen(a), Start.screen(a).contains("  ep.mkv  [1 B]  Shifting subtitles…\n"));

		Start.idleWhile(() -> !Start.screen(a).endsWith("  ep.mkv  [1 B]  Subtitles: ENG, FRE\nNotification: Subtitles shifted\n"));
		assertTrue(Start.screen(a).endsWith("  ep.mkv  [1 B]  Subtitles: ENG, FRE\nNotification: Subtitles shifted\n"));
		// 1,000 and 2,500 move by 1500 ms to 2,500 and 4,000. The CRLF ends and the Hi line, with
		// its time, stay as written.
		assertEquals("1\r\n00:00:02,500 --> 00:00:04,000\r\nHi 00:00:09,000\r\n", read("ep.en.srt"));
		// The ASS times keep their two-digit fraction: 1.00 becomes 2.50 and 2.50 becomes 4.00.
		assertEquals("[Events]\nDialogue: 0,0:00:02.50,0:00:04.00,Default,,0,0,0,,Hi\n", read("ep.fr.ass"));
		// No extra or temporary file is left next to the originals.
		assertEquals("[ep.en.srt, ep.fr.ass, ep.mkv]", files());
	}

	/** Job 14: a message in the popup, gone after 10 s; the Notifications menu, with or without messages. */
	@Test
	public void showsNotifications() throws Exception
	{
		((List<?>) ReflectionHelpers.getStaticField(GuiNotificationManager.class, "allMessages")).clear();
		// The message list cleared above is static, so without clearing it, messages from other
		// tests would carry into this one.
		Start.rootActiveProfile(dir.getRoot().getPath());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = main.get();
		Start.waitListed(a);
		action(a, R.id.ActionNotifications);
		// With no message yet, the menu shows a toast instead of the dialog.
		assertEquals("No notification", ShadowToast.getTextOfLatestToast());

		a.getNotificationManager().sendWarningMessage("Careful");
		a.getNotificationManager().sendInfoMessage("Done");
		idle();
		// The popup lists the newest message first.
		assertTrue(Start.screen(a).endsWith("Notification: Done\nNotification: Careful\n"));
		// Ten seconds of looper time, not real time, are enough to hide the popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(shadowOf(Start.app()).getLatestPopupWindow().isShowing());

		action(a, R.id.ActionNotifications);
		ListView messages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.NotificationsList);
		assertEquals(2, messages.getCount());
		assertEquals("Done", text(messages.getAdapter().getView(0, null, messages).findViewById(R.id.NotifMsg)));

		// Once the activity is gone, the next one shows the messages with rows of its own
		main.pause().stop().destroy();
		MainActivity b = open();
		action(b, R.id.ActionNotifications);
		messages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.NotificationsList);
		// The new activity's dialog adapter must use b as its context, not the destroyed activity.
		assertSame(b, ((ArrayAdapter<?>) messages.getAdapter()).getContext());
	}

	/** Job 15: the welcome on the first start only; About, Feedback, Send logs (none yet, then some), Settings, Exit from the menu. */
	@Test
	public void menuActions() throws Exception
	{
		// The first open shows the welcome dialog. A second open after OK must show none, so the
		// latest dialog is still the same one.
		open();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals("What is new in 3.0", shadowOf(welcome).getTitle());
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainActivity a = open();
		assertSame(welcome, ShadowDialog.getLatestDialog());
		Toolbar bar = (Toolbar) a.findViewById(R.id.TheActionBar);
		assertFalse(bar.getMenu().findItem(R.id.ActionPurchase).isVisible());

		action(a, R.id.ActionAbout);
		WebView web = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		String about = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The About page is HTML loaded into a WebView. The check covers the version, the feedback
		// mailto link and a market link.
		assertTrue(about, about.contains("Version 3.0<") && about.contains("mailto:feedback@example.org\">feedback@example.org<")
			&& about.contains("href=\"market://details?id="));

		action(a, R.id.ActionFeedback);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("feedback@example.org", mail.getData().getSchemeSpecificPart());

		// Before any log is written, Send logs only shows a toast. One file notification then
		// creates a log to attach.
		action(a, R.id.ActionSendLogs);
		assertEquals("No log yet", ShadowToast.getTextOfLatestToast());
		Start.app().getFileNotificationManager().sendInfoMessage("Batch done");
		action(a, R.id.ActionSendLogs);
		Intent logs = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, logs.getAction());
		assertEquals("feedback@example.org", logs.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("MightySubs 3.0 logs", logs.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> attached = logs.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The first attachment is read back through its file URI and must hold the logged line.
		assertTrue(new String(Files.readAllBytes(new File(attached.get(0).getPath()).toPath()), "UTF-8").contains("INFO Batch done"));

		action(a, R.id.ActionSettings);
		assertEquals(MightySubsPrefs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		action(a, R.id.ActionExit);
		assertTrue(a.isFinishing());
	}

	private MainActivity open() throws Exception
	{
		// Each open points the active profile at this test's folder again, keeping the profile's
		// type.
		Start.rootActiveProfile(dir.getRoot().getPath());
		return Start.open();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(MainActivity a)
	{
		return (ListView) a.findViewById(R.id.MainList);
	}

	/** The row of the file, on screen. */
	private static View row(MainActivity a, String name)
	{
		ListView lv = list(a);
		// Idles first so pending list updates reach the views. Only rows laid out on screen are
		// searched.
		idle();

		for (int i = 0; i < lv.getChildCount(); i++)
			if (text(lv.getChildAt(i).findViewById(R.id.FileName)).equals(name))
				return lv.getChildAt(i);

		throw new AssertionError(name + " not on screen");
	}

	private static void click(MainActivity a, String name)
	{
		View row = row(a, name);
		int position = list(a).getPositionForView(row);
		// The position doubles as the item id.
		list(a).performItemClick(row, position, position);
		idle();
	}

	/** Long press on the row, then a tap on the context menu's item. */
	private static void menu(MainActivity a, String name, String item)
	{
		// The long press's context menu shows as an AlertDialog, and the item whose text matches
		// is tapped.
		assertTrue(list(a).showContextMenuForChild(row(a, name)));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();

		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(item))
				shadowOf(menu).clickOnItem(i);

		idle();
	}

	private static void action(MainActivity a, int id)
	{
		idle();
		assertTrue(((Toolbar) a.findViewById(R.id.TheActionBar)).getMenu().performIdentifierAction(id, 0));
		idle();
	}

	private static void back(MainActivity a)
	{
		// Sends down and then up, as a real key press does.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void rename(MainActivity a, String name, String shown, String newName)
	{
		menu(a, name, "Rename");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the EditText, prefilled with the expected shown name.
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals(shown, edit.getText().toString());
		edit.setText(newName);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The text viewer's intent, once the subtitle is ready (other intents, e.g. the permission request, skipped). */
	private static Intent viewed() throws Exception
	{
		final Intent[] view = new Intent[1];
		Start.idleWhile(() -> {
			Intent next = shadowOf(Start.app()).getNextStartedActivity();
			// Keeps the last VIEW intent seen. Other started intents are read and dropped.
			view[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : view[0];
			return view[0] == null;
		});
		// The subtitle must be opened as plain text.
		assertEquals("text/plain", view[0].getType());
		return view[0];
	}

	private static String drawer(ListView profiles)
	{
		StringBuilder out = new StringBuilder();

		for (int i = 0; i < profiles.getCount(); i++)
		{
			View v = profiles.getAdapter().getView(i, null, profiles);
			// getCreatedFromResId gives the resource the icon was loaded from, and substring(8)
			// drops the first eight characters of its name.
			int icon = shadowOf(((ImageView) v.findViewById(R.id.ProfileIcon)).getDrawable()).getCreatedFromResId();
			out.append(i > 0 ? ", " : "").append(text(v.findViewById(R.id.ProfileItem))).append(' ')
				.append(profiles.getResources().getResourceEntryName(icon).substring(8));
		}

		return out.toString();
	}

	private static String text(View v)
	{
		return ((TextView) v).getText().toString();
	}

	private String files()
	{
		String[] names = dir.getRoot().list();
		// Sorted, since File.list gives no fixed order.
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), "UTF-8");
	}

	private void write(String name, String text) throws Exception
	{
		Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}
}
