/*
 * Adds a server address and a login to a Profile, and isRemote marks the profile as remote. The
 * constructor sets only what Profile takes, so ip, username and password start null. They are
 * filled through the setters, and subclasses can also reach them directly as protected fields.
 */
package info.solvivik.mightysubs.common.core.model.preference.profile;

/**
 * Base of the profiles reached over the network: the server's address and the credentials.
 */
public abstract class RemoteProfile extends Profile
{
    private static final long serialVersionUID = -4424563212931245765L;

    protected String ip;
    protected String username;
    protected String password;

    protected RemoteProfile(int id, String name, String path, MediaType mediaType)
    {
        super(id, name, path, mediaType);
    }

    @Override
    public boolean isRemote()
    {
        return true;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
