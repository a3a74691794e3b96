/*
 * Maps profile paths straight onto the local file system. Each getter wraps its path in a new
 * LocalFile without checking that it exists, and getDirectoryWithParent returns the same as
 * getDirectory.
 */
package info.solvivik.mightysubs.common.core.model.preference.profile;

import info.solvivik.mightysubs.common.core.model.file.LocalFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;

public class LocalProfile extends Profile
{
    private static final long serialVersionUID = 6442236612969480221L;

    public LocalProfile(int id, String name, String path, MediaType mediaType)
    {
        super(id, name, path, mediaType);
    }

    public MightySubsFile getRootDirectory()
    {
        return new LocalFile(path);
    }

    public MightySubsFile getDownloadDirectory()
    {
        // downloadPath is not set by the constructor, so it stays null until setDownloadPath is
        // called.
        return new LocalFile(downloadPath);
    }

    public MightySubsFile getDirectory(String path) throws MightySubsFileException
    {
        return new LocalFile(path);
    }

    @Override
    public MightySubsFile getDirectoryWithParent(String path) throws MightySubsFileException
    {
        return getDirectory(path);
    }

    @Override
    public boolean isRemote()
    {
        return false;
    }

    @Override
    public ProfileType getType()
    {
        return ProfileType.LOCAL;
    }

    public String getIconRessourceId()
    {
        return "sd";
    }
}
