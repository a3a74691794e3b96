/*
 * Resolves directories on removable storage with DocumentFile. The tree URI stored in sdcardUri is
 * opened, and each path segment is then looked up by name from that root. setContext and
 * setSdcardUri must both be called before any directory getter. Because context is transient, it
 * is null again after deserialization and has to be set anew. The root, download and parent-aware
 * getters all go through getDirectory.
 */
package info.solvivik.mightysubs.common.core.model.preference.profile;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import info.solvivik.mightysubs.common.core.model.file.LocalExternalFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileNotFoundException;

public class LocalExternalProfile extends Profile
{
    private static final long serialVersionUID = 6442236612969480221L;

    private transient Context context;
    private String sdcardUri;

    public LocalExternalProfile(int id, String name, String path, MediaType mediaType)
    {
        super(id, name, path, mediaType);
    }

    public MightySubsFile getRootDirectory() throws MightySubsFileException
    {
        return getDirectory(path);
    }

    public MightySubsFile getDownloadDirectory() throws MightySubsFileException
    {
        return getDirectory(downloadPath);
    }

    public MightySubsFile getDirectory(String path) throws MightySubsFileException
    {
        // When the path holds no segments beyond the root, the loop does nothing and the tree root
        // itself is wrapped and returned.
        DocumentFile rootDoc = DocumentFile.fromTreeUri(context, Uri.parse(sdcardUri));
        DocumentFile currentDoc = rootDoc;
        // Drops the root path, e.g. root /r and path /r/a/b leave a and b, and path /r leaves
        // none. Empty segments from leading, doubled or trailing slashes are skipped.
        for (String dir : path.substring(LocalExternalFile.getRootPath().length()).split("/"))
        {
            if (!dir.trim().isEmpty())
            {
                // Children are matched by name one level at a time. A segment missing at any depth
                // ends the walk with MightySubsFileNotFoundException, which carries the full
                // requested path rather than the missing segment.
                currentDoc = currentDoc.findFile(dir.trim());
                if (currentDoc == null)
                {
                    throw new MightySubsFileNotFoundException(path);
                }
            }
        }

        return new LocalExternalFile(currentDoc);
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
        return ProfileType.LOCAL_EXTERNAL;
    }

    public String getIconRessourceId()
    {
        return "sd";
    }

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public String getSdcardUri()
    {
        return sdcardUri;
    }

    public void setSdcardUri(String sdcardUri)
    {
        this.sdcardUri = sdcardUri;
    }
}
