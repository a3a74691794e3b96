/*
 * Holds the app-wide helpers and a fixed pool of worker threads for subtitle tasks, all created
 * once in onCreate. It also tracks which video files, and which languages for each, have tasks.
 * Callers register work with addTask, which records the file and language and buffers the task,
 * then call executeTasks to hand every buffered task to the pool. The running-task map is cleared
 * only by removeTask and clearRunningTasks, never when a task finishes. The task methods are
 * synchronized on the application, so the map and buffer are shared safely between threads.
 */
package info.solvivik.mightysubs.common;

import android.app.Application;
import android.util.Log;

import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.helper.FileHelper;
import info.solvivik.mightysubs.common.core.http.HttpClientHelper;
import info.solvivik.mightysubs.common.core.model.file.LocalExternalFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.core.task.SubtitleTask;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;
import info.solvivik.mightysubs.common.helper.notification.FileNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MightySubsApplication extends Application
{
    public static final String TAG = "MightySubs";

    private ThreadPoolExecutor executor;

    private BlockingQueue<Runnable> queue;

    /**
     * Each video file maps to the set of languages registered for it; being a HashMap, keys match
     * through MightySubsFile's equals and hashCode.
     */
    private Map<MightySubsFile, Set<Language>> currentRunningTasks;

    /**
     * Tasks added but not yet submitted to the executor.
     */
    private List<SubtitleTask> tasksBuffer;

    private final int poolSize = 3;

    private FileHelper fileHelper = null;

    private HttpClientHelper httpClientHelper;

    private PreferenceHelper preferencesHelper;

    private FileNotificationManager fileNotificationManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.httpClientHelper = new HttpClientHelper();
        this.fileHelper = new FileHelper(this);
        this.preferencesHelper = new PreferenceHelper(this);
        this.fileNotificationManager = new FileNotificationManager(this);
        LocalExternalFile.setContext(this);
        queue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes are both poolSize and the queue is unbounded, so at most three
        // tasks run at once and later ones wait in arrival order.
        executor = new ThreadPoolExecutor(poolSize, poolSize, 1, TimeUnit.MINUTES, queue);
        currentRunningTasks = new HashMap<MightySubsFile, Set<Language>>();
        tasksBuffer = new ArrayList<SubtitleTask>();
    }

    public FileHelper getFileHelper()
    {
        return fileHelper;
    }

    public PreferenceHelper getPreferencesHelper()
    {
        return preferencesHelper;
    }

    public HttpClientHelper getHttpClientHelper()
    {
        return httpClientHelper;
    }

    public FileNotificationManager getFileNotificationManager() {
        return fileNotificationManager;
    }

    public int getDailyDownloadThreshold()
    {
        return -1;
    }

    public int getMaximumDirectoryDepth()
    {
        return -1;
    }

    public Language[] getSupportedLanguages()
    {
        return null;
    }

    public int getMaximumNumberOfProfiles()
    {
        return -1;
    }

    public boolean isSubtitlesShiftingEnabled()
    {
        return true;
    };

    /**
     * Nothing starts here; the task only runs after executeTasks. Adding a second task with the
     * same file and language leaves the set unchanged but still buffers the task, so both run.
     */
    public synchronized void addTask(SubtitleTask task)
    {
        // Logs the pool's counters as they stand before this task is added.
        Log.i(MightySubsApplication.TAG, getString(R.string.thread_pool_log, executor.getPoolSize(), executor.getCorePoolSize(),
                executor.getActiveCount(), executor.getCompletedTaskCount(), executor.getTaskCount()));
        Set<Language> langs = currentRunningTasks.get(task.getVideoFile());
        if (langs == null)
        {
            langs = new HashSet<Language>();
            currentRunningTasks.put(task.getVideoFile(), langs);
        }
        langs.add(task.getLanguage());
        tasksBuffer.add(task);
    }

    /**
     * Submits buffered tasks in the order they were added, then empties the buffer so a later call
     * does not submit them again.
     */
    public synchronized void executeTasks()
    {
        for (SubtitleTask task : tasksBuffer)
        {
            executor.execute(task);
        }
        tasksBuffer.clear();
    }

    /**
     * Only forgets the bookkeeping; queued and running tasks are not cancelled.
     */
    public synchronized void clearRunningTasks()
    {
        currentRunningTasks.clear();
    }

    public synchronized boolean isATaskActive()
    {
        return !currentRunningTasks.isEmpty();
    }

    /**
     * Counts files, not tasks: one file with two languages gives 1.
     */
    public synchronized int countActiveTask()
    {
        return currentRunningTasks.size();
    }

    public synchronized boolean isATaskActive(MightySubsFile f)
    {
        return currentRunningTasks.containsKey(f);
    }

    /**
     * Number of distinct languages registered for the file, or 0 when it has none.
     */
    public synchronized int getActiveTaskCount(MightySubsFile f)
    {
        return currentRunningTasks.get(f) != null ? currentRunningTasks.get(f).size() : 0;
    }

    /**
     * Drops every language registered for the file in one step.
     */
    public synchronized void removeTask(MightySubsFile file)
    {
        Log.d(TAG, "Removing task(s) for the file " + file);
        currentRunningTasks.remove(file);
    }

}
