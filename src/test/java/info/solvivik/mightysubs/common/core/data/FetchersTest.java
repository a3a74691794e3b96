/*
 * Drives each subtitle fetcher alone and checks what it returns, either through the main screen or
 * by calling its search methods directly. On the screen, a tap on a video row starts a search, the
 * test waits until no app task is active, and it reads the notifications popup. only() rewrites
 * the fetchers-list preference so exactly one fetcher is active, then clears the fetchers cache so
 * the change is read. set() stores settings such as languages, credentials and the
 * hearing-impaired mode before the fetcher is built. Every downloaded subtitle is reduced by
 * said() to two of its lines, so each expected string gives title, language, release and site.
 */
package info.solvivik.mightysubs.common.core.data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import info.solvivik.mightysubs.Start;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;
import info.solvivik.mightysubs.common.core.http.HttpClient;
import info.solvivik.mightysubs.common.core.http.HttpClientFactory;
import info.solvivik.mightysubs.common.core.model.file.LocalFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.preference.fetcher.SubsFetcherWrapper;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileFactory;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 24-29: the six fetchers as the app joins them (PreferenceHelper makes them from
 * res/raw/subtitles_fetchers, MightySubsApplication gives the HttpClientHelper), through the sites
 * stand-in (stubs/start.sh). A saved subtitle reads "<title> - <language> | <release>, from <site>".
 */
@RunWith(RobolectricTestRunner.class)
public class FetchersTest
{
	/**
	 * Release names differ by group (LOL, DIMENSION, KILLERS, AFG) and by quality, so the tables
	 * below can show which release each fetcher picks for which file.
	 */
	private static final String LOL = "Breaking.Bad.S01E02.HDTV.x264-LOL.mkv";
	private static final String DIMENSION = "Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.mkv";
	private static final String KILLERS = "Breaking.Bad.S01E02.720p.WEB-DL.x264-KILLERS.mkv";
	private static final String AFG = "Breaking.Bad.S01E02.HDTV.XviD-AFG.avi";
	private static final String OFFICE = "The.Office.US.S02E03.HDTV.x264-LOL.mkv";
	private static final String OFFICE_HD = "The.Office.US.S02E03.1080p.WEB-DL.x264-KILLERS.mkv";
	private static final String WHO = "Doctor.Who.2005.S01E01.720p.HDTV.x264-DIMENSION.mkv";
	private static final String UNKNOWN = "Unknown.Show.S01E01.HDTV.x264-LOL.mkv";
	/**
	 * The only name without an SxxEyy tag; it is used for the movie searches.
	 */
	private static final String MOVIE = "Inception.2010.720p.BluRay.x264-SPARKS.mkv";

