/*
 * Follows a scheduled profile run end to end under Robolectric. schedule() saves a second profile
 * with id 2 and a 03:00 time and asks the helper to set the alarms. network() sets the shadow
 * connectivity and Wi-Fi state. fireAlarm() sends the alarm's PendingIntent so the receiver runs,
 * and runService() builds the service that the receiver started. Tests then poll the log file,
 * read the subtitles written, or inspect the alarms, broadcasts and services the shadows record.
 * Calls go in that order: schedule, network, fireAlarm, runService.
 */
package info.solvivik.mightysubs.common.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.android.externalstorage.ExternalStorageProvider;

import info.solvivik.mightysubs.Start;
import info.solvivik.mightysubs.common.core.model.file.FTPRemoteFile;
import info.solvivik.mightysubs.common.core.model.file.LocalExternalFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileNotFoundException;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileFactory;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileType;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the scheduled batch, from the profile's alarm to the subtitles on disk and the log file. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledBatchTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final File ftp = new File("stubs/run/ftp", "batch-" + UUID.randomUUID());
	/**
	 * The batch's log file, which tests poll; read() returns an empty string until it exists.
	 */
	private final File log = new File(Start.app().getExternalFilesDir(null), "log/subtitles_download.0.log");

	@After
	public void clean() throws Exception
	{
		new FTPRemoteFile(null, "/", null, null).release(); // the app's FTP client is one per process
		// Only the top-level files are deleted, then the folder itself.
		for (File f : ftp.exists() ? ftp.listFiles() : new File[0])
			f.delete();
		ftp.delete();
	}

	@Test
	public void alarmRunsTheProfileBatchLeavingTheBlacklistedFolderAndWritesTheLog() throws Exception
	{
		video(dir.getRoot(), "Inception.2010.720p.BluRay.x264-SPARKS.mkv");
		// The Sample video must stay without a subtitle because the profile blacklists "sample".
		File sample = dir.newFolder("Sample");
		video(sample, "Inception.2010.1080p.BluRay.x264-SPARKS.mkv");
		schedule("sample");
		network(true, true);

		fireAlarm();
		runService(SubtitleBatchService.class);
		// The batch runs on the service's own thread, so the test polls the log until a download
		// line appears.
		Start.idleWhile(() -> !read(log).contains("downloaded"));

		String srt = read(new File(dir.getRoot(), "Inception.2010.720p.BluRay.x264-SPARKS.srt"));
		assertTrue(srt, srt.contains("Inception (2010) - English") && srt.contains("from Subscene"));
		// Sample still holds only its video: no subtitle was written there.
		assertEquals(Arrays.asList("Inception.2010.1080p.BluRay.x264-SPARKS.mkv"), Arrays.asList(sample.list()));
		// The pattern removes the first two whitespace-separated fields of each line, leaving the
		// level and the message.
		assertEquals("INFO Starting profile : Movies\nINFO 1 download started\n"
			+ "INFO [EN] Inception.2010.720p.BluRay.x264-SPARKS.mkv downloaded from Subscene\n", read(log).replaceAll("(?m)^\\S+ \\S+ ", ""));
	}

	@Test
	@Config(shadows = ExternalStorageProvider.SecondVolume.class)
	public void anSdCardProfileRunsInAProcessThatNeverOpenedTheMainScreen() throws Exception
	{
		// A new process: no application handed to LocalExternalFile yet, then Android creates the application.
		ReflectionHelpers.setStaticField(LocalExternalFile.class, "context", null);
		ReflectionHelpers.setStaticField(LocalExternalFile.class, "rootPath", null);
		Start.app().onCreate();
		// Maps the temporary folder to a document tree and returns its uri, which both the
		// application settings and the profile store.
		Uri tree = ExternalStorageProvider.install(dir.getRoot());
		Start.app().getPreferencesHelper().setSdcardUri(tree.toString());
		video(dir.getRoot(), "Breaking.Bad.S01E02.HDTV.x264-LOL.mkv");
		// Extra properties come as name, value pairs; the profile gets the application and the
		// tree uri.
		schedule(ProfileType.LOCAL_EXTERNAL, "Card", "/storage/" + ExternalStorageProvider.VOLUME + "/", MediaType.TVSHOW, "context", Start.app(), "sdcardUri", tree.toString());
		network(true, true);

		fireAlarm();
		runService(SubtitleBatchService.class);
		Start.idleWhile(() -> !read(log).contains("downloaded"));

		String srt = read(new File(dir.getRoot(), "Breaking.Bad.S01E02.HDTV.x264-LOL.srt"));
		assertTrue(srt, srt.contains("Breaking Bad"));
		assertEquals("INFO Starting profile : Card\nINFO 1 download started\n"
			+ "INFO [EN] 1x02 of Breaking Bad downloaded from Addic7ed\n", read(log).replaceAll("(?m)^\\S+ \\S+ ", ""));
	}

	@Test
	public void aNonActiveFtpProfileFollowsTheOneSearchAtATimeRule() throws Exception
	{
		ftp.mkdir();
		for (File f : new File[] { ftp, new File(ftp, "Breaking.Bad.S01E02.HDTV.x264-LOL.mkv"), new File(ftp, "Breaking.Bad.S01E03.HDTV.x264-LOL.mkv") })
		{
			f.createNewFile();
			// Files are owned by the user the FTP login uses.
			Files.setOwner(f.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName("mighty"));
		}
		schedule(ProfileType.FTP, "Remote", "/" + ftp.getName() + "/", MediaType.TVSHOW, "ip", "127.0.0.1:2121", "username", "mighty", "password", "subs");
		network(true, true);

		fireAlarm();
		runService(SubtitleBatchService.class);
		// Ends on either outcome, so a run that starts downloads also stops the wait and then
		// fails the assertion below.
		Start.idleWhile(() -> !read(log).contains("at a time") && !read(log).contains("started"));

		assertEquals("INFO Starting profile : Remote\nWARNING Remote (FTP server): one search at a time\n", read(log).replaceAll("(?m)^\\S+ \\S+ ", ""));
		// Only the two videos remain: no subtitle was written.
		assertEquals(2, ftp.list().length);
	}

	@Test
	public void aMissingFolderIsLoggedWithItsCause() throws Exception
	{
		// A profile on a folder that does not exist.
		schedule(ProfileType.LOCAL, "Movies", dir.getRoot().getPath() + "/gone/", MediaType.MOVIE);
		network(true, true);

		fireAlarm();
		runService(SubtitleBatchService.class);
		Start.idleWhile(() -> !read(log).contains("SEVERE"));

		// The SEVERE line gives the folder without its trailing slash, and the next line the
		// exception class.
		assertTrue(read(log), read(log).contains("SEVERE " + dir.getRoot().getPath() + "/gone\n"
			+ MightySubsFileNotFoundException.class.getName() + ": "));
	}

	@Test
	public void bootReschedulesDeletingCancelsAndImportingSchedules() throws Exception
	{
		PreferenceHelper prefs = Start.app().getPreferencesHelper();
		Profile first = prefs.getActiveProfile();
		// Profile 2 at 21:05; saving it sets no alarm, as the zero count just after shows.
		prefs.saveProfile(ProfileFactory.getInstance().createProfile(2, first.getType(), "Series", first.getPath(), first.getMediaType(), "scheduledTime", "21:05"));
		File exported = new File(dir.getRoot(), "profiles");
		// A copy of the profiles file, imported back at the end.
		Files.copy(prefs.getProfilesFile().toPath(), exported.toPath());
		assertEquals(0, alarms().getScheduledAlarms().size());

		// The boot broadcast reschedules the profiles; idling delivers it.
		Start.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm's intent carries profile id 2.
		assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra(SubtitleBatchService.PROFILE_ID, -1));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals("21:05", String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// Scheduling starts no service by itself.
		assertNull(shadowOf(Start.app()).getNextStartedService());

		prefs.setActiveProfile(2);
		// Deleting the scheduled profile cancels its alarm; importing the copy schedules it again.
		prefs.deleteCurrentProfile();
		assertEquals(0, alarms().getScheduledAlarms().size());
		prefs.loadProfiles(Uri.fromFile(exported));
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void withWifiNotConnectedTheRunWaitsForTheConnectionAfterAReassociation() throws Exception
	{
		schedule(null);
		// Wi-Fi enabled but not connected.
		network(true, false);

		fireAlarm();
		// The receiver starts WifiReconnectService instead of the batch.
		runService(WifiReconnectService.class);
		Callable<Boolean> reassociated = () -> ShadowLog.getLogsForTag("MightySubs").stream().anyMatch(l -> l.msg.startsWith("Reassociating wifi"));
		Start.idleWhile(() -> !reassociated.call());
		assertTrue(reassociated.call());
		// A connectivity change while still disconnected starts nothing.
		connectivityChange();
		assertNull(shadowOf(Start.app()).getNextStartedService());

		network(true, true);
		// Now connected, the change starts the batch for profile 2; the next change starts
		// nothing, so the wait ends after one start.
		connectivityChange();
		Intent work = shadowOf(Start.app()).getNextStartedService();
		assertEquals(SubtitleBatchService.class.getName() + " 2", work.getComponent().getClassName() + " " + work.getIntExtra(SubtitleBatchService.PROFILE_ID, -1));
		connectivityChange();
		assertNull(shadowOf(Start.app()).getNextStartedService());
	}

	@Test
	public void withNoNetworkTheServiceBroadcastsTheRunBackToTheReceiver() throws Exception
	{
		schedule(null);
		// No network at all: the batch service starts anyway and hands the run back to the
		// receiver.
		network(false, false);

		fireAlarm();
		runService(SubtitleBatchService.class);
		// Waits for at least two recorded broadcasts and a service started again.
		Start.idleWhile(() -> shadowOf(Start.app()).getBroadcastIntents().size() < 2 || shadowOf(Start.app()).peekNextStartedService() == null);

		Intent again = shadowOf(Start.app()).getBroadcastIntents().get(1);
		assertEquals(SubtitleBatchBroadcastReceiver.class.getName() + " 2", again.getComponent().getClassName() + " " + again.getIntExtra(SubtitleBatchService.PROFILE_ID, -1));
		Intent work = shadowOf(Start.app()).getNextStartedService();
		assertEquals(SubtitleBatchService.class.getName() + " 2", work.getComponent().getClassName() + " " + work.getIntExtra(SubtitleBatchService.PROFILE_ID, -1));
	}

	/** A second profile (movies, on the folder, not the active one) scheduled at 03:00, as the settings save it. */
	private void schedule(String blacklist)
	{
		// fixPath puts the root path in the form the settings save.
		schedule(ProfileType.LOCAL, "Movies", PreferenceHelper.fixPath(dir.getRoot().getPath()), MediaType.MOVIE, "blacklistedPatterns", blacklist);
	}

	/** A second profile (of the type, path and properties given, not the active one) scheduled at 03:00. */
	private static void schedule(ProfileType type, String name, String path, MediaType media, Object... properties)
	{
		PreferenceHelper prefs = Start.app().getPreferencesHelper();
		// copyOf pads the name, value pairs with two nulls, which then become the scheduledTime
		// pair.
		Object[] scheduled = Arrays.copyOf(properties, properties.length + 2);
		scheduled[properties.length] = "scheduledTime";
		scheduled[properties.length + 1] = "03:00";
		prefs.saveProfile(ProfileFactory.getInstance().createProfile(2, type, name, path, media, scheduled));
		// Saving alone sets no alarm; this call sets it.
		prefs.scheduleProfiles();
	}

	/** Wi-Fi on or off; its network connected (and active) or not; no other network. */
	private static void network(boolean wifiEnabled, boolean wifiConnected)
	{
		ConnectivityManager cm = (ConnectivityManager) Start.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(wifiConnected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, wifiConnected);
		// The active network is the Wi-Fi info when connected, otherwise none.
		shadowOf(cm).setActiveNetworkInfo(wifiConnected ? wifi : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		((WifiManager) Start.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifiEnabled);
	}

	/** The alarm goes off: its PendingIntent is sent and the broadcast delivered. */
	private static void fireAlarm() throws Exception
	{
		// Takes the next alarm off the shadow's list and sends its PendingIntent; idling delivers
		// the broadcast.
		alarms().getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android starts the service that was asked for; its work runs on the service's own thread. */
	private static void runService(Class<? extends android.app.Service> service)
	{
		Intent started = shadowOf(Start.app()).getNextStartedService();
		// The receiver must have started exactly this service, or the assertion fails.
		assertEquals(service.getName(), started.getComponent().getClassName());
		// Creates the service and starts it with flags 0 and start id 1.
		Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	private static void connectivityChange()
	{
		Start.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) Start.app().getSystemService(Context.ALARM_SERVICE));
	}

	private static void video(File folder, String name) throws Exception
	{
		// An empty file is enough.
		new FileOutputStream(new File(folder, name)).close();
	}

	private static String read(File f) throws Exception
	{
		// An empty string while the file is missing, so polling before the log exists works.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
}
