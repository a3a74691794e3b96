/*
 * Runs the same main-screen jobs on four storage backends (a local folder, an SD-card document
 * tree, a Samba share and an FTP server), then checks the failure messages and the path rules
 * behind them. seed() writes a uniquely named folder of videos and a subtitle under the backend's
 * root and records it for deletion. settings() or profile() then makes that folder the active
 * profile, and settings() or open() returns a MainActivity whose first listing has finished.
 * @Before resets LocalExternalFile's static state and installs the document provider over the
 * temporary folder. @After tears down every activity, releases the FTP client and deletes the
 * seeded folders.
 */
package info.solvivik.mightysubs.common.core.model.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.externalstorage.ExternalStorageProvider;

import info.solvivik.mightysubs.Start;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;
import info.solvivik.mightysubs.common.activity.MightySubsPrefs;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileFactory;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileType;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 20-23: the main-screen jobs on each storage backend through the profile the settings make,
 * then the rules they rest on. Samba and FTP are the servers of stubs/start.sh; the SD card is the
 * stand-in document provider over a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalStorageProvider.SecondVolume.class)
public class StorageTest
{
	/**
	 * SRT and SHIFTED differ only in their times, each one second later in SHIFTED, which is what
	 * the shift dialog below must produce.
	 */
	private static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello\n";
	private static final String SHIFTED = "1\n00:00:02,000 --> 00:00:03,500\nHello\n";
	private static final String SHARE = "stubs/run/share";
	private static final String FTP = "stubs/run/ftp";

	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	/**
	 * Both lists are emptied by clean(): folders to delete and activity controllers to tear down.
	 */
	private final List<File> dirs = new ArrayList<>();
	private final List<ActivityController<MainActivity>> mains = new ArrayList<>();
	/**
	 * The folder of the latest seed(); write() and the file checks resolve paths against it.
	 */
	private File dir;
	/**
	 * The tree URI of the installed provider, handed to the SD-card picker and to SD-card
	 * profiles.
	 */
	private Uri tree;

	@Before
	public void sdCard()
	{
		// The app keeps the first application it is given and the root it found (one per process on
		// a device); each test here has an application of its own.
		ReflectionHelpers.setStaticField(LocalExternalFile.class, "context", null);
		// Both fields are cleared before setContext, so this test's application is stored in place
		// of an earlier test's.
		ReflectionHelpers.setStaticField(LocalExternalFile.class, "rootPath", null);
		LocalExternalFile.setContext(Start.app());
		tree = ExternalStorageProvider.install(sd.getRoot());
	}

	@After
	public void clean() throws Exception
	{
		// Every activity built in the test is paused, stopped and destroyed, so none keeps working
		// into the next test.
		for (ActivityController<MainActivity> main : mains)
			main.pause().stop().destroy();
		new FTPRemoteFile(null, "/", null, null).release(); // the app's FTP client is one per process
		// Seeded folders are removed from the temporary folder and from the servers' directories
		// alike.
		for (File f : dirs)
			delete(f);
	}

	@Test
	public void internalStorageFromTheSettings() throws Exception
	{
		seed(sd.getRoot().getPath());
		// Type "0" is the local profile; the path is the seeded folder itself.
		MainActivity a = settings("0", null, dir.getPath(), false);
		jobs(a, dir.getPath(), dir.getPath() + "/Season 2");
	}

	@Test
	public void sdCardTreeFromTheSettings() throws Exception
	{
		String name = seed(sd.getRoot().getPath());
		// Type "3" is the SD tree: the path takes the /storage/1234-ABCD/ volume form, and
		// pickTree answers the tree picker with the installed URI.
		MainActivity a = settings("3", null, "/storage/1234-ABCD/" + name + "/", true);
		jobs(a, "/storage/1234-ABCD/" + name, "/storage/1234-ABCD/" + name + "/Season 2");
	}

	@Test
	public void sambaShareFromTheSettings() throws Exception
	{
		String name = seed(SHARE);
		// Type "1" is Samba: the IP triggers the server fields, with user "mighty" and password
		// "subs".
		MainActivity a = settings("1", "127.0.0.1", "/videos/" + name + "/", false);
		jobs(a, "smb://127.0.0.1/videos/" + name + "/", "smb://127.0.0.1/videos/" + name + "/Season 2/");
	}

	@Test
	public void ftpServerFromTheSettings() throws Exception
	{
		String name = seed(FTP);
		// Type "2" is FTP; the server address carries its port, 2121.
		MainActivity a = settings("2", "127.0.0.1:2121", "/" + name + "/", false);
		jobs(a, "ftp://127.0.0.1:2121/" + name + "/", "ftp://127.0.0.1:2121/" + name + "/Season 2/");
	}