	/**
	 * Videos are created empty inside this folder by video(), and subtitles are saved beside them.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void addic7edWithoutLoginSavesTheHdEpisodeOfTheTappedFile() throws Exception
	{
		// The notification starts with the searched languages in brackets, followed by the
		// episode, the show and the site.
		assertTrue(tap("Addic7ed", DIMENSION).contains("[EN] 1x02 of Breaking Bad downloaded from Addic7ed\n"));
		// saved() swaps the .mkv for the given ending, so this reads
		// Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION.srt.
		assertEquals("Breaking Bad 1x02 - English | Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION, from Addic7ed", saved(DIMENSION, ".srt"));
	}

	@Test
	public void addic7edAccountAllowanceEndsInTheLimitAndLaterRequestsStillGetAnswers() throws Exception
	{
		set(PreferenceHelper.PREF_ADDIC7ED_USERNAME, "tiny");
		set(PreferenceHelper.PREF_ADDIC7ED_PASSWORD, "tiny");
		// Activated before the activity opens, so the taps use it too; the same instance is called
		// again below on another thread.
		final SubsFetcher addic7ed = only("Addic7ed");
		MainActivity activity = open(LOL, OFFICE);

		// This first download uses up the one download the "tiny" account is allowed.
		tap(activity, LOL);
		assertEquals("Breaking Bad 1x02 - English | Breaking.Bad.S01E02.HDTV.x264-LOL, from Addic7ed", saved(LOL, ".srt"));
		// "tiny" may download one file per session, where a session without login may download 15.
		assertTrue(tap(activity, OFFICE).contains("[EN] [Addic7ed] Addic7ed daily download limit reached\n"));
		// A refused download leaves no .srt beside the second video.
		assertFalse(new File(dir.getRoot(), OFFICE.replace(".mkv", ".srt")).exists());

		// Three more answers past the limit: a connection left unreleased by each would exhaust the pool.
		Callable<String> threeMore = () -> result(addic7ed, OFFICE, Language.FR) + " / " + result(addic7ed, LOL, Language.FR) + " / " + result(addic7ed, LOL, Language.ES);
		String limit = "DownloadThresholdReachedException: Addic7ed daily download limit reached";
		// Runs on a separate thread with a 30 second cap, so a hang ends the test in a
		// TimeoutException instead of blocking the run.
		assertEquals(limit + " / " + limit + " / " + limit, Executors.newSingleThreadExecutor().submit(threeMore).get(30, TimeUnit.SECONDS));
	}

	@Test
	public void addic7edWrongPasswordOrUnknownUserIsRefused() throws Exception
	{
		set(PreferenceHelper.PREF_ADDIC7ED_USERNAME, "tester");
		set(PreferenceHelper.PREF_ADDIC7ED_PASSWORD, "wrong");
		assertTrue(tap("Addic7ed", LOL).contains("[EN] [Addic7ed] Addic7ed refused the user name or password\n"));
		// The folder still lists only the video, so a refused login writes nothing.
		assertEquals(Arrays.asList(LOL), Arrays.asList(dir.getRoot().list()));

		set(PreferenceHelper.PREF_ADDIC7ED_USERNAME, "nobody");
		// Unknown user and wrong password end in the same exception class and message; only()
		// builds the fetcher after the new user name is stored.
		assertEquals("SubtitleFetchingException: Addic7ed refused the user name or password", result(only("Addic7ed"), LOL, Language.EN));
		set(PreferenceHelper.PREF_ADDIC7ED_PASSWORD, "secret");
		set(PreferenceHelper.PREF_ADDIC7ED_USERNAME, "tester");
		// With the right pair stored, a freshly built fetcher downloads the LOL release.
		assertEquals("Breaking Bad 1x02 - English | Breaking.Bad.S01E02.HDTV.x264-LOL, from Addic7ed", result(only("Addic7ed"), LOL, Language.EN));
	}

	@Test
	public void betaSeriesSavesEachLanguageOfTheReleaseFromOneZip() throws Exception
	{
		set(PreferenceHelper.PREF_DEFAULT_LANGUAGE, "EN;FR");
		// With two languages the notification lists both, and each subtitle is saved with its
		// lowercase code before .srt. A single language is saved as plain .srt, as in the tests
		// above.
		assertTrue(tap("BetaSeries", LOL).contains("[EN, FR] 1x02 of Breaking Bad downloaded from BetaSeries\n"));
		assertEquals("Breaking Bad 1x02 - English | Breaking.Bad.S01E02.HDTV.x264-LOL, from BetaSeries", saved(LOL, ".en.srt"));
		assertEquals("Breaking Bad 1x02 - French | Breaking.Bad.S01E02.HDTV.x264-LOL, from BetaSeries", saved(LOL, ".fr.srt"));
	}

	@Test
	public void podnapisiFindsTheReleaseOnTheSecondPageOfResults() throws Exception
	{
		// The KILLERS release appears only on the site's second page of results, so this passes
		// only if the fetcher reads past the first page.
		assertTrue(tap("Podnapisi", KILLERS).contains("[EN] 1x02 of Breaking Bad downloaded from Podnapisi\n"));
		assertEquals("Breaking Bad 1x02 - English | Breaking.Bad.S01E02.720p.WEB-DL.x264-KILLERS, from Podnapisi", saved(KILLERS, ".srt"));
	}

	@Test
	public void subsWikiFindsTheShowUnderItsSiteName() throws Exception
	{
		set(PreferenceHelper.PREF_DEFAULT_LANGUAGE, "ES");
		// The notification takes the show name from the file (The Office Us), while the saved
		// subtitle carries the site's title, The Office (US).
		assertTrue(tap("SubsWiki", OFFICE_HD).contains("[ES] 2x03 of The Office Us downloaded from SubsWiki\n"));
		assertEquals("The Office (US) 2x03 - Spanish | The.Office.US.S02E03.1080p.WEB-DL.x264-KILLERS, from SubsWiki", saved(OFFICE_HD, ".srt"));
	}

	@Test
	public void subsceneSavesTheExactReleaseOutOfItsZip() throws Exception
	{
		assertTrue(tap("Subscene", AFG).contains("[EN] 1x02 of Breaking Bad downloaded from Subscene\n"));
		assertEquals("Breaking Bad 1x02 - English | Breaking.Bad.S01E02.HDTV.XviD-AFG, from Subscene", saved(AFG, ".srt"));
	}

	@Test
	public void subsceneFindsAMovieByItsFileName() throws Exception
	{
		PreferenceHelper prefs = Start.app().getPreferencesHelper();
		Profile p = prefs.getActiveProfile();
		// Rebuilds the active profile with the same id, type, name and path but MediaType.MOVIE,
		// so the tap below goes through the movie search.
		prefs.saveProfile(ProfileFactory.getInstance().createProfile(p.getId(), p.getType(), p.getName(), p.getPath(), MediaType.MOVIE));

		// For movies the notification names the whole file instead of an episode.
		assertTrue(tap("Subscene", MOVIE).contains("[EN] " + MOVIE + " downloaded from Subscene\n"));
		assertEquals("Inception (2010) - English | Inception.2010.720p.BluRay.x264-SPARKS, from Subscene", saved(MOVIE, ".srt"));
		// Called directly with a 1080p file in Spanish, the movie search returns exactly one
		// match, the 1080p SPARKS release.
		assertEquals("[Inception.2010.1080p.BluRay.x264-SPARKS]", names(only("Subscene").getMovieSubtitleMatches(video("Inception.2010.1080p.BluRay.x264-SPARKS.mkv"), Language.ES)));
	}

	@Test
	public void tusubtituloFindsAShowWhoseSiteNameHasParentheses() throws Exception
	{
		assertTrue(tap("Tusubtitulo", OFFICE).contains("[EN] 2x03 of The Office Us downloaded from Tusubtitulo\n"));
		assertEquals("The Office (US) 2x03 - English | The.Office.US.S02E03.HDTV.x264-LOL, from Tusubtitulo", saved(OFFICE, ".srt"));
	}

	@Test
	public void addic7edAndTusubtituloFindAShowWhoseNameHasAQuestionMark() throws Exception
	{
		String video = "Who Is America? S01E01 HDTV x264-LOL.mkv";
		// notes() is the failure message, so a failed assertion shows every notification in the
		// popup.
		assertTrue(notes(), tap("Addic7ed", video).contains("[EN] 1x01 of Who Is America? downloaded from Addic7ed\n"));
		// The first fetcher's subtitle is removed, so the second tap must write its own file.
		new File(dir.getRoot(), "Who Is America? S01E01 HDTV x264-LOL.srt").delete();
		assertTrue(notes(), tap("Tusubtitulo", video).contains("[EN] 1x01 of Who Is America? downloaded from Tusubtitulo\n"));
	}

	@Test
	public void aSubtitleChosenByHandLandsBesideTheVideo() throws Exception
	{
		// Called only to make Podnapisi the single active fetcher before the activity opens.
		only("Podnapisi");
		MainActivity activity = open(LOL);
		// A menu item whose info points at list position 0, the only video, stands for a long
		// press on that row.
		activity.onContextItemSelected(new RoboMenuItem(R.id.ActionManuallyDownloadSubtitle)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		// Waits through the search's progress dialog until a different alert dialog, the list of
		// releases, is shown.
		Start.idleWhile(() -> ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Four releases are offered; item 1 is DIMENSION, a release other than the file's own LOL.
		assertEquals(4, choice.getListView().getAdapter().getCount());
		assertEquals("Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION", ((UrlInfoHolder) choice.getListView().getAdapter().getItem(1)).getFileName());

		// The chosen DIMENSION subtitle is still saved under the LOL video's name with a plain
		// .srt.
		shadowOf(choice).clickOnItem(1);
		Start.idleWhile(() -> !notes().contains("downloaded"));
		assertTrue(notes().contains("[EN] 1x02 of Breaking Bad downloaded from Podnapisi\n"));
		assertEquals("Breaking Bad 1x02 - English | Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION, from Podnapisi", saved(LOL, ".srt"));
	}

	/** Release group first, then quality; HD as the file; the hearing-impaired setting; the show's name variants. */
	@Test
	public void eachFetcherPicksTheReleaseThatFitsTheFile() throws Exception
	{
		// Columns are fetcher, video, language, hearing-impaired setting, and the expected said()
		// text or exception. Reading the rows: Addic7ed with AFG in French gets the LOL release
		// when the file's group has none there. Setting 1 picks the hearing-impaired version.
		// Setting 2 for Doctor Who ends in no subtitle.
		String[][] cases = {
			{"Addic7ed", KILLERS, "EN", "0", "Breaking Bad 1x02 - English | Breaking.Bad.S01E02.720p.WEB-DL.x264-KILLERS, from Addic7ed"},
			{"Addic7ed", AFG, "FR", "0", "Breaking Bad 1x02 - French | Breaking.Bad.S01E02.HDTV.x264-LOL, from Addic7ed"},
			{"Addic7ed", OFFICE_HD, "ES", "0", "The Office (US) 2x03 - Spanish | The.Office.US.S02E03.1080p.WEB-DL.x264-KILLERS, from Addic7ed"},
			{"Addic7ed", DIMENSION, "EN", "1", "Breaking Bad 1x02 - English (hearing impaired) | Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION, from Addic7ed"},
			{"Addic7ed", WHO, "FR", "2", "UnvailableSubtitleException: No subtitle for 1x01 of Doctor Who 2005"},
			{"BetaSeries", KILLERS, "EN", "0", "Breaking Bad 1x02 - English | Breaking.Bad.S01E02.720p.WEB-DL.x264-KILLERS, from BetaSeries"},
			{"BetaSeries", OFFICE, "FR", "0", "The Office (US) 2x03 - French | The.Office.US.S02E03.HDTV.x264-LOL, from BetaSeries"},
			{"BetaSeries", DIMENSION, "EN", "1", "Breaking Bad 1x02 - English (hearing impaired) | Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION, from BetaSeries"},
			{"BetaSeries", WHO, "FR", "2", "UnvailableSubtitleException: No subtitle for 1x01 of Doctor Who 2005"},
			{"Podnapisi", AFG, "EN", "0", "Breaking Bad 1x02 - English | Breaking.Bad.S01E02.HDTV.XviD-AFG, from Podnapisi"},
			{"Podnapisi", OFFICE, "FR", "0", "The Office (US) 2x03 - French | The.Office.US.S02E03.HDTV.x264-LOL, from Podnapisi"},
			{"Podnapisi", DIMENSION, "EN", "1", "Breaking Bad 1x02 - English (hearing impaired) | Breaking.Bad.S01E02.720p.HDTV.x264-DIMENSION, from Podnapisi"},
			{"Podnapisi", WHO, "FR", "2", "UnvailableSubtitleException: No subtitle for 1x01 of Doctor Who 2005"},
			{"SubsWiki", AFG, "ES", "0", "Breaking Bad 1x02 - Spanish | Breaking.Bad.S01E02.HDTV.x264-LOL, from SubsWiki"},
			{"SubsWiki", WHO, "EN", "0", "Doctor Who (2005) 1x01 - English | Doctor.Who.2005.S01E01.720p.HDTV.x264-DIMENSION, from SubsWiki"},
			{"Subscene", KILLERS, "EN", "0", "Breaking Bad 1x02 - English | Breaking.Bad.S01E02.720p.WEB-DL.x264-KILLERS, from Subscene"},
			{"Subscene", DIMENSION, "ES", "0", "UnvailableSubtitleException: No subtitle for 1x02 of Breaking Bad"},
			{"Tusubtitulo", KILLERS, "EN", "0", "Breaking Bad 1x02 - English | Breaking.Bad.S01E02.720p.WEB-DL.x264-KILLERS, from Tusubtitulo"},
			{"Tusubtitulo", WHO, "ES", "0", "Doctor Who (2005) 1x01 - Spanish | Doctor.Who.2005.S01E01.HDTV.x264-LOL, from Tusubtitulo"},
		};
		for (String[] c : cases)
		{
			set(PreferenceHelper.PREF_HEARING_IMPAIRED, c[3]);
			// Arrays.toString(c) is the failure message, so a failure names the row that failed.
			assertEquals(Arrays.toString(c), c[4], result(only(c[0]), c[1], Language.valueOf(c[2])));
		}
	}

