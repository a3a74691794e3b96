/*
 * Gathers the result messages that subtitle tasks post to this Handler, sorting each file's
 * messages into success and failure maps where each message is keyed to the set of languages it
 * covers, and counting messages per file. When a file's message count equals the application's
 * active task count for that file, the handler removes the task and sends info notifications for
 * successes and error notifications for failures. In that case it may also start a manual subtitle
 * choice or warn that a movie file looks like a TV episode. With an activity attached, each
 * message also renames the video file and refreshes the list, and batch files are cleared once no
 * task remains. The three maps are only touched through handleMessage and its helper storeMessage,
 * so they stay on the handler's thread.
 */
package info.solvivik.mightysubs.common.core.task;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;
import info.solvivik.mightysubs.common.core.data.exception.MovieSearchNotAvailableException;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.data.exception.UnknownShowException;
import info.solvivik.mightysubs.common.core.data.exception.UnsupportedLanguageException;
import info.solvivik.mightysubs.common.core.helper.InvalidShowNameException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.core.task.SubtitleTask.SubtitleTaskMessage;
import info.solvivik.mightysubs.common.helper.AlertDialogRememberingBuilder;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;
import info.solvivik.mightysubs.common.helper.notification.NotificationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SubtitleTaskHandler extends Handler {

    /**
     * The handler holds these weakly, so a pending message does not keep the application, activity
     * or notification manager alive.
     */
    private WeakReference<MightySubsApplication> context;
    private WeakReference<MainActivity> mainActivity;
    private WeakReference<NotificationManager> notificationManager;

    /**
     * Contient une liste de messages OK classés par fichier
     */
    private Map<MightySubsFile, Map<SubtitleTaskMessage, Set<Language>>> okMessageReceived;

    /**
     * Contient une liste de messages KO classés par fichier
     */
    private Map<MightySubsFile, Map<SubtitleTaskMessage, Set<Language>>> koMessageReceived;

    /**
     * Indique le nombre de messages reçus par média
     */
    private Map<MightySubsFile, Integer> messagesCount;

    /**
     * The no-argument super() binds the handler to the calling thread's looper. pMainActivity must
     * be non-null, since its notification manager is read here.
     */
    public SubtitleTaskHandler(MightySubsApplication pContext, MainActivity pMainActivity) {
        super();
        context = new WeakReference<MightySubsApplication>(pContext);
        mainActivity = new WeakReference<MainActivity>(pMainActivity);
        notificationManager = new WeakReference<NotificationManager>(pMainActivity.getNotificationManager());

        okMessageReceived = new HashMap<MightySubsFile, Map<SubtitleTaskMessage,Set<Language>>>();
        koMessageReceived = new HashMap<MightySubsFile, Map<SubtitleTaskMessage,Set<Language>>>();
        messagesCount = new HashMap<MightySubsFile, Integer>();
    }

    /**
     * Constructeur sans activité, attaché au thread principal
     *
     * @param pContext The application context
     * @param pNotificationManager The notification manager
     */
    public SubtitleTaskHandler(MightySubsApplication pContext, NotificationManager pNotificationManager) {
        super(Looper.getMainLooper());
        this.context = new WeakReference<MightySubsApplication>(pContext);
        // A null mainActivity marks headless mode, and handleMessage checks for it to skip all
        // activity work.
        this.mainActivity = null;
        this.notificationManager = new WeakReference<NotificationManager>(pNotificationManager);

        okMessageReceived = new HashMap<MightySubsFile, Map<SubtitleTaskMessage,Set<Language>>>();
        koMessageReceived = new HashMap<MightySubsFile, Map<SubtitleTaskMessage,Set<Language>>>();
        messagesCount = new HashMap<MightySubsFile, Integer>();
    }

    /**
     * Returns the reference itself, which is null when the headless constructor was used.
     */
    public WeakReference<MainActivity> getMainActivity() {
        return mainActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Processing goes ahead in headless mode or while the activity is still alive. If the
        // activity has been collected, the message is dropped without being stored or counted.
        if (mainActivity == null || mainActivity.get() != null) {
            PreferenceHelper ph = context.get().getPreferencesHelper();
            // msg.obj is cast without a check, so every message sent here must carry a
            // SubtitleTaskMessage.
            MediaType mediaType = ((SubtitleTaskMessage) msg.obj).getMediaType();

            SubtitleTaskMessage message = (SubtitleTaskMessage) msg.obj;
            // The message is stored before the completion test so that this message is included in
            // the count.
            storeMessage(msg, message);

            // The file counts as complete when its received messages equal its active tasks. For
            // example, two active languages give two tasks, and the second message raises the
            // count to 2. messagesCount holds a value here because storeMessage has just set it.
            if (context.get().isATaskActive(message.getTask().getVideoFile())
                    && context.get().getActiveTaskCount(message.getTask().getVideoFile())
                            == messagesCount.get(message.getTask().getVideoFile())) {
                // The task is removed before reporting, so the later isATaskActive() calls with no
                // argument only see tasks for other files.
                context.get().removeTask(message.getTask().getVideoFile());

                if (okMessageReceived.get(message.getTask().getVideoFile()) != null) {
                    String texte;
                    // Messages that compare equal as map keys share one entry, so each entry gives
                    // one notification naming all of its collected languages. The media type of
                    // the current message is used for every entry.
                    for (Map.Entry<SubtitleTaskMessage, Set<Language>> entry : okMessageReceived.get(message.getTask().getVideoFile()).entrySet()) {
                        SubtitleTaskMessage subtitleTaskMessage = entry.getKey();
                        if (mediaType == MediaType.TVSHOW) {
                            texte = context.get().getString(R.string.tvshow_subtitles_download_ok,
                                    Language.getLanguageLabel(entry.getValue()),
                                    subtitleTaskMessage.getMetadata().getEpId(),
                                    subtitleTaskMessage.getMetadata().getPrettyName(),
                                    subtitleTaskMessage.getFetcher().getName());
                        } else {
                            texte = context.get().getString(R.string.movie_subtitles_download_ok,
                                    Language.getLanguageLabel(entry.getValue()),
                                    subtitleTaskMessage.getMetadata().getVideoFile().getFileName(),
                                    subtitleTaskMessage.getFetcher().getName());
                        }

                        notificationManager.get().sendInfoMessage(texte);
                    }
                }

                if (koMessageReceived.get(message.getTask().getVideoFile()) != null) {
                    // Collects the failed languages that are still worth offering for manual
                    // selection. Languages are removed when a retry could not help.
                    List<Language> languages = new ArrayList<Language>();
                    for (Map.Entry<SubtitleTaskMessage, Set<Language>> entry : koMessageReceived.get(message.getTask().getVideoFile()).entrySet()) {
                        SubtitleTaskMessage subtitleTaskMessage = entry.getKey();
                        languages.addAll(entry.getValue());
                        String prefix = "[" + Language.getLanguageLabel(entry.getValue()) + "] ";
                        // A fatal exception gives a single error notification and skips the
                        // per-fetcher exceptions. Its languages leave the candidate list only for
                        // a movie search that is unavailable or an invalid show name.
                        if (subtitleTaskMessage.getFatalException() != null) {
                            notificationManager.get().sendErrorMessage(prefix + subtitleTaskMessage.getFatalException().getMessage(),
                                    subtitleTaskMessage.getFatalException());
                            if (subtitleTaskMessage.getFatalException() instanceof MovieSearchNotAvailableException
                                || subtitleTaskMessage.getFatalException() instanceof InvalidShowNameException) {
                                languages.removeAll(entry.getValue());
                            }
                            continue;
                        }

                        // allBlocking stays true only if every fetcher exception is
                        // UnknownShowException or UnsupportedLanguageException. For example,
                        // {UnknownShow, some other error} becomes false and keeps the languages.
                        // An empty exception map leaves it true, so those languages are dropped.
                        boolean allBlocking = true;
                        for (Map.Entry<SubtitleFetchingException, String> exception : subtitleTaskMessage.getExceptions().entrySet()) {
                            notificationManager.get().sendErrorMessage(prefix + "[" + exception.getValue() + "] " + exception.getKey().getMessage(),
                                    exception.getKey());
                            // After a non-blocking exception is found, the loop still sends a
                            // notification for each remaining exception but skips the type check.
                            if (!allBlocking) {
                                continue;
                            }
                            if (!(exception.getKey() instanceof UnknownShowException)
                                    && !(exception.getKey() instanceof UnsupportedLanguageException)) {
                                allBlocking = false;
                            }
                        }
                        if (allBlocking) {
                            languages.removeAll(entry.getValue());
                        }
                    }
                    final PreferenceHelper.SubtitlesManualSelectionSetting manualSelection = ph.getSubtitlesManualSelectionSetting();
                    // Integer division of the batch task count by the number of active languages.
                    // For example, 4 tasks and 2 languages give 2, which blocks manual choice; 2
                    // tasks and 2 languages give 1.
                    int nbTasksPerLanguage = message.getTask().getBatch().getTaskCount() / ph.getActiveLanguages().size();
                    // Manual choice needs an attached activity, one task per language, at least
                    // one language left, a setting key below 2, and no task still active for any
                    // file.
                    if (mainActivity != null && nbTasksPerLanguage == 1
                            && languages.size() > 0 && manualSelection.getKey() < 2
                            && !context.get().isATaskActive()) {
                        // The task is built once here and run either directly or from the dialog
                        // callback.
                        final SubtitlesChoiceAsyncTask task = new SubtitlesChoiceAsyncTask(context.get(),
                                mainActivity.get(), message.getTask().getVideoFileWrapper(),
                                message.getMetadata(), message.getTask().getBatch()
                                .getSelectedFetcher(), languages);
                        // ALWAYS_ASK asks the user first, and any other setting that passed the
                        // key check runs the task immediately.
                        if (manualSelection == PreferenceHelper.SubtitlesManualSelectionSetting.ALWAYS_ASK) {
                            new AlertDialogRememberingBuilder(mainActivity.get())
                                    .setTitle(message.getMetadata().getFileName())
                                    .setMessage(R.string.subtitles_chooser_question)
                                    .setRememberMyChoiceText(R.string.subtitles_chooser_remember)
                                    .setOnClickRememberListener(R.string.button_yes, R.string.button_no,
                                        new AlertDialogRememberingBuilder.OnClickRememberListener() {
                                            @Override
                                            public void onClick(int which, boolean rememberMyChoice) {
                                                // When the user asks to remember the choice, Yes
                                                // saves ALWAYS_PROPOSE and No saves NEVER. The task
                                                // runs only on the positive button, whether or not
                                                // the choice is remembered.
                                                if (rememberMyChoice) {
                                                    ph.setSubtitlesManualSelection(
                                                            which == DialogInterface.BUTTON_POSITIVE
                                                            ? PreferenceHelper.SubtitlesManualSelectionSetting.ALWAYS_PROPOSE
                                                            : PreferenceHelper.SubtitlesManualSelectionSetting.NEVER);
                                                }
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    task.execute();
                                                }
                                            }
                                        })
                                    .show();
                        } else {
                            task.execute();
                        }

                    }

                    // This check sits inside the failure branch, so a movie is examined only when
                    // it has failures. If its file name parses as show metadata with a season
                    // number below 19, a warning is sent.
                    if (mediaType == MediaType.MOVIE) {
                        try {
                            VideoFileMetadata metadata = context.get().getFileHelper().getMetadata(message.getTask().getVideoFile());
                            if (metadata != null && metadata.getEpId().getSeasonNb() < 19) {
                                notificationManager.get().sendWarningMessage(
                                        context.get().getString(R.string.tvshow_file_not_movie,
                                                message.getTask().getVideoFile().getFileName()));
                            }
                        } catch (InvalidShowNameException e) {
                            // Ignore, expected
                        }
                    }
                }
            }

            // This step runs for every message, not only when a file completes, so renaming and
            // refreshing happen after each task result.
            if (mainActivity != null) {
                message.getTask().getVideoFileWrapper().renameVideoFile();
                mainActivity.get().refreshAdapter();
                Log.d("MightySubs", "Task(s) still active : " + context.get().countActiveTask());
                if (!context.get().isATaskActive()) {
                    // On ne supprime les fichiers du lot que si les
                    // tâches sont terminées.
                    mainActivity.get().clearFilesOnBatch();
                }
            }
        }
    }

    /**
     * Files the message under its video file and message key, adding the task's language to that
     * key's set, and bumps the file's message count that handleMessage compares against active
     * tasks.
     */
    private void storeMessage(Message msg, SubtitleTaskMessage message) {
        // Only SUBTITLE_OK counts as success; any other value is filed as a failure.
        Map<MightySubsFile, Map<SubtitleTaskMessage, Set<Language>>> examinedMessageList = msg.what == SubtitleTask.SUBTITLE_OK ? okMessageReceived : koMessageReceived;
        // The per-file map and the per-message set are created lazily the first time they are
        // needed.
        Map<SubtitleTaskMessage, Set<Language>> messageList = examinedMessageList.get(message.getTask().getVideoFile());
        if (messageList == null) {
            messageList = new HashMap<SubtitleTaskMessage, Set<Language>>();
            examinedMessageList.put(message.getTask().getVideoFile(), messageList);
        }
        Set<Language> languages = messageList.get(message);
        if (languages == null) {
            // A TreeSet keeps languages in natural order, so the label built from the set comes
            // out the same whatever order the results arrive in. A duplicate language is stored
            // only once.
            languages = new TreeSet<Language>();
            messageList.put(message, languages);
        }
        languages.add(message.getTask().getLanguage());

        // The count goes up for every message, even when its language was already in the set, so
        // it tracks messages rather than distinct languages.
        Integer count = messagesCount.get(message.getTask().getVideoFile());
        messagesCount.put(message.getTask().getVideoFile(), count != null ? count + 1 : 1);
    }
}