	@Test
	public void aWrongPasswordEndsInTheAuthMessage() throws Exception
	{
		String auth = "Notification: Access denied: check the user name and password of the profile\n";
		profile(ProfileType.SAMBA, "/videos/", "127.0.0.1", "nope");
		// The message is the last line of the screen, right after the root path.
		assertEnds(open(), "Path: smb://127.0.0.1/videos/\n" + auth);
		profile(ProfileType.FTP, "/", "127.0.0.1:2121", "subs");
		open(); // the client connected with the right password is not the wrong one's
		profile(ProfileType.FTP, "/", "127.0.0.1:2121", "nope");
		assertEnds(open(), "Path: ftp://127.0.0.1:2121/\n" + auth);
	}

	@Test
	public void aSubtitleDownloadedOverAnOlderOneOnTheSdCardReplacesIt() throws Exception
	{
		String name = seed(sd.getRoot().getPath());
		// The download path is set to the subfolder, so the new subtitle lands in Season 2 rather
		// than in the root.
		Profile card = profile(ProfileType.LOCAL_EXTERNAL, "/storage/1234-ABCD/" + name + "/");
		card.setDownloadPath("/storage/1234-ABCD/" + name + "/Season 2/");
		Start.app().getPreferencesHelper().saveProfile(card);
		// The old file is 5000 lines of "old", 20000 bytes, so any of it left after the new,
		// shorter text would fail the check below.
		write("Season 2/Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.srt", new String(new char[5000]).replace("\0", "old\n").getBytes(StandardCharsets.UTF_8));
		MainActivity a = open();
		((ListView) a.findViewById(R.id.MainList)).performItemClick(null, 1, 0);
		Start.idleWhile(() -> !rows(a).contains("Notification: [EN] 1x02 of Breaking Bad downloaded from Addic7ed\n"));
		String srt = read(new File(dir, "Season 2/Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.srt"));
		assertTrue(srt, srt.contains(" --> ") && !srt.contains("old"));
	}

	@Test
	public void aMissingFolderEndsInTheNotFoundMessage() throws Exception
	{
		// A random name makes sure the folder does not exist on any backend.
		String name = "missing-" + UUID.randomUUID();
		profile(ProfileType.LOCAL, sd.getRoot() + "/" + name + "/");
		// The local path is reported without its trailing slash; the SD-card, Samba and FTP paths
		// below keep it.
		assertEnds(open(), "Notification: Folder not found: " + sd.getRoot() + "/" + name + "\n");
		profile(ProfileType.LOCAL_EXTERNAL, "/storage/1234-ABCD/" + name + "/");
		assertEnds(open(), "Notification: Folder not found: /storage/1234-ABCD/" + name + "/\n");
		profile(ProfileType.SAMBA, "/videos/" + name + "/", "127.0.0.1", "subs");
		assertEnds(open(), "Notification: Folder not found: smb://127.0.0.1/videos/" + name + "/\n");
		profile(ProfileType.FTP, "/" + name + "/", "127.0.0.1:2121", "subs");
		assertEnds(open(), "Notification: Folder not found: ftp://127.0.0.1:2121/" + name + "/\n");
	}

	@Test
	public void ftpTransferErrorsEndInTheirMessageAndTheListingGoesOn() throws Exception
	{
		profile(ProfileType.FTP, "/" + seed(FTP) + "/", "127.0.0.1:2121", "subs");
		final MainActivity a = open();
		// The subtitle goes away and the folder is no more the server user's to write in.
		new File(dir, "Show.S01E02.HDTV.x264-LOL.en.srt").delete();
		Files.setOwner(dir.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName("root"));
		ListView lv = (ListView) a.findViewById(R.id.MainList);
		// Row 1, the DIMENSION video, tries a download that the server refuses to write (553).
		lv.performItemClick(null, 1, 0);
		Start.idleWhile(() -> !rows(a).contains("Notification: [EN] The subtitle could not be copied: 553 Could not create file.\n"));
		// Row 2, the .avi, tries to open its subtitle, which was deleted from disk after the
		// listing.
		lv.performItemClick(null, 2, 0);
		Start.idleWhile(() -> !rows(a).contains("Notification: The subtitle could not be read\n"));
		// refreshFilesList is private, so it is called by reflection; the listing must still
		// finish after both failures.
		ReflectionHelpers.callInstanceMethod(a, "refreshFilesList");
		Start.waitListed(a);
		// The fresh listing no longer sees the deleted subtitle.
		assertTrue(rows(a), rows(a).contains("  Show.S01E02.HDTV.x264-LOL.avi  [2 KB]  No subtitles\n"));
	}

