/*
 * Stand-in for pl.brightinventions.slf4android.LoggerConfiguration (slf4android is not served by
 * Maven Central). Written from its caller, FileNotificationManager, with only the members it uses:
 * a file handler is attached to the java.util.logging logger of a given name. The slf4j loggers of
 * the same name reach that logger through the slf4j-jdk14 binding.
 */
package pl.brightinventions.slf4android;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class LoggerConfiguration
{
    private static LoggerConfiguration configuration = null;

    /**
     * java.util.logging keeps its loggers weakly; these hold the configured ones, with their
     * handlers, for the life of the process.
     */
    private final List<Logger> configuredLoggers = new ArrayList<Logger>();

    private LoggerConfiguration()
    {
    }

    public static synchronized LoggerConfiguration configuration()
    {
        if (configuration == null)
        {
            configuration = new LoggerConfiguration();
        }
        return configuration;
    }

    /**
     * A rotating file handler writing, unless its pattern is changed, into the app's files dir.
     */
    public static FileLogHandlerConfiguration fileLogHandler(Context context)
    {
        FileLogHandlerConfiguration handler = new FileLogHandlerConfiguration();
        handler.setFullFilePathPattern(new File(context.getFilesDir(), "log.%g.log").getAbsolutePath());
        return handler;
    }

    /**
     * A logger has at most one file handler: a later one replaces (and closes) the earlier, so a
     * process that configures its logging again does not write every line twice.
     */
    public synchronized LoggerConfiguration addHandlerToLogger(String loggerName, Handler handler)
    {
        Logger logger = Logger.getLogger(loggerName);
        if (handler instanceof FileLogHandlerConfiguration)
        {
            for (Handler previous : logger.getHandlers())
            {
                if (previous instanceof FileLogHandlerConfiguration)
                {
                    logger.removeHandler(previous);
                    previous.close();
                }
            }
        }
        logger.addHandler(handler);
        if (!configuredLoggers.contains(logger))
        {
            configuredLoggers.add(logger);
        }
        return this;
    }
}
