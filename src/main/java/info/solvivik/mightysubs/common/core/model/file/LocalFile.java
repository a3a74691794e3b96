/*
 * Adapts java.io.File to MightySubsFile: path, URI, existence and listing come straight from File,
 * and streams are plain file streams whose IOExceptions are wrapped in MightySubsFileException.
 * Parent, sibling, child, renamed and listed files are new LocalFile objects built from this one's
 * path.
 */
package info.solvivik.mightysubs.common.core.model.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalFile extends File implements MightySubsFile
{
   private static final long serialVersionUID = -7819788183069011190L;

   public LocalFile(String path)
   {
      super(path);
   }
   
   public LocalFile(File parent, String fileName)
   {
      super(parent, fileName);
   }

   @Override
   public InputStream obtainInputStream() throws MightySubsFileException
   {
      try
      {
         return new FileInputStream(this);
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
         // Opens in overwrite mode, truncating an existing file and creating a missing one.
         return new FileOutputStream(this);
      }
      catch (IOException e)
      {
         throw new MightySubsFileException(e);
      }
   }

   @Override
   public long getLength() throws MightySubsFileException
   {
      return length();
   }

   @Override
   public String getFileName()
   {
      return getName();
   }

   @Override
   public boolean deleteFile()
   {
      return delete();
   }

   @Override
   public MightySubsFile renameTo(String newName)
   {
      // Because LocalFile is itself a File, renameTo(newFile) resolves to File.renameTo(File), not
      // to this method. A failed rename returns null. For example, "/sdcard/x/a.mkv" renamed to
      // "b.mkv" targets "/sdcard/x/b.mkv".
      LocalFile newFile = new LocalFile(getParent() + "/" + newName);
      if (!renameTo(newFile))
      {
         newFile = null;
      }
      
      return newFile;
   }

   @Override
   public MightySubsFile getParentDirectory()
   {
      return new LocalFile(getParent());
   }

   @Override
   public MightySubsFile newFileInSameDir(String fileName)
   {
      return new LocalFile(getParentFile(), fileName);
   }

   @Override
   public MightySubsFile newFile(String fileName) throws MightySubsFileException
   {
      if (!isADirectory())
         throw new MightySubsFileException(getPath() + " is not a directory !");
      
      return new LocalFile(this, fileName);
   }

   @Override
   public List<MightySubsFile> list(final MightySubsFilenameFilter filter)
   {
      // File.list returns null when this is not a directory or cannot be read, and that becomes an
      // empty list below. The filter gets a new LocalFile for the directory with each name.
      String[] files = list(new FilenameFilter()
      {
         @Override
         public boolean accept(File dir, String filename)
         {
            return filter.accept(new LocalFile(dir.getAbsolutePath()), filename);
         }
      });
      
      List<MightySubsFile> result = new ArrayList<MightySubsFile>();
      
      if (files != null)
      {
         for (String f : files)
            result.add(new LocalFile(this, f));
      }
      
      return result;
   }

   @Override
   public boolean doExists() throws MightySubsFileException
   {
      // True only for an existing directory; an existing regular file gives false.
      return exists() && isDirectory();
   }

   @Override
   public boolean isADirectory()
   {
      return isDirectory();
   }

   @Override
   public boolean isADirectory(String name)
   {
      // The child is looked up under this path only when this is itself a directory.
      return isDirectory() && new LocalFile(this, name).isDirectory();
   }

   @Override
   public void release()
   {
   }
}