	/** Breaking Bad 1x02 in English: every release for manual choice (Podnapisi over its two pages), each downloadable. */
	@Test
	public void eachFetcherListsTheMatchesForManualChoice() throws Exception
	{
		// Each pair is the fetcher name and its match count, compared as one string, so a wrong
		// count shows which fetcher gave it.
		String[] sizes = {"Addic7ed 4", "BetaSeries 4", "Podnapisi 4", "SubsWiki 4", "Subscene 5", "Tusubtitulo 4"};
		// One file client is reused to download the last match of every fetcher.
		HttpClient<File> files = HttpClientFactory.getFileHttpClient(Start.app().getHttpClientHelper(), Start.app());
		for (String s : sizes)
		{
			SubsFetcher fetcher = only(s.split(" ")[0]);
			// The file is LOL, but the list holds every English release of the episode, so it is
			// not filtered to the file's group.
			List<UrlInfoHolder> matches = fetcher.getTvShowSubtitleMatches(Start.app().getFileHelper().getMetadata(video(LOL)), Language.EN);
			assertEquals(s, fetcher.getName() + " " + matches.size());
			// Only the last match is downloaded; for all six fetchers it is the KILLERS release,
			// as the assertion below requires.
			UrlInfoHolder last = matches.get(matches.size() - 1);
			assertEquals(fetcher.getName() + " EN", last.getFetcher() + " " + last.getLanguage());
			UrlInfo info = last.getUrlInfo();
			// A match that carries a subtitle stream is turned into a file from that stream; any
			// other match is fetched by its URL.
			File f = info.getSubtitleStream() != null ? files.transformStream(info) : files.doGet(info);
			assertEquals("Breaking Bad 1x02 - English | Breaking.Bad.S01E02.720p.WEB-DL.x264-KILLERS, from " + fetcher.getName(), said(f));
		}
	}

