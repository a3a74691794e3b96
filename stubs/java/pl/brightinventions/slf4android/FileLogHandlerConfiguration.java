/*
 * Stand-in for pl.brightinventions.slf4android.FileLogHandlerConfiguration (slf4android is not
 * served by Maven Central). Written from its caller, FileNotificationManager, with only the members
 * it uses: a java.util.logging handler writing rotating files (java.util.logging.FileHandler) after
 * a path pattern ("%g" is the rotation number), a size limit per file and a number of files.
 */
package pl.brightinventions.slf4android;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class FileLogHandlerConfiguration extends Handler
{
    private String fullFilePathPattern;
    private int logFileSizeLimitInBytes = 512 * 1024;
    private int rotateFilesCountLimit = 5;

    /**
     * Opened at the first record, once the settings are made.
     */
    private FileHandler fileHandler = null;

    FileLogHandlerConfiguration()
    {
        setFormatter(new Formatter()
        {
            private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

            @Override
            public synchronized String format(LogRecord record)
            {
                // e.g. "2024-05-01 03:00:00.125 INFO Starting profile : Series", then the stack trace
                // of a record's throwable
                StringWriter thrown = new StringWriter();
                if (record.getThrown() != null)
                    record.getThrown().printStackTrace(new PrintWriter(thrown));
                return dateFormat.format(new Date(record.getMillis())) + " " + record.getLevel().getName() + " "
                        + formatMessage(record) + System.getProperty("line.separator") + thrown;
            }
        });
    }

    public void setFullFilePathPattern(String fullFilePathPattern)
    {
        this.fullFilePathPattern = fullFilePathPattern;
    }

    public void setLogFileSizeLimitInBytes(int logFileSizeLimitInBytes)
    {
        this.logFileSizeLimitInBytes = logFileSizeLimitInBytes;
    }

    public void setRotateFilesCountLimit(int rotateFilesCountLimit)
    {
        this.rotateFilesCountLimit = rotateFilesCountLimit;
    }

    @Override
    public synchronized void publish(LogRecord record)
    {
        if (!isLoggable(record))
        {
            return;
        }
        if (fileHandler == null)
        {
            try
            {
                // Appends to the newest file of an earlier run.
                fileHandler = new FileHandler(fullFilePathPattern, logFileSizeLimitInBytes, rotateFilesCountLimit, true);
                fileHandler.setFormatter(getFormatter());
                fileHandler.setEncoding("UTF-8");
            }
            catch (IOException e)
            {
                reportError("Can't open the log file " + fullFilePathPattern, e, ErrorManager.OPEN_FAILURE);
                return;
            }
        }
        // FileHandler writes and flushes the record, and rotates when the size limit is reached.
        fileHandler.publish(record);
    }

    @Override
    public synchronized void flush()
    {
        if (fileHandler != null)
        {
            fileHandler.flush();
        }
    }

    @Override
    public synchronized void close()
    {
        if (fileHandler != null)
        {
            fileHandler.close();
            fileHandler = null;
        }
    }
}
