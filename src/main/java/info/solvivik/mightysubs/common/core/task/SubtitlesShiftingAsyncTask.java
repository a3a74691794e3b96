/*
 * Shifts the timing of every subtitle file of one video by the first execute argument, writing
 * each file into a ".tmp" copy in the same folder, deleting the original and renaming the copy
 * back to the original name. The row shows a treating status during the work and has it reset
 * afterward. The wrapper's subtitle list is replaced only when every file succeeds.
 */
package info.solvivik.mightysubs.common.core.task;

import android.os.AsyncTask;

import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.activity.MainActivity;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper;
import info.solvivik.subtitles4j.helper.Subtitles4jUtils;

import java.util.ArrayList;
import java.util.List;

public class SubtitlesShiftingAsyncTask extends AsyncTask<Integer, Void, Void> {

    private MightySubsFileWrapper videoFileWrapper;
    private MainActivity mainActivity;

    public SubtitlesShiftingAsyncTask(MainActivity mainActivity,
            MightySubsFileWrapper videoFileWrapper) {
        this.mainActivity = mainActivity;
        this.videoFileWrapper = videoFileWrapper;
    }

    @Override
    protected void onPreExecute() {
        videoFileWrapper.setSubtitleStatus(MightySubsFileWrapper.SubtitleStatus.TREATING_SUBTITLE);
        mainActivity.refreshAdapter();
    }

    @Override
    protected Void doInBackground(Integer... params) {
        List<MightySubsFile> newSubtitles = new ArrayList<MightySubsFile>();

        // The first failure sends an error and ends the loop; files shifted before it stay changed
        // on disk, but the wrapper's list is left as it was.
        for (MightySubsFile subtitlesFile : videoFileWrapper.getSubtitleFiles()) {
            try {
                String fileName = subtitlesFile.getFileName();
                MightySubsFile tempSubFile = subtitlesFile.newFileInSameDir(subtitlesFile.getFileName() + ".tmp");
                // The subtitle format is chosen from the file name, and params[0] is passed on as
                // the shift amount.
                Subtitles4jUtils.shift(subtitlesFile.obtainInputStream(),
                        tempSubFile.obtainOutputStream(),
                        Subtitles4jUtils.getType(subtitlesFile.getFileName()), params[0]);

                subtitlesFile.deleteFile();
                newSubtitles.add(tempSubFile.renameTo(fileName));

            } catch (Exception e) {
                mainActivity.getNotificationManager().sendErrorMessage(e.getMessage(), e);
                return null;
            }
        }

        // The new list holds the renamed files in the original order.
        videoFileWrapper.getSubtitleFiles().clear();
        videoFileWrapper.getSubtitleFiles().addAll(newSubtitles);

        mainActivity.getNotificationManager().sendInfoMessage(mainActivity.getResources()
                .getQuantityString(R.plurals.subtitles_shifting_ok,
                        videoFileWrapper.getSubtitleFiles().size()));

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs after success and after failure alike, clearing the treating status.
        videoFileWrapper.setStatus();
        mainActivity.refreshAdapter();
    }
}
