/*
 * Drives the main screen under Robolectric over a temporary folder of empty videos. Each test
 * first writes preferences and files, then opens the activity through Start. It then taps rows,
 * long-presses rows for their context menu or clicks menu items, and waits until the application
 * reports no active task. Finally it checks the files on disk, the row labels, the notifications
 * popup and the daily download count. The helpers share the fields app, activity and lv, which
 * open() sets, so open() must run before tap, status, name, contextMenu or notifications. prefs()
 * and write() work before it.
 */
package info.solvivik.mightysubs.common.core.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.solvivik.mightysubs.Start;
import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;
import info.solvivik.mightysubs.common.core.model.notification.Notification;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileFactory;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileType;
import info.solvivik.mightysubs.common.helper.PreferenceHelper.SubtitlesManualSelectionSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-9: subtitle downloads from the main screen, with the real fetchers reaching the sites stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
	/**
	 * Release names shared by the tests; open() and write() add the extension, and the fetchers
	 * read show, season and episode from them, as notifications such as "1x02 of Breaking Bad"
	 * show.
	 */
	private static final String LOL = "Breaking.Bad.S01E02.HDTV.x264-LOL";
	private static final String DIMENSION = "Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION";
	private static final String KILLERS = "Breaking.Bad.S01E02.720p.WEB-DL.x264-KILLERS";
	private static final String OFFICE = "The.Office.US.S02E03.HDTV.x264-LOL";
	private static final String DOCTOR = "Doctor.Who.2005.S01E01.720p.HDTV.x264-DIMENSION";
	/**
	 * No fetcher knows this show, so its search always fails, as the failure notifications below
	 * show.
	 */
	private static final String UNKNOWN = "Unknown.Show.S01E01.HDTV.x264-LOL";
	private static final String EP3 = "Breaking.Bad.S01E03.HDTV.x264-LOL";

	/**
	 * Root of the active profile in every test, since open() hands it to Start.rootActiveProfile;
	 * JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Set by open(); every helper but prefs, write and read reads them.
	 */
	private MightySubsApplication app;
	private MainActivity activity;
	private ListView lv;

	@Test
	public void job4_tapSearchesEachLanguageWithTheFetchersInTheirOrder() throws Exception
	{
		// Two default languages and two fetchers given by id; the order in the list is the order
		// the fetchers are tried for each language.
		prefs().putString("PrefDefaultLanguage", "EN;FR").putString("PrefSubtitlesFetchersList", "{\"activeFetchers\":[4,3]}").commit();
		open(LOL);

		// A plain tap on a video row starts the automatic search for every default language.
		tap(0);
		waitTasks();

		assertTrue(read(LOL + ".en.srt").contains("from SubsWiki"));
		assertTrue(read(LOL + ".fr.srt").contains("from Podnapisi")); // SubsWiki has no French
		assertEquals("Subtitles: ENG, FRE", status(0));
		// Compared as sets, so the check holds whichever language's download finishes first.
		assertEquals(new TreeSet<>(Arrays.asList("2 downloads started", "[EN] 1x02 of Breaking Bad downloaded from SubsWiki",
			"[FR] 1x02 of Breaking Bad downloaded from Podnapisi")), new TreeSet<>(notifications()));
		// Each language counts as one download, so two here.
		assertEquals(2, app.getPreferencesHelper().getTodayDownloadCount());
	}

	@Test
	public void job4_subtitleIsNamedAndPlacedAsTheSettingsAsk() throws Exception
	{
		// Rows here follow the order of the names, so row 0 is DIMENSION, 1 KILLERS, 2 LOL, 3
		// DOCTOR and 4 OFFICE, as the assertions below rely on.
		open(DIMENSION, KILLERS, LOL, DOCTOR, OFFICE);

		// With default settings the subtitle takes the video's name with no language part, and the
		// row then shows only "Subtitles found".
		tap(0);
		waitTasks();
		// Each setting is committed before the next tap, so each video is downloaded under a
		// different naming rule; the assertions below pair each file with the setting in force at
		// its tap.
		prefs().putString("PrefLanguageExtension", "1").commit();
		tap(1);
		waitTasks();
		prefs().putBoolean("PrefFullLanguageExtension", true).commit();
		tap(3);
		waitTasks();
		// The keep-subtitle-filename flag renames the video to the name the site gave the
		// subtitle, so row 2 then shows LOL.en.mkv and LOL.mkv is gone.
		prefs().putString("PrefLanguageExtension", "0").putBoolean("PrefKeepSubtitleFilename", true).commit();
		tap(2);
		waitTasks();

		assertTrue(new File(dir.getRoot(), DIMENSION + ".srt").exists());
		assertEquals("Subtitles found", status(0));
		assertTrue(new File(dir.getRoot(), KILLERS + ".en.srt").exists());
		assertEquals("Subtitles: ENG", status(1));
		assertTrue(new File(dir.getRoot(), DOCTOR + ".english.srt").exists());
		// Kept subtitle name: the video takes the name of the subtitle the site gave
		assertEquals(LOL + ".en.mkv", name(2));
		assertFalse(new File(dir.getRoot(), LOL + ".mkv").exists());
		assertTrue(new File(dir.getRoot(), LOL + ".en.mkv").exists());
		assertTrue(read(LOL + ".en.srt").contains("HDTV.x264-LOL"));

		// A download path takes the subtitle, named after the video (which is then never renamed)
		File downloads = dir.newFolder("downloads");
		Profile p = app.getPreferencesHelper().getActiveProfile();
		// Given with a trailing slash, as profile paths are in these tests.
		p.setDownloadPath(downloads.getPath() + "/");
		app.getPreferencesHelper().saveProfile(p);
		tap(4);
		waitTasks();
		// Only the subtitle lands in downloads; the video stays in the root under its own name
		// though keep-subtitle-filename is still on.
		assertEquals(Arrays.asList(OFFICE + ".srt"), Arrays.asList(downloads.list()));
		assertTrue(new File(dir.getRoot(), OFFICE + ".mkv").exists());
	}

	@Test
	public void job4_aVideoOfAnAdditionalExtensionKeepsItWhenRenamedAfterItsSubtitle() throws Exception
	{
		// ts joins the video extensions so the .ts file is listed, and keep-subtitle-filename then
		// renames it.
		prefs().putString("PrefAdditionalExtensions", "ts").putString("PrefLanguageExtension", "0").putBoolean("PrefKeepSubtitleFilename", true).commit();
		write(LOL + ".ts", "");
		// No names: the only video is the .ts file written above.
		open();
		tap(0);
		waitTasks();
		// The added extension survives the rename instead of becoming mkv.
		assertEquals(LOL + ".en.ts", name(0));
	}

	@Test
	public void job4_failedSearchTellsEachFetcherErrorAndGivesBackTheDailyCount() throws Exception
	{
		prefs().putString("PrefSubtitlesManualSelection", "2").commit();
		open(LOL, UNKNOWN);
		// A first download that succeeds, so the count is 1 before the failing search.
		tap(0);
		waitTasks();
		assertEquals(1, app.getPreferencesHelper().getTodayDownloadCount());

		tap(1);
		waitTasks();

		// Still 1: the failed search of UNKNOWN leaves the daily count as it was.
		assertEquals(1, app.getPreferencesHelper().getTodayDownloadCount());
		assertEquals("No subtitles", status(1));
		// One notification per kind of failure, each naming the fetchers that gave it, newest
		// first.
		assertEquals(Arrays.asList("[EN] [Podnapisi, Subscene] No subtitle for 1x01 of Unknown Show",
			"[EN] [Addic7ed, BetaSeries, SubsWiki, Tusubtitulo] Unknown show: Unknown Show",
			"[EN] 1x02 of Breaking Bad downloaded from Addic7ed"), notifications());
	}

	@Test
	public void job5_downloadWithOneFetcherUsesThatFetcherOnly() throws Exception
	{
		prefs().putString("PrefSubtitlesManualSelection", "2").commit();
		open(LOL, UNKNOWN);

		// The context menu item searches with that one fetcher only, which the fetcher list in
		// each notification shows; waiting between the two keeps the searches apart.
		contextMenu(0, "Download with Podnapisi");
		waitTasks();
		contextMenu(1, "Download with Podnapisi");
		waitTasks();

		// No language part in the name under default settings.
		assertTrue(read(LOL + ".srt").contains("from Podnapisi"));
		assertEquals(Arrays.asList("[EN] [Podnapisi] No subtitle for 1x01 of Unknown Show",
			"[EN] 1x02 of Breaking Bad downloaded from Podnapisi"), notifications());
	}

	@Test
	public void job6_downloadMissingSearchesOnlyTheLanguagesLacking() throws Exception
	{
		prefs().putString("PrefDefaultLanguage", "EN;FR").commit();
		// An English subtitle exists before the activity opens, so the row starts as ENG.
		write(LOL + ".en.srt", "mine");
		open(LOL);
		assertEquals("Subtitles: ENG", status(0));

		// Only French is searched: the English file keeps its content and only one notification
		// appears.
		contextMenu(0, "Download missing languages");
		waitTasks();

		assertEquals("mine", read(LOL + ".en.srt"));
		assertTrue(read(LOL + ".fr.srt").contains("French"));
		assertEquals(Arrays.asList("[FR] 1x02 of Breaking Bad downloaded from Addic7ed"), notifications());
		assertEquals("Subtitles: ENG, FRE", status(0));
		// Once every default language is present the context menu drops this item.
		assertFalse(titles(contextMenuList(0)).contains("Download missing languages"));
	}

	@Test
	public void job7_downloadAllIsOneBatchAndRefusesAnotherWhileItRuns() throws Exception
	{
		// DIMENSION already has a subtitle and the batch skips it, leaving two downloads.
		write(DIMENSION + ".srt", "mine");
		// A video in a subfolder, which Download all does not reach, as the assertion on its
		// subtitle shows.
		write("Season 2/" + DOCTOR + ".mkv", "");
		open(LOL, DIMENSION, KILLERS);

		// The second click and the recursive download both come while the first batch runs, and
		// each is refused with a notification.
		shadowOf(activity).clickMenuItem(R.id.ActionDownloadAll);
		shadowOf(activity).clickMenuItem(R.id.ActionDownloadAll);
		contextMenu(0, "Download in all subfolders");
		waitTasks();

		assertEquals("mine", read(DIMENSION + ".srt"));
		assertTrue(new File(dir.getRoot(), LOL + ".srt").exists());
		assertTrue(new File(dir.getRoot(), KILLERS + ".srt").exists());
		assertFalse(new File(dir.getRoot(), "Season 2/" + DOCTOR + ".srt").exists());
		// Newest first: indexes 0 and 1 hold the two download messages, then come the two refusals
		// and, oldest here, the batch's start.
		assertEquals(Arrays.asList("A download batch is already in progress", "A download batch is already in progress",
			"2 downloads started"), notifications().subList(2, 5));

		// Accepted again once the batch is over
		shadowOf(activity).clickMenuItem(R.id.ActionDownloadAll);
		waitTasks();
		// Every video in the folder now has a subtitle, and the subfolder is not searched, so the
		// batch finds nothing to do.
		assertEquals("No video needs subtitles", notifications().get(0));
	}

	@Test
	public void job7_downloadAllStatusesOutliveAVisitToASubfolder() throws Exception
	{
		write("Season 2/" + DOCTOR + ".mkv", "");
		open(LOL);
		// Occupies every core thread of the app's executor until countDown, so the batch stays
		// queued while the test moves between folders.
		CountDownLatch go = new CountDownLatch(1);
		ThreadPoolExecutor pool = ReflectionHelpers.getField(app, "executor");
		for (int i = 0; i < pool.getCorePoolSize(); i++) // the batch's task waits for a free thread
			pool.execute(() -> { try { go.await(); } catch (InterruptedException e) { } });

		shadowOf(activity).clickMenuItem(R.id.ActionDownloadAll);
		// Row 0 is the Season 2 folder, since folders list before videos, so the tap opens it.
		tap(0);
		Start.waitListed(activity);
		// Back returns to the root, where the video is row 1.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Start.waitListed(activity);
		assertEquals(LOL + ".mkv", name(1));
		// Releasing the threads lets the queued batch run; its status still shows on the video's
		// row after the round trip.
		go.countDown();
		waitTasks();
		assertEquals("Subtitles found", status(1));
	}

	@Test
	public void job8_recursiveDownloadWithAndWithoutCleaning() throws Exception
	{
		// Season 1 holds a video that already has a subtitle and an Extras subfolder with one that
		// lacks one; Season 2 holds a video whose only subtitle has a language part.
		write("Season 1/" + LOL + ".mkv", "");
		write("Season 1/" + LOL + ".srt", "mine");
		write("Season 1/Extras/" + DIMENSION + ".mkv", "");
		write("Season 2/" + OFFICE + ".mkv", "");
		write("Season 2/" + OFFICE + ".en.srt", "mine");
		open();

		// Row 0 is Season 1; the recursive download reaches Extras and leaves the existing LOL
		// subtitle alone, so it makes one download.
		contextMenu(0, "Download in all subfolders");
		// Waits until the file exists and no task is active, then once more through
		// Start.idleWhile.
		waitFor(new File(dir.getRoot(), "Season 1/Extras/" + DIMENSION + ".srt"));
		assertEquals("mine", read("Season 1/" + LOL + ".srt"));
		// Index 0 is the download message; the start message is newer than the search message.
		assertEquals(Arrays.asList("1 download started", "Looking for videos without subtitles…"), notifications().subList(1, 3));

		// Row 1 is Season 2; cleaning deletes OFFICE.en.srt before the search, so the video is
		// downloaded again as OFFICE.srt.
		contextMenu(1, "Clean and download in all subfolders");
		waitFor(new File(dir.getRoot(), "Season 2/" + OFFICE + ".srt"));
		assertFalse(new File(dir.getRoot(), "Season 2/" + OFFICE + ".en.srt").exists());
		assertTrue(read("Season 2/" + OFFICE + ".srt").contains("The Office"));
	}

	@Test
	public void job9_manualChoiceListsEveryFetcherAndATapDownloads() throws Exception
	{
		open(LOL);

		// Opens the manual choice; choiceList waits until the progress dialog is gone.
		contextMenu(0, "Choose subtitles");
		ListView matches = choiceList();

		// 25 matches from all fetchers for the one default language.
		assertEquals(25, matches.getAdapter().getCount());
		TreeSet<String> sources = new TreeSet<>();
		for (int i = 0; i < 25; i++)
			sources.add(text(matches.getAdapter().getView(i, null, matches), R.id.SubtitleInfo).replaceAll(".* ", ""));
		assertEquals("[Addic7ed, BetaSeries, Podnapisi, SubsWiki, Subscene, Tusubtitulo]", sources.toString());
		assertEquals("Breaking Bad 1x02 : version 720p.WEB-DL.x264-KILLERS", text(matches.getAdapter().getView(3, null, matches), R.id.SubtitleName));
		// Row 3 is the KILLERS version, as asserted just above, so the file written for LOL holds
		// that release name.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		waitFor(new File(dir.getRoot(), LOL + ".srt"));

		assertTrue(read(LOL + ".srt").contains("720p.WEB-DL.x264-KILLERS"));
		assertEquals("[EN] 1x02 of Breaking Bad downloaded from Addic7ed", notifications().get(0));
		assertEquals("Subtitles found", status(0));
		// A manual pick counts toward the daily count too.
		assertEquals(1, app.getPreferencesHelper().getTodayDownloadCount());
	}

	@Test
	public void job9_severalLanguagesTakeOnePickPerLanguage() throws Exception
	{
		prefs().putString("PrefDefaultLanguage", "EN;FR").commit();
		open(LOL);

		contextMenu(0, "Choose subtitles");
		ListView matches = choiceList();
		ListAdapter rows = matches.getAdapter();
		// 29 rows across English and French.
		assertEquals(29, rows.getCount());
		// A tap on a row's text picks it as a tap on its box does; a second pick of a language replaces the first
		rows.getView(0, null, matches).findViewById(R.id.SubtitleSelected).performClick();
		((View) rows.getView(3, null, matches).findViewById(R.id.SubtitleName).getParent()).performClick();
		((View) rows.getView(27, null, matches).findViewById(R.id.SubtitleName).getParent()).performClick();
		assertFalse(((CheckBox) rows.getView(0, null, matches).findViewById(R.id.SubtitleSelected)).isChecked());
		assertTrue(((CheckBox) rows.getView(3, null, matches).findViewById(R.id.SubtitleSelected)).isChecked());
		assertEquals("[FR] Podnapisi", text(rows.getView(27, null, matches), R.id.SubtitleInfo).toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for both files, whichever finishes first.
		waitFor(new File(dir.getRoot(), LOL + ".fr.srt"));
		waitFor(new File(dir.getRoot(), LOL + ".en.srt"));

		assertTrue(read(LOL + ".en.srt").contains("720p.WEB-DL.x264-KILLERS"));
		assertTrue(read(LOL + ".fr.srt").contains("from Podnapisi"));
		assertEquals("Subtitles: ENG, FRE", status(0));
	}

	@Test
	public void job9_failedSearchOffersTheChoiceAsTheSettingSays() throws Exception
	{
		// Only Spanish is searched; EP3 gets no automatic pick, so the app asks whether to choose.
		prefs().putString("PrefDefaultLanguage", "ES").commit();
		open(EP3, "Breaking.Bad.S03E01.HDTV.x264-LOL");

		tap(0);
		waitTasks();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No subtitle was chosen automatically. Do you want to choose one yourself?", text(ask.getWindow().getDecorView(), R.id.RememberMessage));
		// Ticking remember stores the answer as the manual-selection setting, checked after the
		// choice list opens.
		ask.findViewById(R.id.RememberCheck).performClick();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView matches = choiceList();
		assertEquals(SubtitlesManualSelectionSetting.ALWAYS_PROPOSE, app.getPreferencesHelper().getSubtitlesManualSelectionSetting());
		// 5 matches for EP3.
		assertEquals(5, matches.getAdapter().getCount());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		waitFor(new File(dir.getRoot(), EP3 + ".srt"));
		assertTrue(read(EP3 + ".srt").contains("from Podnapisi"));

		// Remembered: the choice comes without asking
		tap(1);
		waitTasks();
		// The second video has no match at all, so the choice never replaces the progress dialog,
		// and the notification names every fetcher.
		choiceList();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("[ES] [Addic7ed, BetaSeries, Podnapisi, SubsWiki, Subscene, Tusubtitulo] No subtitle at all for 3x01 of Breaking Bad", notifications().get(0));

		// With NEVER a failed search opens no dialog: the latest dialog is still the same object
		// after the tap.
		app.getPreferencesHelper().setSubtitlesManualSelection(SubtitlesManualSelectionSetting.NEVER);
		Dialog last = ShadowDialog.getLatestDialog();
		tap(1);
		waitTasks();
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void ftpProfileSearchesOneVideoAtATime() throws Exception
	{
		open(KILLERS, LOL);
		// The active profile becomes an FTP profile with id 2 after open(), without reopening the
		// activity.
		app.getPreferencesHelper().saveProfile(ProfileFactory.getInstance().createProfile(2, ProfileType.FTP, "FTP", "/", MediaType.TVSHOW));
		app.getPreferencesHelper().setActiveProfile(2);

		// Download all starts, and both taps come while it runs; only one search at a time is
		// allowed, so each tap is refused with a notification and only KILLERS gets a subtitle.
		shadowOf(activity).clickMenuItem(R.id.ActionDownloadAll);
		tap(0);
		tap(1);
		waitTasks();
		assertTrue(new File(dir.getRoot(), KILLERS + ".srt").exists());
		assertFalse(new File(dir.getRoot(), LOL + ".srt").exists());
		// A second Download all, after the first is over, picks up LOL.
		shadowOf(activity).clickMenuItem(R.id.ActionDownloadAll);
		waitTasks();

		assertTrue(new File(dir.getRoot(), LOL + ".srt").exists());
		assertEquals(Arrays.asList("[EN] 1x02 of Breaking Bad downloaded from Addic7ed", "1 download started", "[EN] 1x02 of Breaking Bad downloaded from Addic7ed",
			"Remote (FTP server): one search at a time", "Remote (FTP server): one search at a time"), notifications());
	}

	/**
	 * Videos are written before Start.open, so the first listing of the folder holds them; app,
	 * activity and lv are rebound each call.
	 */
	private void open(String... videos) throws Exception
	{
		for (String v : videos)
			write(v + ".mkv", "");
		app = Start.app();
		Start.rootActiveProfile(dir.getRoot().getPath());
		activity = Start.open();
		lv = (ListView) activity.findViewById(R.id.MainList);
	}

	/**
	 * Callers chain puts and must commit.
	 */
	private SharedPreferences.Editor prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(Start.app()).edit();
	}

	/**
	 * Creates parent folders, so names such as "Season 2/…" work; an existing file is overwritten.
	 */
	private void write(String name, String content) throws Exception
	{
		File f = new File(dir.getRoot(), name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(content.getBytes("UTF-8"));
		}
	}

	private String read(String name) throws Exception
	{
		// Decodes the whole file as UTF-8.
		return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), "UTF-8");
	}

	private void tap(int row)
	{
		// getChildAt indexes the visible children, so the row must be on screen; the row number is
		// passed as both position and id.
		lv.performItemClick(lv.getChildAt(row), row, row);
	}

	private void waitTasks() throws Exception
	{
		// Passes Start.idleWhile a condition that stays true while the application reports an
		// active task.
		Start.idleWhile(() -> app.isATaskActive());
	}

	private void waitFor(final File f) throws Exception
	{
		// The first wait ends only once the file exists and no task is active.
		Start.idleWhile(() -> !f.exists() || app.isATaskActive());
		Start.idleWhile(() -> false);
	}

	/** Long press on a row, then a tap on the item of the context menu having this title. */
	private void contextMenu(int row, String title)
	{
		ListView items = contextMenuList(row);
		int i = titles(items).indexOf(title);
		// Fails with the title as its message when no item has that title; the click then goes by
		// position with no view.
		assertTrue(title, i >= 0);
		items.performItemClick(null, i, i);
	}

	private ListView contextMenuList(int row)
	{
		// Long-presses the row's visible child; the context menu shows as the latest AlertDialog,
		// whose list is returned.
		lv.showContextMenuForChild(lv.getChildAt(row));
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView items)
	{
		// Titles are the adapter items' toString values, in menu order.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles.add(items.getAdapter().getItem(i).toString());
		return titles;
	}

	/** Waits for the matches of the manual choice and returns its list. */
	private ListView choiceList() throws Exception
	{
		// Runs pending main-looper work so the choice's progress dialog shows, then waits while it
		// is showing; the list returned is that of the dialog that follows.
		shadowOf(Looper.getMainLooper()).idle();
		Start.idleWhile(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private String status(int row)
	{
		// Builds a fresh row view from the adapter, so the label follows the current data.
		return text(lv.getAdapter().getView(row, null, lv), R.id.SubtitlesLabel);
	}

	private String name(int row)
	{
		return text(lv.getAdapter().getView(row, null, lv), R.id.FileName);
	}

	private static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The messages of the notifications popup, newest first. */
	private List<String> notifications()
	{
		// Reads the application's latest popup window, which must be the notifications popup.
		ListView messages = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.NotificationsList);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < messages.getAdapter().getCount(); i++)
			out.add(((Notification) messages.getAdapter().getItem(i)).getContent());
		return out;
	}
}
