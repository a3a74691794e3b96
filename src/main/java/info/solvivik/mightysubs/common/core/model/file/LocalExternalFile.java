/*
 * Wraps a storage-access-framework DocumentFile as a MightySubsFile. File operations become
 * DocumentFile calls, and streams are opened through the ContentResolver of a shared static
 * application context. setContext must run before any stream is opened or any path is computed,
 * because getRootPath reads the SD-card URI from that context's preferences. getRootPath matches
 * that URI's volume id against the app's external files directories and caches the resulting mount
 * path in a static field. getPath then puts that mount path in front of the document's relative
 * path. Children, siblings and renamed files are all obtained through the find-or-create
 * constructor.
 */
package info.solvivik.mightysubs.common.core.model.file;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import info.solvivik.mightysubs.common.MightySubsApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LocalExternalFile implements MightySubsFile
{
   private static final long serialVersionUID = -7819788183069011190L;
   
   /**
    * Cached mount path, shared by all instances. It stays null until a matching volume is found,
    * so the lookup is retried on every call until one matches.
    */
   private static transient String rootPath = null;
   private static transient MightySubsApplication context = null;
   
   /**
    * Only the first non-null context is kept; later calls change nothing.
    */
   public static void setContext(MightySubsApplication context)
   {
      if (LocalExternalFile.context == null)
      {
         LocalExternalFile.context = context;
      }
   }
   
   public static String getRootPath()
   {
      if (rootPath == null)
      {
         List<String> pathSegments = Uri.parse(context.getPreferencesHelper().getSdcardUri()).getPathSegments();
         // tokens[0] is the text before the first colon of the URI's last path segment, e.g.
         // "ABCD-1234" from "ABCD-1234:Movies". The first storage path that contains it becomes
         // the root.
         String[] tokens = pathSegments.get(pathSegments.size() - 1).split(":");
         for (File f : ContextCompat.getExternalFilesDirs(context, null))
         {
            // Keeps the prefix before "/Android/". For example,
            // "/storage/ABCD-1234/Android/data/x/files" gives "/storage/ABCD-1234".
            // A volume that is not available gives a null entry, skipped as a path without
            // "/Android/" is.
            if (f == null || !f.getAbsolutePath().contains("/Android/"))
               continue;
            String path = f.getAbsolutePath().substring(0, f.getAbsolutePath().indexOf("/Android/"));
            if (path.contains(tokens[0]))
            {
               rootPath = path;
               break;
            }
         }
      }
      
      return rootPath;
   }
   
   private transient DocumentFile documentFile;
   
   /**
    * Find-or-create: an existing child with that name is reused, otherwise a new "text/plain" file
    * is created, so just building this object can create a file.
    */
   public LocalExternalFile(DocumentFile parentFile, String fileName)
   {
      documentFile = parentFile.findFile(fileName);
      if (documentFile == null)
         documentFile = parentFile.createFile("text/plain", fileName);
   }
   
   public LocalExternalFile(DocumentFile documentFile)
   {
      this.documentFile = documentFile;
   }
   
   @Override
   public String getPath()
   {
      // The path segment at index 3 is split on colons, and the part after the first colon is used
      // as the path under the volume. "ABCD-1234:Movies/a.srt" gives getRootPath() +
      // "/Movies/a.srt", while "ABCD-1234:" splits to a single token and gives getRootPath() +
      // "/".
      String[] tokens = documentFile.getUri().getPathSegments().get(3).split(":"); 
      return getRootPath() + (tokens.length > 1 ? "/" + tokens[1] : "/");
   }

   @Override
   public URI toURI()
   {
      return URI.create(documentFile.getUri().toString());
   }

   @Override
   public InputStream obtainInputStream() throws MightySubsFileException
   {
      try
      {
         // ContentResolver failures such as FileNotFoundException are IOExceptions, so they come
         // back wrapped in MightySubsFileException.
         return context.getContentResolver().openInputStream(documentFile.getUri());
      }
      catch (IOException e)
      {
         throw new MightySubsFileException(e);
      }
   }

   @Override
   public OutputStream obtainOutputStream() throws MightySubsFileException
   {
      try
      {
         return context.getContentResolver().openOutputStream(documentFile.getUri());
      }
      catch (IOException e)
      {
         throw new MightySubsFileException(e);
      }
   }

   @Override
   public long getLength() throws MightySubsFileException
   {
      return documentFile.length();
   }

   @Override
   public String getFileName()
   {
      return documentFile.getName();
   }

   @Override
   public boolean deleteFile()
   {
      return documentFile.delete();
   }

   @Override
   public MightySubsFile renameTo(String newName)
   {
      // After a successful rename the file is looked up by its new name in the parent, so the find
      // step reuses it instead of creating one. A failed rename returns null.
      return documentFile.renameTo(newName) ? new LocalExternalFile(documentFile.getParentFile(), newName) : null;
   }

   @Override
   public MightySubsFile getParentDirectory()
   {
      return new LocalExternalFile(documentFile.getParentFile());
   }

   @Override
   public MightySubsFile newFileInSameDir(String fileName)
   {
      return new LocalExternalFile(documentFile.getParentFile(), fileName);
   }

   @Override
   public MightySubsFile newFile(String fileName) throws MightySubsFileException
   {
      if (!isADirectory())
         throw new MightySubsFileException(getPath() + " is not a directory !");
      
      return new LocalExternalFile(documentFile, fileName);
   }

   @Override
   public List<MightySubsFile> list(MightySubsFilenameFilter filter)
   {
      List<MightySubsFile> result = new ArrayList<MightySubsFile>();
      
      for (DocumentFile d : documentFile.listFiles())
      {
         // The filter gets a fresh wrapper of this directory for each entry. Kept entries are
         // rebuilt by name through the find-or-create constructor, which finds the listed child.
         if (filter.accept(new LocalExternalFile(documentFile), d.getName()))
            result.add(new LocalExternalFile(documentFile, d.getName()));
      }
      
      return result;
   }

   @Override
   public boolean doExists() throws MightySubsFileException
   {
      // True for an existing directory or regular file.
      return documentFile.exists();
   }

   @Override
   public boolean isADirectory()
   {
      return documentFile.isDirectory();
   }

   @Override
   public boolean isADirectory(String name)
   {
      // Looked up without the find-or-create constructor, so a missing name is not created.
      DocumentFile child = documentFile.isDirectory() ? documentFile.findFile(name) : null;
      return child != null && child.isDirectory();
   }
   
   @Override
   public void release()
   {      
   }
   
   @Override
   public boolean equals(Object obj)
   {
      boolean result = false;
      
      if (obj != null && obj instanceof LocalExternalFile)
      {
         LocalExternalFile other = (LocalExternalFile) obj;
         // Equality and the hash both come from the document Uri alone, so two wrappers of the
         // same document act as the same map key.
         result = documentFile.getUri().equals(other.documentFile.getUri());
      }
      
      return result;
   }

   @Override
   public int hashCode()
   {
      return documentFile.getUri().hashCode();
   }
}