	/** Unknown show, unsupported language, no subtitle, movie: the exception of each fetcher, and what the user reads. */
	@Test
	public void eachFetcherEndsAFailedSearchInItsException() throws Exception
	{
		String unknown = "UnknownShowException: Unknown show: Unknown Show";
		String language = "UnsupportedLanguageException: Language not supported by this source";
		String none = "UnvailableSubtitleException: No subtitle for 3x01 of Breaking Bad";
		// Columns are fetcher, then the results for an unknown show, for Chinese and for season 3.
		// Podnapisi and Subscene report an unknown show as "no subtitle". Subscene also reports
		// the unsupported language that way, naming the requested episode.
		String[][] cases = {
			{"Addic7ed", unknown, language, none},
			{"BetaSeries", unknown, language, none},
			{"Podnapisi", "UnvailableSubtitleException: No subtitle for 1x01 of Unknown Show", language, none},
			{"SubsWiki", unknown, language, none},
			{"Subscene", "UnvailableSubtitleException: No subtitle for 1x01 of Unknown Show", "UnvailableSubtitleException: No subtitle for 1x02 of Breaking Bad", none},
			{"Tusubtitulo", unknown, language, none},
		};
		for (String[] c : cases)
		{
			SubsFetcher fetcher = only(c[0]);
			assertEquals(c[1], result(fetcher, UNKNOWN, Language.EN));
			assertEquals(c[2], result(fetcher, LOL, Language.ZH));
			assertEquals(c[3], result(fetcher, "Breaking.Bad.S03E01.HDTV.x264-LOL.mkv", Language.EN));
			// Subscene is skipped because it has a movie search, which is tested above.
			if (!c[0].equals("Subscene"))
				assertEquals("MovieSearchNotAvailableException: " + c[0] + " has no movie search", result(() -> fetcher.getMovieSubtitle(video(MOVIE), Language.EN)));
		}

		set(PreferenceHelper.PREF_SUBTITLES_FETCHERS_LIST, null);
		Start.app().getPreferencesHelper().clearFetchersCache();
		String notes = tap(open(UNKNOWN), UNKNOWN);
		// Fetchers that fail with the same message share one notification, with their names
		// grouped in brackets.
		assertTrue(notes, notes.contains("[EN] [Addic7ed, BetaSeries, SubsWiki, Tusubtitulo] Unknown show: Unknown Show\n"));
		assertTrue(notes, notes.contains("[EN] [Podnapisi, Subscene] No subtitle for 1x01 of Unknown Show\n"));
	}

