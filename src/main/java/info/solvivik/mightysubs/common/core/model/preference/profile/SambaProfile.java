package info.solvivik.mightysubs.common.core.model.preference.profile;

import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;
import info.solvivik.mightysubs.common.core.model.file.SambaRemoteFile;

import java.net.MalformedURLException;

public class SambaProfile extends RemoteProfile
{
    private static final long serialVersionUID = 2213017932258871590L;

    protected String ip;
    protected String username;
    protected String password;

    public SambaProfile(int id, String name, String path, MediaType mediaType)
    {
        super(id, name, path, mediaType);
    }

    public MightySubsFile getDirectory(String path) throws MightySubsFileException
    {
        try
        {
            return (getUsername() != null && !getUsername().isEmpty()) ? new SambaRemoteFile("smb://" + getIp() + path, getUsername(), getPassword()) : new SambaRemoteFile("smb://" + getIp() + path);
        }
        catch (MalformedURLException e)
        {
            // A malformed URL is rethrown as MightySubsFileException, the only checked exception
            // this method declares.
            throw new MightySubsFileException(e);
        }
    }

    @Override
    public MightySubsFile getDirectoryWithParent(String path) throws MightySubsFileException
    {
        return getDirectory(path);
    }

    public MightySubsFile getRootDirectory() throws MightySubsFileException
    {
        return getDirectory(path);
    }

    public MightySubsFile getDownloadDirectory() throws MightySubsFileException
    {
        return getDirectory(downloadPath);
    }

    public ProfileType getType()
    {
        return ProfileType.SAMBA;
    }

    public String getIconRessourceId()
    {
        return "smb";
    }

    public String getIp()
    {
        return (ip != null) ? ip : super.ip;
    }

    public String getUsername()
    {
        return (username != null) ? username : super.username;
    }

    public String getPassword()
    {
        return (password != null) ? password : super.password;
    }
}
