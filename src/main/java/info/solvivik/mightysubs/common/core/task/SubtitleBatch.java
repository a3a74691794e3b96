/*
 * Turns a set of video files into subtitle tasks, one for each file and language, and hands them
 * to the application to run. The constructors fix the files, the profile, the notifier and the
 * handler, and may also fix a single fetcher or an explicit language list. execute checks the
 * profile's simultaneous-search limit, queues tasks through addNewSubtitleTask, starts them with
 * executeTasks and reports the count. Each task keeps a reference to this batch and reads its
 * selected fetcher and handler back from it.
 */
package info.solvivik.mightysubs.common.core.task;

import android.util.Log;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;
import info.solvivik.mightysubs.common.core.data.SubsFetcher;
import info.solvivik.mightysubs.common.core.data.exception.DownloadThresholdReachedException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.notification.NotificationManager;

import java.util.Arrays;
import java.util.List;

public class SubtitleBatch
{
	private MightySubsApplication context;
	private List<MightySubsFileWrapper> videoFiles;
	private SubsFetcher selectedFetcher;
	private List<Language> selectedLanguages;
	private SubtitleTaskHandler handler;
	private Profile profile;
	private NotificationManager notifManager;
	/**
	 * Stays -1 until execute takes its queuing branch, then holds the number of tasks queued,
	 * which may be 0.
	 */
	private int taskCount = -1;

	public SubtitleBatch(MightySubsApplication context, MainActivity mainActivity, MightySubsFileWrapper videoFile)
	{
		this.context = context;
		// Arrays.asList gives a fixed-size list holding just this file.
		this.videoFiles = Arrays.asList(videoFile);
		this.selectedFetcher = null;
		this.selectedLanguages = null;
		this.handler = new SubtitleTaskHandler(context, mainActivity);
		this.notifManager = mainActivity.getNotificationManager();
		this.profile = context.getPreferencesHelper().getActiveProfile();
	}

	public SubtitleBatch(MightySubsApplication context, MainActivity mainActivity, List<MightySubsFileWrapper> videoFiles)
	{
		this.context = context;
		this.videoFiles = videoFiles;
		this.selectedFetcher = null;
		this.selectedLanguages = null;
		this.handler = new SubtitleTaskHandler(context, mainActivity);
		this.notifManager = mainActivity.getNotificationManager();
		this.profile = context.getPreferencesHelper().getActiveProfile();
	}

	public SubtitleBatch(MightySubsApplication context, List<MightySubsFileWrapper> videoFiles, NotificationManager notificationManager, Profile profile)
	{
		this.context = context;
		this.videoFiles = videoFiles;
		this.selectedFetcher = null;
		this.selectedLanguages = null;
		this.notifManager = notificationManager;
		this.handler = new SubtitleTaskHandler(context, notificationManager);
		this.profile = profile;
	}

	public SubtitleBatch(MightySubsApplication context, MainActivity mainActivity, MightySubsFileWrapper videoFile, SubsFetcher fetcher)
	{
		// Delegates so every shared field is set, then replaces the null fetcher, so each task of
		// this batch searches with this fetcher only.
		this(context, mainActivity, videoFile);
		this.selectedFetcher = fetcher;
	}

	public SubtitleBatch(MightySubsApplication context, MainActivity mainActivity, MightySubsFileWrapper videoFile, List<Language> languages)
	{
		this(context, mainActivity, videoFile);
		// A non-null language list replaces the active languages. It also makes execute search
		// files that already have subtitles.
		this.selectedLanguages = languages;
	}

	public int execute()
	{
		// Without a forced notification, a message is sent only when more than one task was
		// queued.
		return execute(false);
	}

	public int execute(boolean launchNotification)
	{
		int count = 0;
		// The limit is read from this batch's profile. When limited, the batch runs only if no
		// task is active and at most one file still lacks subtitles.
		if (!profile.getType().isLimitedSimultaneousSearch() || (!context.isATaskActive() && getFutureTasksCount() <= 1)) {
			loopOnFiles:
			for (MightySubsFileWrapper file : videoFiles) {
				try {
					// Directories are skipped, and files that already have subtitles get tasks
					// only when languages were chosen. For example, three files without subtitles
					// and two active languages queue six tasks.
					if (!file.isADirectory() && (file.hasNoSubtitle() || selectedLanguages != null))
						for (Language lang : selectedLanguages != null ? selectedLanguages : context.getPreferencesHelper().getActiveLanguages()) {
							// May throw once the daily threshold is hit, and in that case count is
							// not raised for this language.
							addNewSubtitleTask(file, lang);
							count++;
						}
				}
				catch (DownloadThresholdReachedException e) {
					notifManager.sendWarningMessage(e.getMessage());
					Log.e("MightySubs", e.getMessage(), e);
					// Ends the whole file loop, while the tasks queued before the threshold was
					// hit are kept.
					break loopOnFiles;
				}
			}

			// Runs even after the threshold stopped the loop, so the tasks already added still
			// start.
			context.executeTasks();
			taskCount = count;
			// With count 1 and no forced notification, nothing is sent. With count 0 and a forced
			// notification, the no_task string is sent.
			if (launchNotification || count > 1)
				notifManager.sendInfoMessage(count > 0 ? context.getResources().getQuantityString(R.plurals.task_started, count, count) : context.getString(R.string.no_task));
		}
		else
			notifManager.sendWarningMessage(context.getString(R.string.profile_limited_simultaneous_search, profile.getType().getLabel()));

		// Also reached from the limited branch, where count is always 0, so the main activity's
		// batch file list is cleared there too.
		if (handler.getMainActivity() != null && count == 0)
			handler.getMainActivity().get().clearFilesOnBatch();

		return count;
	}

	/**
	 * Counts the files execute would queue without a language list, ignoring how many languages
	 * each would get. One such file passes the limit even with three active languages.
	 */
	private int getFutureTasksCount()
	{
		int count = 0;
		for (MightySubsFileWrapper file : videoFiles) {
			if (!file.isADirectory() && file.hasNoSubtitle())
				count++;
		}
		return count;
	}

	private void addNewSubtitleTask(MightySubsFileWrapper videoFile, Language lang) throws DownloadThresholdReachedException
	{
		// Checked before every task, so the threshold can stop a batch partway through.
		if (context.getPreferencesHelper().isDailyDownloadThresholdReached())
			throw new DownloadThresholdReachedException(context.getString(R.string.download_threshold_reached));

		SubtitleTask task = new SubtitleTask(this, videoFile, lang, profile);
		// Set before queuing, so the file shows as retrieving before its task runs.
		videoFile.setSubtitleStatus(MightySubsFileWrapper.SubtitleStatus.RETRIEVING_SUBTITLE);
		context.addTask(task);
		// The counter rises when a task is queued, and sendFailMessage in SubtitleTask lowers it
		// again, so only successful searches keep counting.
		context.getPreferencesHelper().incrementeDownloadCounter();
	}

	// Getters
	public MightySubsApplication getContext()
	{
		return context;
	}

	public SubsFetcher getSelectedFetcher()
	{
		return selectedFetcher;
	}

	public SubtitleTaskHandler getHandler()
	{
		return handler;
	}

	public int getTaskCount()
	{
		return taskCount;
	}
}