	/** Where each backend puts a child, a sibling (the subtitle of a video) and a folder's parent. */
	@Test
	public void pathsAndParentsOfEachBackend() throws Exception
	{
		String name = seed(sd.getRoot().getPath());
		Profile local = profile(ProfileType.LOCAL, dir.getPath() + "/");
		// Local and SD paths end without a slash for folders and files; Samba adds "/" to both,
		// and FTP adds it to folders only.
		paths(local.getRootDirectory(), dir.getPath(), "", "");
		Profile card = profile(ProfileType.LOCAL_EXTERNAL, "/storage/1234-ABCD/" + name + "/");
		paths(card.getRootDirectory(), "/storage/1234-ABCD/" + name, "", "");
		// Asking whether a missing child is a folder does not create it, neither in the tree nor
		// on disk.
		assertFalse(card.getRootDirectory().isADirectory("Season 3") || new File(dir, "Season 3").exists());
		Profile samba = profile(ProfileType.SAMBA, "/videos/" + seed(SHARE) + "/", "127.0.0.1", "subs");
		// samba.getPath() is "/videos/<name>/", so the expected root ends with a slash.
		paths(samba.getRootDirectory(), "smb://127.0.0.1" + samba.getPath(), "/", "/");
		Profile ftp = profile(ProfileType.FTP, "/" + seed(FTP) + "/", "127.0.0.1:2121", "subs");
		MightySubsFile root = ftp.getRootDirectory();
		paths(root, "ftp://127.0.0.1:2121" + ftp.getPath(), "/", "");
		// A folder rebuilt from its path (saved state) knows its parents up to the root.
		MightySubsFile season2 = ftp.getDirectoryWithParent(ftp.getPath() + "Season 2/");
		assertEquals(root.getPath(), season2.getParentDirectory().getPath());
		// The rebuilt folder can still list its contents, here the one video.
		assertEquals("Show.S02E01.mkv", season2.list((d, n) -> true).get(0).getFileName());
	}

	/** The listed folder "Season 2" of root: its path, its video's and its sibling's, its parent. */
	private static void paths(MightySubsFile root, String rootPath, String dirEnd, String fileEnd) throws Exception
	{
		assertEquals(rootPath, root.getPath());
		MightySubsFile season2 = null;
		// Lists with an accept-all filter and keeps the entry named Season 2.
		for (MightySubsFile f : root.list((d, n) -> true))
			if (f.getFileName().equals("Season 2"))
				season2 = f;
		// Adds a slash only when the root lacks one, so no "//" appears.
		String path = rootPath + (rootPath.endsWith("/") ? "" : "/") + "Season 2";
		assertEquals(path + dirEnd, season2.getPath());
		assertTrue(season2.isADirectory() && season2.doExists() && root.isADirectory("Season 2"));
		assertTrue(new HashSet<>(root.list((d, n) -> true)).contains(season2)); // as the running tasks are found
		MightySubsFile video = season2.list((d, n) -> true).get(0);
		assertEquals(path + "/Show.S02E01.mkv" + fileEnd, video.getPath());
		// A new file beside the video ends in its own name with no slash on any backend, even
		// where the video's path has one.
		assertEquals(path + "/Show.S02E01.en.srt", video.newFileInSameDir("Show.S02E01.en.srt").getPath());
		// The listed folder's parent has the same path as the root it was listed from.
		assertEquals(root.getPath(), season2.getParentDirectory().getPath());
	}

