/*
 * Drives the MightySubsPrefs settings screen under Robolectric the way a user would. Each helper
 * clicks a preference, takes the dialog it opened from ShadowAlertDialog, fills it in and presses
 * a button, then idles the main looper so any posted work finishes. Assertions read back both what
 * the screen shows (summaries, list entries, toasts) and what is stored through the application's
 * PreferenceHelper, so each change is checked where the rest of the app reads it. The fields
 * controller and prefs are set by open and must be set before pref, summary, click or any helper
 * built on them is called. Tests pause or stop the controller before reading some stored values.
 */
package info.solvivik.mightysubs.common.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import info.solvivik.mightysubs.Start;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.SubsFetcher;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.SambaProfile;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;
import info.solvivik.mightysubs.common.helper.PreferenceHelper.HearingImpairedSetting;
import info.solvivik.mightysubs.common.helper.PreferenceHelper.SubtitlesManualSelectionSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-18: the settings screen, each preference changed through its dialog as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * A fresh directory for each test, deleted afterwards; it holds media folders, a writable
	 * download path and a file to import.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Lifecycle handle for the settings activity, so tests can pause, stop or resume it; open
	 * replaces it each time.
	 */
	private ActivityController<MightySubsPrefs> controller;
	/**
	 * The live settings activity that every preference lookup goes through; it is null until open
	 * has run.
	 */
	private MightySubsPrefs prefs;

	@Test
	public void job16_profileMadeInSettingsIsShownOnReturn() throws Exception
	{
		File movies = dir.newFolder("movies");
		// The video is 1024 bytes, which the main listing later shows as "[1 KB]".
		write(new File(movies, "Film.2019.720p.mkv"), 1024);
		Start.rootActiveProfile(dir.getRoot().getPath());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Start.waitListed(main.get());
		// The settings intent is taken from MainActivity's menu rather than built by hand, so the
		// screen opens exactly as the app opens it.
		shadowOf(main.get()).clickMenuItem(R.id.ActionSettings);
		Intent settings = shadowOf(main.get()).getNextStartedActivity();
		// MainActivity is paused and stopped as it would be behind the settings screen, so that
		// restart().resume() below runs its return path.
		main.pause().stop();
		open(settings);

		// Value "0" is the "New profile…" entry; choosing it adds a profile after the existing
		// ones and makes it active.
		choose("PrefActiveProfile", "0");
		assertEquals(Arrays.asList("New profile…", "Internal storage", "New profile"), entries());
		type("PrefCurrentProfileName", "Movies");
		choose("PrefCurrentProfileMediaType", "1");
		type("PrefCurrentProfilePath", movies.getPath());
		controller.pause().stop();

		Profile saved = helper().getActiveProfile();
		// The default "Internal storage" profile holds id 1, as the delete test shows, so the
		// first profile created gets id 2.
		assertEquals(2, saved.getId());
		// The path is typed without a trailing slash and stored with one; the remote path and the
		// download path below follow the same rule.
		assertEquals(movies.getPath() + "/", saved.getPath());
		main.restart().resume();
		Start.waitListed(main.get());
		// Media type value "1" appears as "Movie", and the one file is listed with its rounded
		// size and no subtitles.
		assertEquals("== MightySubs ==\nTitle: MightySubs\nProfile: Movies | Movie\nPath: " + movies.getPath() + "\n"
			+ "  Film.2019.720p.mkv  [1 KB]  No subtitles\n", Start.screen(main.get()));
	}

	@Test
	public void job17_schedulerSetsTheDailyAlarmAndTheMainScreenShowsIt() throws Exception
	{
		// With a null intent, the screen opens on the default profile, "Internal storage".
		open(null);
		click("PrefCurrentProfileSchedulerEnable");
		pickTime(21, 5);
		type("PrefCurrentProfileSchedulerBlacklist", "sample;trailer");
		// The time picked as 21:05 is shown in 12-hour form in the summary.
		assertEquals("Every day at 9:05 PM", summary("PrefCurrentProfileSchedulerTime"));
		assertEquals("Patterns separated by ;\n- sample\n- trailer\n", summary("PrefCurrentProfileSchedulerBlacklist"));
		controller.pause().stop();

		// The stored time is zero-padded 24-hour text, so 21:05 is kept as "21:05", not "9:05 PM".
		assertEquals("21:05", helper().getActiveProfile().getScheduledTime());
		assertEquals(Arrays.asList("sample", "trailer"), helper().getActiveProfile().getBlacklistedPatternsAsList());
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		// The alarm's PendingIntent carries profile_id 1, the active profile's id; the -1 default
		// would only show if the extra were missing.
		assertEquals(1, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("profile_id", -1));
		// hourMinute turns the trigger back into local clock time, so only the hour and minute are
		// compared and not the date.
		assertEquals("21:05", hourMinute(alarms.get(0).getTriggerAtMs()));
		assertTrue(Start.screen(Start.open()).contains("Profile: Internal storage | TV show, scheduled at 9:05 PM\n"));
	}

	@Test
	public void job18_subtitleOptionsAreReadBackByTheCodeUsingThem() throws Exception
	{
		// The .xyz file is created before the extensions are set; the last assertion shows it
		// listed once "xyz" is among the additional extensions.
		write(dir.newFile("clip.xyz"), 10);
		Start.rootActiveProfile(dir.getRoot().getPath());
		open(null);

		AlertDialog languages = clickDialog("PrefDefaultLanguage");
		// The item index comes from Language.getKeys, so the test does not depend on where FR
		// sits; English is already checked, so both end up active.
		shadowOf(languages).clickOnItem(Arrays.asList(Language.getKeys()).indexOf("FR"));
		languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the dialog's listeners before the next preference is clicked.
		idle();
		choose("PrefLanguageExtension", "1");
		click("PrefFullLanguageExtension");
		click("PrefKeepSubtitleFilename");
		choose("PrefHearingImpaired", "1");
		choose("PrefSubtitlesManualSelection", "2");
		type("PrefAddic7edUsername", "mighty");
		type("PrefAddic7edPassword", "subs");
		type("PrefAdditionalExtensions", "abc; xyz");

		assertEquals("English, French", summary("PrefDefaultLanguage"));
		assertEquals(HearingImpairedSetting.ONLY_HI.getLabel(), summary("PrefHearingImpaired"));
		assertEquals("When no subtitle is found: stop here, never go further", summary("PrefSubtitlesManualSelection"));
		PreferenceHelper h = helper();
		assertEquals(Arrays.asList(Language.EN, Language.FR), h.getActiveLanguages());
		assertTrue(h.alwaysUseLangugageExtension() && h.isFullLangugageExtensionEnabled() && h.keepSubtitleFilename());
		assertEquals(HearingImpairedSetting.ONLY_HI, h.getHearingImpairedSubtitlesSetting());
		assertEquals(SubtitlesManualSelectionSetting.NEVER, h.getSubtitlesManualSelectionSetting());
		// Both values are joined into one string, so a single failure message shows them together.
		assertEquals("mighty/subs", h.getAddic7edUsername() + "/" + h.getAddic7edPassword());
		assertTrue(Start.screen(Start.open()).endsWith("  clip.xyz  [10 B]  No subtitles\n"));
	}

	@Test
	public void newProfilesTakeTheNextIdAndFreeDefaultNameAndRenamesMustBeUnique() throws Exception
	{
		open(null);
		choose("PrefActiveProfile", "0");
		// A second new profile cannot reuse "New profile" and gets the suffix "(1)" and id 3,
		// which becomes the list's value.
		choose("PrefActiveProfile", "0");
		assertEquals(Arrays.asList("New profile…", "Internal storage", "New profile", "New profile (1)"), entries());
		assertEquals("3", ((ListPreference) pref("PrefActiveProfile")).getValue());

		// A name already in use is refused with a toast; the toast is reset so the next step can
		// prove that no toast appears.
		type("PrefCurrentProfileName", "Internal storage");
		assertEquals("This name is already taken", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// An empty name brings no toast and leaves the name as it was.
		type("PrefCurrentProfileName", "");
		assertNull(ShadowToast.getLatestToast());
		assertEquals("New profile (1)", helper().getActiveProfile().getName());

		type("PrefCurrentProfileName", "Series");
		// getAllProfiles is indexed here by profile id, not by list position: 3 is the profile
		// just renamed, although only three profiles exist.
		assertEquals("Series", helper().getAllProfiles().get(3).getName());
		assertEquals(Arrays.asList("New profile…", "Internal storage", "New profile", "Series"), entries());
		choose("PrefActiveProfile", "2");
		type("PrefCurrentProfileName", "Films");
		// Profile 2 has been renamed to Films, so "New profile" is free again and the new profile,
		// id 4, takes it.
		choose("PrefActiveProfile", "0");
		assertEquals(4, helper().getActiveProfile().getId());
		assertEquals("New profile", helper().getActiveProfile().getName());
	}

	@Test
	public void deleteAsksThenActivatesTheLowerNeighbourOrTheFirstButNeverTheLast() throws Exception
	{
		open(null);
		choose("PrefActiveProfile", "0");
		choose("PrefActiveProfile", "0");
		// Value "2" activates the first created profile, so the delete below removes the middle
		// one of ids 1, 2 and 3.
		choose("PrefActiveProfile", "2");

		AlertDialog ask = clickDialog("PrefCurrentProfileDelete");
		assertEquals("New profile Delete this profile?", shadowOf(ask).getTitle() + " " + shadowOf(ask).getMessage());
		// Cancelling the confirmation leaves all three profiles.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(3, helper().getAllProfiles().size());
		// Deleting id 2 activates its lower neighbour, id 1.
		delete();
		assertEquals(1, helper().getActiveProfile().getId());
		assertEquals("Internal storage", summary("PrefCurrentProfileName"));
		// Id 1 has no lower neighbour, so deleting it activates the first remaining profile, id 3.
		delete();
		assertEquals(3, helper().getActiveProfile().getId());
		assertEquals(Arrays.asList("New profile…", "New profile (1)"), entries());
		// With one profile left, delete is disabled, so the last profile can never be removed.
		assertFalse(pref("PrefCurrentProfileDelete").isEnabled());
	}

	@Test
	public void typeShowsRemoteFieldsOnlyForRemoteProfilesAndEditsAreSavedOnSwitch() throws Exception
	{
		open(null);
		assertEquals(Arrays.asList("Internal storage", "Remote (Samba/Windows share)", "Remote (FTP server)"),
			Arrays.asList(((ListPreference) pref("PrefCurrentProfileType")).getEntries()));
		// profileFields reads the keys currently in the profile category, so a field removed from
		// the group does not show up.
		assertFalse(profileFields().contains("PrefCurrentProfileIp"));

		// Type value "1" is the Samba entry; the remote fields are added and the path summary
		// resets to "/".
		choose("PrefCurrentProfileType", "1");
		assertTrue(profileFields().containsAll(Arrays.asList("PrefCurrentProfileIp", "PrefCurrentProfileUsername", "PrefCurrentProfilePassword")));
		assertEquals("/", summary("PrefCurrentProfilePath"));
		type("PrefCurrentProfileIp", "127.0.0.1");
		type("PrefCurrentProfileUsername", "mighty");
		type("PrefCurrentProfilePassword", "subs");
		type("PrefCurrentProfilePath", "/videos");
		// Switching to a new profile saves the edits of the one being left and removes the remote
		// fields again.
		choose("PrefActiveProfile", "0");
		assertFalse(profileFields().contains("PrefCurrentProfileIp"));

		// Index 1 is profile id 1, which the type change has turned into a SambaProfile, so the
		// cast holds.
		SambaProfile samba = (SambaProfile) helper().getAllProfiles().get(1);
		assertEquals("127.0.0.1 mighty subs /videos/", samba.getIp() + " " + samba.getUsername() + " " + samba.getPassword() + " " + samba.getPath());
		choose("PrefActiveProfile", "1");
		assertEquals("127.0.0.1", summary("PrefCurrentProfileIp"));
		assertTrue(profileFields().contains("PrefCurrentProfilePassword"));
	}

	@Test
	public void downloadPathValidationRefusesMissingRelativeAndReadOnlyFoldersAndSavesAGoodOne() throws Exception
	{
		open(null);
		click("PrefCurrentProfileDownloadPathEnable");
		// Enabling a download path fills in "/sdcard/" as the starting text.
		assertEquals("/sdcard/", ((EditTextPreference) pref("PrefCurrentProfileDownloadPath")).getText());

		assertEquals("This folder does not exist", validate("/no/such/folder"));
		// A relative path is refused with the same message as a missing folder.
		assertEquals("This folder does not exist", validate("target"));
		assertEquals("This folder is not writable", validate("/proc"));
		assertNull(validate(dir.getRoot().getPath()));
		assertEquals(dir.getRoot().getPath(), summary("PrefCurrentProfileDownloadPath"));
		// The folder is still empty after validation, so checking that it can be written leaves no
		// file behind.
		assertEquals(0, dir.getRoot().list().length);
		controller.pause();
		// The accepted path is stored with a trailing slash once the screen pauses.
		assertEquals(dir.getRoot().getPath() + "/", helper().getActiveProfile().getDownloadPath());
	}

	@Test
	public void alarmIsSetAtTheNextOccurrenceOfTheTimeAndCancelledWhenDisabled() throws Exception
	{
		open(null);
		click("PrefCurrentProfileSchedulerEnable");
		// Picking a time two minutes past means today's time has gone, so the alarm falls almost a
		// day later; picking two minutes ahead falls today. For example, at 10:00 the choice 9:58
		// triggers tomorrow at 9:58, about 23 h 58 min ahead, which is still within INTERVAL_DAY.
		// Calendar.add carries the offset across midnight or an hour boundary.
		for (int minutes : new int[] { -2, 2 })
		{
			Calendar at = Calendar.getInstance();
			at.add(Calendar.MINUTE, minutes);
			pickTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
			// Pause and resume come between picks; exactly one alarm afterwards shows that the
			// earlier alarm was replaced, not added to.
			controller.pause().resume();

			List<ScheduledAlarm> alarms = alarms();
			assertEquals(1, alarms.size());
			long in = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
			assertTrue(in > 0 && in <= AlarmManager.INTERVAL_DAY);
			assertEquals(String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)), hourMinute(alarms.get(0).getTriggerAtMs()));
			assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
			assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
		}
		// The second click turns the scheduler off again.
		click("PrefCurrentProfileSchedulerEnable");
		controller.pause();
		assertTrue(alarms().isEmpty());
		// Turning the scheduler off clears the stored time as well as the alarm.
		assertNull(helper().getActiveProfile().getScheduledTime());
	}

	@Test
	public void logViewerOpensTheOneFileOffersAChoiceAmongSeveralAndSaysWhenNone() throws Exception
	{
		open(null);
		click("PrefProfilesSchedulerLogs");
		// With no log file yet, only a toast appears and no viewer is started.
		assertEquals("No log yet", ShadowToast.getTextOfLatestToast());

		Start.app().getFileNotificationManager().sendInfoMessage("Starting profile : Series");
		File logDir = new File(prefs.getExternalFilesDir(null), "log");
		// With exactly one log, the click opens it straight in a text viewer, with no chooser.
		click("PrefProfilesSchedulerLogs");
		assertViewed(new File(logDir, "subtitles_download.0.log"));

		write(new File(logDir, "subtitles_download.1.log"), 10);
		AlertDialog chooser = clickDialog("PrefProfilesSchedulerLogs");
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// The name is read from the chooser's adapter, so the test does not depend on the order in
		// which the files are listed.
		String second = (String) chooser.getListView().getAdapter().getItem(1);
		shadowOf(chooser).clickOnItem(1);
		assertViewed(new File(logDir, second));
	}

	@Test
	public void fetchersDialogSavesTheEnabledOnesInOrderAndRefusesNone() throws Exception
	{
		open(null);
		AlertDialog dialog = clickDialog("PrefSubtitlesFetchersList");
		ListView list = (ListView) dialog.findViewById(R.id.FetchersList);
		// row rebuilds a view from the adapter each time, so the indexes after the move refer to
		// the reordered list.
		row(list, 2).findViewById(R.id.ButtonFetcherUp).performClick();
		row(list, 0).findViewById(R.id.FetcherEnabled).performClick();
		row(list, 5).findViewById(R.id.FetcherEnabled).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A valid selection closes the dialog and saves enabled sources in list order.
		assertFalse(dialog.isShowing());
		assertEquals("[Podnapisi, BetaSeries, SubsWiki, Subscene]", fetchers());

		dialog = clickDialog("PrefSubtitlesFetchersList");
		list = (ListView) dialog.findViewById(R.id.FetchersList);
		// Toggling rows 0 to 3 leaves no source enabled, as the toast below confirms; saving is
		// refused and the dialog stays open.
		for (int i = 0; i < 4; i++)
			row(list, i).findViewById(R.id.FetcherEnabled).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals("Enable at least one source", ShadowToast.getTextOfLatestToast());
		assertEquals("[Podnapisi, BetaSeries, SubsWiki, Subscene]", fetchers());
	}

	@Test
	public void languagesCannotAllBeUnchecked() throws Exception
	{
		open(null);
		AlertDialog languages = clickDialog("PrefDefaultLanguage");
		// Item 0 is English, the only checked language, so unchecking it leaves none; the change
		// is refused and EN is kept.
		shadowOf(languages).clickOnItem(0);
		languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Choose at least one language", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(Language.EN), helper().getActiveLanguages());
	}

	@Test
	public void exportCopiesTheProfilesFileAndImportLoadsThePickedOne() throws Exception
	{
		open(null);
		choose("PrefActiveProfile", "0");
		type("PrefCurrentProfileName", "Series");
		click("PrefCurrentProfileExport");
		String said = ShadowToast.getTextOfLatestToast();
		assertTrue(said, said.startsWith("2 profiles exported to /"));
		// The export path is cut from the toast text after its fixed prefix.
		File exported = new File(said.substring("2 profiles exported to ".length()));
		assertEquals(helper().getProfilesFile().length(), exported.length());
		// Deletes the active "Series" profile, leaving only the default one before the import.
		delete();
		assertEquals(1, helper().getAllProfiles().size());

		click("PrefCurrentProfileImport");
		Intent tree = shadowOf(prefs).getNextStartedActivityForResult().intent;
		// The first import asks for access to a folder before offering the file picker.
		assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", tree.getAction());
		shadowOf(prefs).receiveResult(tree, Activity.RESULT_OK,
			new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")).addFlags(3));
		Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
		idle();

		assertEquals("2 profiles imported", ShadowToast.getTextOfLatestToast());
		// Importing the exported file restores both profiles, activates id 1 and enables delete
		// again.
		assertEquals(Arrays.asList("New profile…", "Internal storage", "Series"), entries());
		assertEquals(1, helper().getActiveProfile().getId());
		assertTrue(pref("PrefCurrentProfileDelete").isEnabled());

		// A file holding anything else is refused, and the profiles stay
		File other = dir.newFile("list.profiles");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other)))
		{
			// A serialized list of strings rather than of profiles.
			out.writeObject(new ArrayList<>(Arrays.asList("Series")));
		}
		click("PrefCurrentProfileImport");
		pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
		shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
		idle();
		assertEquals("The profiles could not be imported", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("New profile…", "Internal storage", "Series"), entries());
	}

	private void open(Intent intent)
	{
		// setup() takes the activity through create, start and resume, so its preferences are
		// ready to use when open returns.
		controller = Robolectric.buildActivity(MightySubsPrefs.class, intent).setup();
		prefs = controller.get();
	}

	private PreferenceHelper helper()
	{
		// Reads through the application object, so the values seen are those the rest of the app
		// reads.
		return Start.app().getPreferencesHelper();
	}

	@SuppressWarnings("unchecked")
	private <T extends Preference> T pref(String key)
	{
		// The unchecked cast lets callers assign to the preference type they expect; a wrong type
		// fails with a ClassCastException at that assignment.
		return (T) prefs.findPreference(key);
	}

	private String summary(String key)
	{
		// String.valueOf turns a missing summary into "null" instead of throwing.
		return String.valueOf(pref(key).getSummary());
	}

	private List<CharSequence> entries()
	{
		// In these tests entry 0 of the active profile list is always "New profile…".
		return Arrays.asList(((ListPreference) pref("PrefActiveProfile")).getEntries());
	}

	private List<String> profileFields()
	{
		PreferenceGroup group = pref("PrefCatProfiles");
		String[] keys = new String[group.getPreferenceCount()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = group.getPreference(i).getKey();
		return Arrays.asList(keys);
	}

	private void idle()
	{
		// Runs every task due on the main looper, including dialog dismissals, listeners and
		// toasts posted by a click.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void click(String key)
	{
		pref(key).performClick(prefs.getPreferenceScreen());
		idle();
	}

	private AlertDialog clickDialog(String key)
	{
		click(key);
		// If the click opened no dialog, this returns the last dialog shown earlier, so callers
		// must click only preferences that open one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(String key, String value)
	{
		ListPreference list = pref(key);
		// findIndexOfValue maps the stored value to its item position and returns -1 for an
		// unknown value.
		shadowOf(clickDialog(key)).clickOnItem(list.findIndexOfValue(value));
		idle();
	}

	private AlertDialog type(String key, String text)
	{
		EditTextPreference edit = pref(key);
		AlertDialog dialog = clickDialog(key);
		// Text is set on the preference's own EditText before OK, just as typing would set it.
		edit.getEditText().setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	/** Types a download path; the message refusing it, or null when the dialog closed on it. */
	private String validate(String path) throws Exception
	{
		ShadowToast.reset();
		AlertDialog dialog = type("PrefCurrentProfileDownloadPath", path);
		// Validation can finish after the click returns, so this idles until the dialog closes or
		// a toast appears; a toast means the path was refused.
		Start.idleWhile(() -> dialog.isShowing() && ShadowToast.getLatestToast() == null);
		String said = ShadowToast.getTextOfLatestToast();
		// Closes a dialog that a refusal left open, so the next call starts fresh; nothing changes
		// if it is already closed.
		dialog.dismiss();
		idle();
		return said;
	}

	private void pickTime(int hour, int minute)
	{
		AlertDialog dialog = clickDialog("PrefCurrentProfileSchedulerTime");
		// The time dialog's custom container holds the TimePicker as its first child.
		TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		// setHour takes a 24-hour value whatever the display format.
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void delete()
	{
		// Confirms the delete dialog, unlike the cancel step in the delete test.
		clickDialog("PrefCurrentProfileDelete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private List<ScheduledAlarm> alarms()
	{
		return shadowOf((AlarmManager) Start.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static String hourMinute(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Calendar.getInstance uses the default time zone, the same one the alarm time was
		// computed in.
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	private static View row(ListView list, int position)
	{
		// A null convertView makes the adapter build a new row bound to the current item at that
		// position.
		return list.getAdapter().getView(position, null, list);
	}

	private String fetchers()
	{
		StringBuilder names = new StringBuilder();
		for (SubsFetcher f : helper().getActiveSubtitlesFetchers())
			names.append(names.length() == 0 ? "" : ", ").append(f.getName());
		return "[" + names + "]";
	}

	private void assertViewed(File log)
	{
		Intent view = shadowOf(Start.app()).getNextStartedActivity();
		// Action, MIME type and URI are compared as one string, so a mismatch shows all three.
		assertEquals(Intent.ACTION_VIEW + " text/plain " + Uri.fromFile(log), view.getAction() + " " + view.getType() + " " + view.getData());
	}

	private static void write(File f, int size) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// Writes size zero bytes, enough to give the file a known length.
			out.write(new byte[size]);
		}
	}
}
