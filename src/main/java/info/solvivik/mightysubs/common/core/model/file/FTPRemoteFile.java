/*
 * Represents a file or directory on an FTP server as a MightySubsFile, reached through one
 * FTPClient that all instances share statically. getClient connects and logs in lazily, and drops
 * and reopens the connection when a file of another server or account needs it. Stream operations
 * leave a transfer open, so they set completePendingCommand, and every later command first calls
 * completePendingCommandIfNeeded to read the final reply. Directories keep their listing for name
 * lookups. Children built from a listing carry their FTPFile, while files built from a path alone
 * count as directories.
 */
package info.solvivik.mightysubs.common.core.model.file;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class FTPRemoteFile implements MightySubsFile {

    private static final long serialVersionUID = 6357358753455763209L;

    /**
     * Connection shared by every instance: only getClient creates or replaces it and release
     * clears it; a deserialized file reconnects on first use.
     */
    private static transient FTPClient client = null;

    /**
     * Listing entry this file came from; it is null for files built from a path, which changes how
     * size, name and directory checks answer.
     */
    private transient FTPFile ftpFile;
    /**
     * This directory's listing, reused by getFileFromName when clearCache is false.
     */
    private transient List<FTPFile> cachedFiles;
    private FTPRemoteFile parent;
    /**
     * Server path; directory paths built by getFullPath end with "/".
     */
    private String path;
    /**
     * Host, optionally followed by ":port", which getClient splits off.
     */
    private String ip;
    private String username;
    private String password;

    /**
     * True while a retrieve or store stream is open and the server's final reply to it has not yet
     * been read.
     */
    private static transient boolean completePendingCommand = false;

    /** Server and account of the connected client: a file of another one connects anew. */
    private static transient List<String> clientAccount = null;

    public FTPRemoteFile(String ip, String path, String username, String password) throws MightySubsFileException {
        this(ip, path, username, password, null);
    }

    public FTPRemoteFile(String ip, String path, String username, String password, FTPRemoteFile parent) throws MightySubsFileException {
        super();

        this.ip = ip;
        this.username = username;
        this.password = password;
        this.parent = parent;
        this.path = path;
    }

    /**
     * Child built from a listing or a name lookup; it inherits the parent's server and
     * credentials.
     */
    private FTPRemoteFile(FTPRemoteFile parent, String path, FTPFile file) {
        super();

        this.ip = parent.ip;
        this.username = parent.username;
        this.password = parent.password;
        this.parent = parent;
        this.path = path;
        this.ftpFile = file;
    }

    @Override
    public InputStream obtainInputStream() throws MightySubsFileException {
        try {
            completePendingCommandIfNeeded();
            InputStream is = getClient().retrieveFileStream(path);
            logReturnCode("retrieveFileStream");
            // A null stream means the transfer did not start, so there is no final reply to wait
            // for.
            completePendingCommand = is != null;
            return is;
        }
        catch (IOException e) {
            throw new MightySubsFileException(e);
        }
    }
    
    @Override
    public OutputStream obtainOutputStream() throws MightySubsFileException {
        try {
            completePendingCommandIfNeeded();
            OutputStream os = getClient().storeFileStream(path); 
            logReturnCode("storeFileStream");
            // A 4xx or 5xx reply means the upload was refused, and the server's reply text becomes
            // the message.
            if (getClient().getReplyCode() >= 400) {
                throw new MightySubsFileException(getClient().getReplyString().trim());
            }
            completePendingCommand = true;
            return os;
        }
        catch (IOException e) {
            throw new MightySubsFileException(e);
        }
    }

    @Override
    public long getLength() throws MightySubsFileException {
        // Size is known only from a listing; files built from a path report 0.
        return (ftpFile != null ? ftpFile.getSize() : 0);
    }

    @Override
    public String getFileName() {
        // Without a listing entry, the name is the text after the last "/": "/subs/a.srt" gives
        // "a.srt", and a path ending in "/" gives "".
        return ftpFile == null ? path.substring(path.lastIndexOf("/") + 1) : (ftpFile != null ? ftpFile.getName() : null);
    }

    @Override
    public String getPath() {
        return "ftp://" + ip + path;
    }

    @Override
    public URI toURI() {
        URI uri = null;
        try {
            // Uri.encode escapes everything in the path except "/" and unreserved characters, so
            // names with spaces still form a URI; if creation fails, the result is null.
            uri = URI.create("ftp://" + ip + Uri.encode(path, "/"));
        }
        catch (Exception e) { }
        return uri;
    }
    
    private String getFullPath(FTPFile f) {
        return f.isDirectory() ? path + f.getName() + "/" : path + f.getName();
    }
    
    @Override
    public boolean deleteFile() {
        boolean deleted;
        try {
            completePendingCommandIfNeeded();
            deleted = getClient().deleteFile(path);
            logReturnCode("deleteFile");
        }
        catch (Exception e) {
        	Log.e("MightySubs", e.getMessage(), e);
            deleted = false;
        }
        return deleted;
    }
    
    @Override
    public MightySubsFile renameTo(String newName) {
        FTPRemoteFile renamedFile = null;
        // A file without a parent yields null; after a successful rename, the parent is listed
        // again to return the renamed entry.
        if (parent != null) {
            try {
                completePendingCommandIfNeeded();
                FTPRemoteFile parent = (FTPRemoteFile)getParentDirectory();
                boolean res = getClient().rename(path, parent.path + newName);
                logReturnCode("rename");
                if (res)
                    renamedFile = parent.getFileFromName(newName);
            }
            catch (Exception e) { Log.e("MightySubs", e.getMessage(), e); }
        }
        return renamedFile;
    }
    
    @Override
    public MightySubsFile getParentDirectory() throws MightySubsFileException {
    	return parent;
    }
    
    @Override
    public MightySubsFile newFileInSameDir(String fileName) throws MightySubsFileException {
        try {
            FTPRemoteFile existingFile = parent.getFileFromName(fileName);
            // Returns the sibling from the parent's fresh listing if one exists, otherwise a new
            // child with no FTPFile.
            return existingFile == null ? new FTPRemoteFile(parent, getParentPath() + fileName, null) : existingFile;
        }
        catch (IOException e) {
            throw new MightySubsFileException(e);
        }
    }

    @Override
    public MightySubsFile newFile(String fileName) throws MightySubsFileException {
        if (!isADirectory())
            throw new MightySubsFileException(getPath() + " is not a directory !");

        return new FTPRemoteFile(this, this.path + fileName, null);
    }    

    @Override
    public List<MightySubsFile> list(final MightySubsFilenameFilter filter) throws MightySubsFileException {
        try {
            completePendingCommandIfNeeded();
            // The caller's filter gets this directory and each entry's name; an exception from it
            // only drops that entry.
            FTPFile[] files = getClient().listFiles(path, new FTPFileFilter() {
                @Override
                public boolean accept(FTPFile pathname) {
                    boolean res;
					try {
						res = filter.accept(FTPRemoteFile.this, pathname.getName());
					} catch (Exception e) {
						Log.e("MightySubs", e.getMessage(), e);
						res = false;
					}
                    return res;
                }
            });
            logReturnCode("listFiles");

            List<MightySubsFile> result = new ArrayList<MightySubsFile>();
            // Children get full paths, so directory children end with "/" and can be listed in
            // turn.
            for (FTPFile f : files)
                result.add(new FTPRemoteFile(FTPRemoteFile.this, getFullPath(f), f));

            return result;
        }
        catch (IOException e) { throw new MightySubsFileException(e); }
    }

    @Override
    public boolean doExists() throws MightySubsFileException {
        boolean exists = true;
        try {
            completePendingCommandIfNeeded();
            // A directory exists if the server accepts changing into it; a file exists only if its
            // parent's fresh listing still holds its name.
            if (isADirectory()) {
                getClient().changeWorkingDirectory(path);
                logReturnCode("doExists@changeWorkingDirectory");

                if (getClient().getReplyCode() >= 400)
                    exists = false;
            }
            else
                exists = (ftpFile != null && parent != null && parent.getFileFromName(ftpFile.getName()) != null);
        }
        catch (SocketException e) {
            // On a socket error the shared client is disconnected, so the next call reconnects.
            release();
            throw new MightySubsFileException(e);
        }
        catch (FTPConnectionClosedException e) {
            // The server dropped the link, so the client is discarded and the check is run again
            // on a new connection.
            client = null;
            Log.d("MightySubs", "[FTP] Server closed connection, reconnecting...", e);
            exists = doExists();
        }
        catch (IOException e) {
            throw new MightySubsFileException(e);
        }
        return exists;
    }

    @Override
    public boolean isADirectory() throws MightySubsFileException {
        // A file with no listing entry was built from a path and is treated as a directory.
        return ftpFile != null ? ftpFile.isDirectory() : true;
    }

    @Override
    public boolean isADirectory(String name) throws MightySubsFileException {
        boolean res = false;
        try {
            if (isADirectory()) {
                // Uses the cached listing, so repeated checks in one directory cost a single LIST.
                FTPRemoteFile dir = getFileFromName(name, false);
                res = dir != null && dir.isADirectory();
            }
        }
        catch (IOException e) { throw new MightySubsFileException(e); }
        return res;
    }
    
    private FTPRemoteFile getFileFromName(String name) throws IOException, MightySubsFileException {
        return getFileFromName(name, true);
    }

    private FTPRemoteFile getFileFromName(String name, boolean clearCache) throws IOException, MightySubsFileException {
        FTPRemoteFile result = null;
        if (isADirectory()) {
            completePendingCommandIfNeeded();
            
            // An empty cached listing is fetched again on every call, since it looks the same as
            // having no cache.
            if (cachedFiles == null || clearCache)
                cachedFiles = new ArrayList<FTPFile>();

            FTPFile[] files = new FTPFile[0];
            if (!cachedFiles.isEmpty())
                files = cachedFiles.toArray(files);
            else {
                files = getClient().listFiles(path);
                cachedFiles = Arrays.asList(files);
                logReturnCode("getFileFromName@listFiles");
            }

            for (FTPFile f : files) {
                if (f.getName().equals(name)) {
                    result = new FTPRemoteFile(this, getFullPath(f), f);
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Drops the last character and then cuts after the last "/", so "/a/b/" and "/a/b.srt" both
     * give "/a/".
     */
    private String getParentPath() {
        String tmpPath = path.substring(0, path.length() - 1);        
        return tmpPath.substring(0, tmpPath.lastIndexOf("/") + 1);
    }

    private void completePendingCommandIfNeeded() throws IOException, MightySubsFileException {
        getClient(); // first, as a file of another account connects anew, with no command pending
        if (completePendingCommand) {
            getClient().completePendingCommand();
            completePendingCommand = false;
        }
    }
    
    private FTPClient getClient() throws MightySubsFileException {
        // The current server and credentials are compared with those of the connected account, and
        // a mismatch disconnects first.
        if (client != null && !Arrays.asList(ip, username, password).equals(clientAccount))
            release();
        if (client == null) {
            try {
                Log.d("MightySubs", "[FTP] Creating FTP client...");
                client = new FTPClient();
                client.setAutodetectUTF8(true);

                String[] tokens = ip != null ? ip.split(":") : null;
                int port = FTP.DEFAULT_PORT;
                // The port comes from "host:port"; with no colon or a non-numeric part, the
                // default FTP port is kept.
                try { port = Integer.parseInt(tokens[1]); } catch (Exception e) {}
                Log.d("MightySubs", "[FTP] Connecting to "+tokens[0]+":"+port);

                // Connecting waits at most 5000 ms.
                client.setConnectTimeout(5000);
                client.connect(tokens != null ? tokens[0] : null, port);
                if (!client.login(username, password)) {
                    release();
                    throw new MightySubsFileAuthException("Invalid username/password !");
                }
                // Sets ASCII transfer type, then passive mode so that the client opens the data
                // connections.
                client.setFileType(FTP.ASCII_FILE_TYPE);
                client.enterLocalPassiveMode();
                // The account is recorded only after a successful login, so a failed login leaves
                // nothing to match.
                clientAccount = Arrays.asList(ip, username, password);
            }
            catch (IOException e) {
                release();
                throw new MightySubsFileException(e);
            }
        }

        return client;
    }

    private void logReturnCode(String operation) throws MightySubsFileException {
        Log.d("MightySubs", "[FTP] operation = "+operation+" ; response = "+getClient().getReplyCode() +" : "+getClient().getReplyString().trim());
    }


    @Override
    public boolean equals(Object obj) {
        boolean sameAuth = true;
        if (obj != null) {
            if (obj instanceof FTPRemoteFile) {
                FTPRemoteFile file = (FTPRemoteFile)obj;
                // Files with the same path but different server or credentials are unequal, and a
                // null credential makes sameAuth false.
                sameAuth = ip != null && ip.equals(file.ip) && username != null && username.equals(file.username) && password != null &&  password.equals(file.password);
            }
        }
        return (obj instanceof FTPRemoteFile) && this.getPath().equals(((FTPRemoteFile)obj).getPath()) && sameAuth;
    }

    @Override
    public int hashCode() {
        // Uses the path alone, which equals also requires, so equal files hash alike.
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }

    @Override
    public void release() {
        try {
            Log.d("MightySubs", "[FTP] Disconnecting...");
            if (client != null)
                client.disconnect();
        }
        catch (IOException e) { Log.e("MightySubs", "[FTP] Unable to disconnect from the server", e); }
        finally {
            // Cleared in finally, so even a failed disconnect forces a new connection and drops
            // any pending reply.
            client = null;
            completePendingCommand = false;
        }
    }
}
