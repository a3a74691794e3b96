/*
 * Sends every notification to the MightySubs slf4j logger at info, error or warn level, and
 * configures that logger to write rotating files on external storage.
 */
package info.solvivik.mightysubs.common.helper.notification;

import android.content.Context;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.brightinventions.slf4android.FileLogHandlerConfiguration;
import pl.brightinventions.slf4android.LoggerConfiguration;

public class FileNotificationManager extends AbstractNotificationManager {

    private static final Logger logger = LoggerFactory.getLogger("MightySubs");

    public FileNotificationManager(Context context) {
        super(context);

        FileLogHandlerConfiguration config = LoggerConfiguration.fileLogHandler(context);
        config.setRotateFilesCountLimit(10);
        // Each file is capped at 524288 bytes (512 × 1024, 512 KiB), with up to 10 files kept in
        // rotation.
        config.setLogFileSizeLimitInBytes(524288);
        File logDir = new File(context.getExternalFilesDir(null), "log");
        // The directory is created up front so the file handler has a place to write.
        logDir.mkdirs();
        // %g is the rotation index, giving names like subtitles_download.0.log inside the log
        // directory under getExternalFilesDir.
        config.setFullFilePathPattern(logDir.getAbsolutePath() + "/subtitles_download.%g.log");
        LoggerConfiguration.configuration().addHandlerToLogger("MightySubs", config);
    }

    @Override
    public void sendInfoMessage(String message) {
        logger.info(message);
    }

    @Override
    public void sendErrorMessage(String message) {
        logger.error(message);
    }

    @Override
    public void sendErrorMessage(String message, Throwable t) {
        logger.error(message, t);
    }

    @Override
    public void sendWarningMessage(String message) {
        logger.warn(message);
    }
}