	/**
	 * Main screen open, then the settings make the active profile as a user would (type, the tree
	 * pick of an SD card, server and account, path; saved on pause), then back to the main screen.
	 */
	private MainActivity settings(String type, String ip, String path, boolean pickTree) throws Exception
	{
		// setup() creates, starts and resumes the activity, which begins listing the default
		// profile.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		mains.add(main);
		Start.waitListed(main.get()); // the first listing, of the default profile, ends before the user leaves
		// Paused and stopped, as when the user moves on to the settings screen.
		main.pause().stop();
		ActivityController<MightySubsPrefs> c = Robolectric.buildActivity(MightySubsPrefs.class).setup();
		MightySubsPrefs p = c.get();
		// The type is changed first; for the SD tree this starts the picker handled below.
		change(p.findPreference("PrefCurrentProfileType"), type);
		if (pickTree)
		{
			Intent pick = shadowOf(p).getNextStartedActivity();
			assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
			// The picker's answer: the tree URI with read, write and persistable grants.
			shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		}
		if (ip != null)
		{
			change(p.findPreference("PrefCurrentProfileIp"), ip);
			change(p.findPreference("PrefCurrentProfileUsername"), "mighty");
			change(p.findPreference("PrefCurrentProfilePassword"), "subs");
		}
		// The path goes last, after the type, tree and account are set.
		change(p.findPreference("PrefCurrentProfilePath"), path);
		// The settings screen is torn down before main restarts, so its pause has stored the
		// profile.
		c.pause().stop().destroy();
		// Restarting and resuming main lists the new active profile, and waitListed waits for that
		// listing to finish.
		main.restart().resume();
		Start.waitListed(main.get());
		return main.get();
	}

	/** What a preference dialog does on OK: the change listener, then the value when accepted. */
	private static void change(Preference p, String value)
	{
		// Only a ListPreference (the type) or an EditTextPreference (every other field) can be
		// given here; any other kind fails the cast.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
		{
			if (p instanceof ListPreference)
				((ListPreference) p).setValue(value);
			else
				((EditTextPreference) p).setText(value);
		}
	}

	/** A new active profile, made as the settings make it; remote ones get the IP and password given. */
	private Profile profile(ProfileType type, String path, String... ipAndPassword)
	{
		PreferenceHelper prefs = Start.app().getPreferencesHelper();
		Object[] properties = {};
		// Samba and FTP read ipAndPassword[0] and [1], so a remote profile needs both values; the
		// other types ignore them.
		if (type == ProfileType.SAMBA || type == ProfileType.FTP)
			properties = new Object[] { "ip", ipAndPassword[0], "username", "mighty", "password", ipAndPassword[1] };
		else if (type == ProfileType.LOCAL_EXTERNAL)
		{
			// The SD-card URI is stored in the preferences as well as in the profile's properties.
			prefs.setSdcardUri(tree.toString());
			properties = new Object[] { "context", Start.app(), "sdcardUri", tree.toString() };
		}
		// Properties are key-value pairs in one flat array; the profile's name is the enum name,
		// such as "FTP".
		Profile p = ProfileFactory.getInstance().createProfile(prefs.getNextProfileId(), type, type.name(), path, MediaType.TVSHOW, properties);
		prefs.saveProfile(p);
		// Made active, so the next open() lists this profile's root.
		prefs.setActiveProfile(p.getId());
		return p;
	}

	private MainActivity open() throws Exception
	{
		// A new activity each time, so its first listing is of the profile that is active now.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		mains.add(main);
		Start.waitListed(main.get());
		return main.get();
	}

