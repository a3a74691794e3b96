/*
 * Builds FTP directory handles from the host, path and credentials inherited from the remote base
 * class. Each getter returns a new FTPRemoteFile. getDirectoryWithParent instead walks down from
 * the root, so each directory it returns is linked to its parent.
 */
package info.solvivik.mightysubs.common.core.model.preference.profile;

import info.solvivik.mightysubs.common.core.model.file.FTPRemoteFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;

public class FTPProfile extends RemoteProfile
{
    private static final long serialVersionUID = 2213017932258871590L;

    public FTPProfile(int id, String name, String path, MediaType mediaType)
    {
        super(id, name, path, mediaType);
    }

    public MightySubsFile getRootDirectory() throws MightySubsFileException
    {
        return new FTPRemoteFile(ip, path, username, password);
    }

    public MightySubsFile getDownloadDirectory() throws MightySubsFileException
    {
        return new FTPRemoteFile(ip, downloadPath, username, password);
    }

    public MightySubsFile getDirectory(String path) throws MightySubsFileException
    {
        return new FTPRemoteFile(ip, path, username, password);
    }

    @Override
    public MightySubsFile getDirectoryWithParent(String path) throws MightySubsFileException
    {
        MightySubsFile currentDir = getRootDirectory();
        // Only the length of the root's URI path is used to skip a prefix of the given path; the
        // prefix is not compared, so the path must start with it. E.g. root /media/ and path
        // /media/tv/show give segments tv and show, and so files /media/tv/ then /media/tv/show/,
        // each linked to the one before.
        String currentPath = currentDir.toURI().getPath();
        for (String dir : path.substring(currentPath.length()).split("/"))
        {
            if (!dir.trim().isEmpty())
            {
                currentDir = new FTPRemoteFile(ip, currentPath += (dir + "/"), username, password, (FTPRemoteFile)currentDir);
            }
        }

        return currentDir;
    }

    @Override
    public ProfileType getType()
    {
        return ProfileType.FTP;
    }

    public String getIconRessourceId()
    {
        return "ftp";
    }
}
