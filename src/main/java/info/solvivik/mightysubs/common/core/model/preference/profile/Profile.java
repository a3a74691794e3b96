/*
 * Abstract serializable base for storage profiles. It holds the shared settings: id, name, root
 * and download paths, media type, schedule, blacklist and Wi-Fi flag. It also declares the
 * abstract getters through which each subclass turns stored path strings into MightySubsFile
 * handles.
 */
package info.solvivik.mightysubs.common.core.model.preference.profile;

import android.content.Context;

import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;
import info.solvivik.mightysubs.common.preference.TimePreference;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public abstract class Profile implements Serializable
{
    private static final long serialVersionUID = 3987138626924779417L;

    protected int id;
    protected String name;
    protected String path;
    /**
     * Not set by the constructor; it is null until setDownloadPath is called, and the subclasses'
     * getDownloadDirectory reads it directly.
     */
    protected String downloadPath;
    protected MediaType mediaType;
    protected String scheduledTime;
    protected String blacklistedPatterns;
    /**
     * A Boolean rather than a boolean so it can also hold null, which is what the constructor
     * sets.
     */
    protected Boolean wifiOnly;

    protected Profile(int id, String name, String path, MediaType mediaType)
    {
        this.id = id;
        this.name = name;
        this.path = path;
        this.mediaType = mediaType;
        this.wifiOnly = null;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getDownloadPath()
    {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath)
    {
        this.downloadPath = downloadPath;
    }

    public abstract MightySubsFile getRootDirectory() throws MightySubsFileException;

    public abstract MightySubsFile getDownloadDirectory() throws MightySubsFileException;

    public abstract MightySubsFile getDirectory(String path) throws MightySubsFileException;

    public abstract MightySubsFile getDirectoryWithParent(String path) throws MightySubsFileException;

    public abstract ProfileType getType();

    public abstract boolean isRemote();

    @Override
    public String toString()
    {
        // Goes through getMediaType rather than the field, so a profile with no media type is
        // labelled with TVSHOW's label instead of failing.
        return "[" + getMediaType().getLabel() + "] " + name;
    }

    public abstract String getIconRessourceId();

    public MediaType getMediaType()
    {
        // A null field falls back to TVSHOW, so this getter never returns null.
        if (this.mediaType != null)
        {
            return this.mediaType;
        }

        return MediaType.TVSHOW;
    }

    public void setMediaType(MediaType mediaType)
    {
        this.mediaType = mediaType;
    }

    public String getScheduledTime()
    {
        return scheduledTime;
    }

    public String getFormattedScheduledTime(Context context)
    {
        // Formatting is left to TimePreference, which gets the raw stored string; that string may
        // be null.
        return TimePreference.getFormattedTime(context, scheduledTime);
    }

    public void setScheduledTime(String scheduledTime)
    {
        this.scheduledTime = scheduledTime;
    }

    public String getBlacklistedPatterns()
    {
        return blacklistedPatterns;
    }

    public List<String> getBlacklistedPatternsAsList()
    {
        // Splits on ';' into a fixed-size list, and a null or empty string gives null rather than
        // an empty list. E.g. "a;b;" gives [a, b] because split drops trailing empty strings,
        // while "a;;b" keeps an empty middle entry.
        return (blacklistedPatterns != null && !blacklistedPatterns.isEmpty()) ? Arrays.asList(blacklistedPatterns.split(";")) : null;
    }

    public void setBlacklistedPatterns(String blacklistedPatterns)
    {
        this.blacklistedPatterns = blacklistedPatterns;
    }

    public Boolean getWifiOnly()
    {
        return wifiOnly;
    }

    public void setWifiOnly(Boolean wifiOnly)
    {
        this.wifiOnly = wifiOnly;
    }
}