	/** The fetcher, alone in the settings' fetchers list as FetchersListPreference saves it. */
	private SubsFetcher only(String name) throws Exception
	{
		// Wraps every known fetcher, enabled only when its name equals the given one, and stores
		// the serialized list in the preference. The cache is then cleared so
		// getActiveSubtitlesFetchers rebuilds the list from the new value.
		PreferenceHelper prefs = Start.app().getPreferencesHelper();
		List<SubsFetcherWrapper> wrappers = new ArrayList<SubsFetcherWrapper>();
		for (SubsFetcher f : prefs.getAllSubtitlesFetchers().values())
			wrappers.add(new SubsFetcherWrapper(f, f.getName().equals(name)));
		set(PreferenceHelper.PREF_SUBTITLES_FETCHERS_LIST, prefs.serializeSubtitlesFetchers(wrappers));
		prefs.clearFetchersCache();
		// A name that matches no fetcher fails here with a size of 0.
		assertEquals(1, prefs.getActiveSubtitlesFetchers().size());
		return prefs.getActiveSubtitlesFetchers().get(0);
	}

	private void set(String key, String value)
	{
		// commit() writes synchronously, so a fetcher built right after reads the new value.
		PreferenceManager.getDefaultSharedPreferences(Start.app()).edit().putString(key, value).commit();
	}