	/** List, browse, download (from the sites' stand-in), view, shift, rename and delete on the seeded folder. */
	private void jobs(final MainActivity a, String root, String season2) throws Exception
	{
		// The folder comes first, then the videos; the .srt gets no row and shows as ENG on the
		// .avi.
		assertEquals("Path: " + root + "\n"
			+ "  Season 2/\n"
			+ "  Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.mkv  [2 KB]  No subtitles\n"
			+ "  Show.S01E02.HDTV.x264-LOL.avi  [2 KB]  Subtitles: ENG\n", rows(a));
		ListView lv = (ListView) a.findViewById(R.id.MainList);

		// Row 0 is Season 2: a click enters it, and Back returns to the root.
		lv.performItemClick(null, 0, 0);
		Start.waitListed(a);
		assertEquals("Path: " + season2 + "\n  Show.S02E01.mkv  [2 KB]  No subtitles\n", rows(a));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Start.waitListed(a);
		assertTrue(rows(a).startsWith("Path: " + root + "\n  Season 2/\n"));

		// Cleared, so the next started activity found is the viewer opened by the click below.
		shadowOf(Start.app()).clearNextStartedActivities();
		// Row 2, the .avi, opens its subtitle in a VIEW intent, and the file it points at must
		// hold the SRT text.
		lv.performItemClick(null, 2, 0);
		final Intent[] view = new Intent[1];
		// The assignment inside the condition keeps the intent once it appears, ending the wait.
		Start.idleWhile(() -> (view[0] = shadowOf(Start.app()).getNextStartedActivity()) == null);
		assertEquals(Intent.ACTION_VIEW + " " + SRT, view[0].getAction() + " " + read(new File(view[0].getData().getPath())));

		// Row 1, the .mkv without a subtitle, starts a download, and its row changes to "Subtitles
		// found".
		lv.performItemClick(null, 1, 0);
		waitRow(a, "Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.mkv  [2 KB]  Subtitles found", "[EN] 1x02 of Breaking Bad downloaded from Addic7ed");
		assertTrue(read(new File(dir, "Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.srt")).contains(" --> "));

		context(a, 2, R.id.ActionShiftSubtitle);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) d.findViewById(R.id.ShiftSubtitlesBar)).setProgress(210);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRow(a, "Show.S01E02.HDTV.x264-LOL.avi  [2 KB]  Subtitles: ENG", "Subtitle shifted");
		assertEquals(SHIFTED, read(new File(dir, "Show.S01E02.HDTV.x264-LOL.en.srt")));

		context(a, 2, R.id.ActionRename);
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Renamed.S01E02");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRow(a, "Renamed.S01E02.avi  [2 KB]  Subtitles: ENG", "Renamed");
		assertEquals(SHIFTED, read(new File(dir, "Renamed.S01E02.en.srt")));

		context(a, 2, R.id.ActionDeleteSubtitle);
		// Deleting the subtitle leaves the video with "No subtitles", and the sorted folder
		// listing below shows what is left on disk.
		waitRow(a, "Renamed.S01E02.avi  [2 KB]  No subtitles", "1 subtitle deleted");
		assertEquals("[Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.mkv, Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.srt, Renamed.S01E02.avi, Season 2]", names(dir.list()));
	}

	/** Runs the main looper until the screen shows the row and the notification. */
	private static void waitRow(final MainActivity a, final String row, final String notification) throws Exception
	{
		// Keeps running the main looper until both the row and the notification appear on the
		// screen.
		Start.idleWhile(() -> {
			try
			{
				String rows = rows(a);
				return !rows.contains("  " + row + "\n") || !rows.contains("Notification: " + notification + "\n");
			}
			catch (RuntimeException e)
			{
				return true; // read while a task has deleted a file the list still holds
			}
		});
		// Only the row is checked again, with the whole screen as the failure message.
		assertTrue(rows(a), rows(a).contains("  " + row + "\n"));
	}

	private static void context(MainActivity a, final int position, int id)
	{
		// A menu item whose info points at the given row stands for a long press on that row.
		a.onContextItemSelected(new RoboMenuItem(id)
		{
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	private static void assertEnds(MainActivity a, String end)
	{
		// Compares the end of the screen, so notifications from earlier steps must not come after
		// the expected message.
		assertTrue(rows(a), rows(a).endsWith(end));
	}

	/** The screen from its path on: rows, then notifications. */
	private static String rows(MainActivity a)
	{
		String screen = Start.screen(a);
		// Skips the title and profile lines by starting at "Path: ".
		return screen.substring(screen.indexOf("Path: "));
	}

	private static String names(String[] names)
	{
		// File.list guarantees no order, so the names are sorted in place before printing.
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	/** A unique folder under the root with two videos, a subtitle and a subfolder, owned by the servers' user. */
	private String seed(String root) throws Exception
	{
		// A random name per call keeps backends and test runs from sharing a folder.
		String name = "storage-" + UUID.randomUUID();
		dir = new File(root, name);
		dirs.add(dir);
		// write() creates the parent folders, so Season 2 comes into being here.
		write("Season 2/Show.S02E01.mkv", new byte[2048]);
		write("Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.mkv", new byte[2048]);
		write("Show.S01E02.HDTV.x264-LOL.avi", new byte[2048]);
		write("Show.S01E02.HDTV.x264-LOL.en.srt", SRT.getBytes(StandardCharsets.UTF_8));
		return name;
	}

	private void write(String path, byte[] content) throws Exception
	{
		File f = new File(dir, path);
		// Parent folders are created first, so Files.write has a place to write the file.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		// Sets the owner on the file and on every folder up to and including dir, stopping at
		// dir's parent; for "Season 2/Show.S02E01.mkv" that means the file, Season 2 and dir.
		for (File d = f; !d.equals(dir.getParentFile()); d = d.getParentFile())
			Files.setOwner(d.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName("mighty"));
	}

	/** The file's text, line ends as on this machine (FTP moves subtitles as text); null when missing. */
	private static String read(File f)
	{
		try
		{
			// Any exception, not only a missing file, gives null, so a failed check shows null.
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r", "");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void delete(File f)
	{
		// listFiles is null for a plain file, which ends the recursion; children go first because
		// File.delete does not remove a folder that is not empty.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