	private LocalFile video(String name) throws Exception
	{
		LocalFile f = new LocalFile(dir.getRoot(), name);
		// createNewFile does nothing and returns false when the file exists, so result() can call
		// video() on a name that open() already created.
		f.createNewFile();
		return f;
	}

	/** MainActivity on a folder holding the videos. */
	private MainActivity open(String... videos) throws Exception
	{
		for (String v : videos)
			video(v);
		// Must come before Start.open, because the first listing is of the profile root set here.
		Start.rootActiveProfile(dir.getRoot().getPath());
		return Start.open();
	}

	/** The fetcher alone, one video, a tap on it: the notifications once the search is over. */
	private String tap(String fetcher, String video) throws Exception
	{
		only(fetcher);
		return tap(open(video), video);
	}

	private String tap(MainActivity activity, String video) throws Exception
	{
		// Clicks every row whose video name equals the given one, building the row view as the
		// list would, and each click starts a search.
		ListView lv = (ListView) activity.findViewById(R.id.MainList);
		for (int i = 0; i < lv.getCount(); i++)
			if (((MightySubsFileWrapper) lv.getItemAtPosition(i)).getVideoFile().getFileName().equals(video))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// Runs the looper until no app task is active, so the popup holds the final notifications.
		Start.idleWhile(() -> Start.app().isATaskActive());
		return notes();
	}

	/** The messages of the notifications popup, one a line. */
	private static String notes()
	{
		// The application's latest popup; with no popup yet the result is an empty string.
		PopupWindow popup = shadowOf(Start.app()).getLatestPopupWindow();
		ListView list = popup == null ? null : (ListView) popup.getContentView().findViewById(R.id.NotificationsList);
		StringBuilder notes = new StringBuilder();
		// Each item's toString goes on its own line, so the assertions can match whole messages
		// ending in a newline.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			notes.append(list.getAdapter().getItem(i)).append('\n');
		return notes.toString();
	}

	/** The subtitle saved beside the video, under the video's name with this ending. */
	private String saved(String video, String ending) throws Exception
	{
		// Cuts at the last dot only: the LOL .mkv with ".en.srt" gives
		// Breaking.Bad.S01E02.HDTV.x264-LOL.en.srt.
		return said(new File(dir.getRoot(), video.substring(0, video.lastIndexOf('.')) + ending));
	}

	/** What the fetcher downloads for the TV show video, or its exception. */
	private String result(SubsFetcher fetcher, String video, Language lang) throws Exception
	{
		// Metadata such as show, season and episode comes from the empty file created under the
		// video's name.
		VideoFileMetadata metadata = Start.app().getFileHelper().getMetadata(video(video));
		return result(() -> fetcher.getTvShowSubtitle(metadata, lang));
	}

	private static String result(Callable<File> search)
	{
		try
		{
			return said(search.call());
		}
		catch (Exception e)
		{
			// A failure becomes "SimpleName: message", the form used by the expected strings
			// above.
			return e.getClass().getSimpleName() + ": " + e.getMessage();
		}
	}

	private static String said(File subtitle) throws Exception
	{
		List<String> lines = Files.readAllLines(subtitle.toPath());
		// The third and seventh lines (indexes 2 and 6) carry the title-and-language text and the
		// release-and-site text. A shorter file throws, and result() turns that into text as well.
		return lines.get(2) + " | " + lines.get(6);
	}

	private static String names(List<UrlInfoHolder> matches)
	{
		List<String> names = new ArrayList<String>();
		for (UrlInfoHolder m : matches)
			names.add(m.getFileName());
		// List.toString gives the "[a, b]" form compared in the movie test.
		return names.toString();
	}
}
