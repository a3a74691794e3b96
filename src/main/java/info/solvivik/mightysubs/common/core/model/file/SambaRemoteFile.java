/*
 * Makes a jcifs SmbFile usable as a MightySubsFile and keeps the NTLM credentials it was built
 * with. Every file it derives (parent, sibling, child, renamed or listed entry) connects with
 * those same credentials. SmbAuthException is mapped to MightySubsFileAuthException and other
 * SmbExceptions to MightySubsFileException. deleteFile and renameTo instead log failures and
 * return false or null. Child files are built with a trailing slash, which getFileName strips
 * again. Equality needs both the same path and the same credentials.
 */
package info.solvivik.mightysubs.common.core.model.file;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class SambaRemoteFile extends SmbFile implements MightySubsFile
{
   private static final long serialVersionUID = 1312296911697537286L;

   /**
    * Null for anonymous access. It is passed to every derived file and compared by equals.
    */
   private NtlmPasswordAuthentication authentification = null;
   
   public SambaRemoteFile(String url) throws MalformedURLException
   {
      super(url);
      
      this.authentification = null;
   }
   
   public SambaRemoteFile(String url, String username, String password) throws MalformedURLException
   {
      // With a null domain only the username and password are set. The stored copy carries the
      // same values, which is all that equals compares.
      super(url, new NtlmPasswordAuthentication(null, username, password));
      
      this.authentification = new NtlmPasswordAuthentication(null, username, password);
   }
   
   private SambaRemoteFile(String url, NtlmPasswordAuthentication auth) throws MalformedURLException
   {
      super(url, auth);
      
      this.authentification = auth;
   }
   
   private SambaRemoteFile(SmbFile context, String name, NtlmPasswordAuthentication auth) throws MalformedURLException
   {
      super(context.getPath(), name + "/", auth);
      
      this.authentification = auth;
   }

   @Override
   public InputStream obtainInputStream() throws MightySubsFileException
   {
      try
      {
         return getInputStream();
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
         return getOutputStream();
      }
      catch (IOException e)
      {
         throw new MightySubsFileException(e);
      }
   }
   
   @Override
   public long getLength() throws MightySubsFileException
   {
      try
      {
         return length();
      }
      catch (SmbAuthException e)
      {
         // SmbAuthException is caught before SmbException because it is a subclass, which lets
         // callers tell credential failures apart.
         throw new MightySubsFileAuthException(e);
      }
      catch (SmbException e)
      {
         throw new MightySubsFileException(e);
      }
   }

   @Override
   public String getFileName()
   {
      // Drops one trailing slash, which jcifs keeps on directory names: "Show/" gives "Show",
      // while "a.mkv" stays as is.
      int lastCharIdx = getName().length() - 1;
      return getName().substring(lastCharIdx).equals("/") ? getName().substring(0, lastCharIdx) : getName();
   }
   
   @Override
   public URI toURI()
   {
      return URI.create(Uri.encode(getPath(), ":/"));
   }
   
   @Override
   public boolean deleteFile()
   {
      boolean deleted;
      
      try
      {
         delete();
         deleted = true;
      }
      catch (SmbException e)
      {
         Log.e("MightySubs", e.getMessage(), e);
         deleted = false;
      }
      
      return deleted;
   }
   
   @Override
   public MightySubsFile renameTo(String newName)
   {
      SambaRemoteFile file;
      
      try
      {
         // getParent() ends with a slash, so the target is a sibling URL with a trailing slash. A
         // malformed URL or a failed rename is logged and yields null.
         file = new SambaRemoteFile(getParent() + newName + "/", authentification);
         renameTo(file);
      }
      catch (Exception e)
      {
         Log.e("MightySubs", e.getMessage(), e);
         file = null;
      }
      
      return file;
   }
   
   @Override
   public MightySubsFile getParentDirectory() throws MightySubsFileException
   {
      try
      {
         // The parent keeps the same credentials.
         return new SambaRemoteFile(getParent(), authentification);
      }
      catch (MalformedURLException e)
      {
         throw new MightySubsFileException(e);
      }
   }

   @Override
   public MightySubsFile newFileInSameDir(String fileName) throws MightySubsFileException
   {
      try
      {
         return new SambaRemoteFile(getParent() + fileName, authentification);
      }
      catch (MalformedURLException e)
      {
         throw new MightySubsFileException(e);
      }
   }

   @Override
   public MightySubsFile newFile(String fileName) throws MightySubsFileException
   {
      if (!isADirectory())
         throw new MightySubsFileException(getPath() + " is not a directory !");
      
      try
      {
         return new SambaRemoteFile(this, fileName, authentification);
      }
      catch (MalformedURLException e)
      {
         throw new MightySubsFileException(e);
      }
   }
   
   @Override
   public List<MightySubsFile> list(final MightySubsFilenameFilter filter) throws MightySubsFileException
   {
      try
      {
         String[] files = list(new SmbFilenameFilter()
         {
            @Override
            public boolean accept(SmbFile dir, String filename) throws SmbException
            {
               boolean accept;
               
               try
               {
                  // A filter that throws rejects only that one name, so a single failing entry
                  // does not end the listing.
                  accept = filter.accept(new SambaRemoteFile(dir.getPath(), authentification), filename);
               }
               catch (Exception e)
               {
                  Log.e("MightySubs", e.getMessage(), e);
                  accept = false;
               }
               
               return accept;
            }
         });
         
         List<MightySubsFile> result = new ArrayList<MightySubsFile>();
         // Kept names become children through the private constructor, each with a trailing slash
         // and the same credentials.
         for (String f : files)
            result.add(new SambaRemoteFile(this, f, authentification));
         
         return result;
      }
      catch (SmbAuthException e)
      {
         // A jcifs authentication failure during listing maps to the auth exception. Any other
         // failure, including a malformed child URL, maps to the general one.
         throw new MightySubsFileAuthException(e);
      }
      catch (Exception e)
      {
         throw new MightySubsFileException(e);
      }
   }
   
   @Override
   public boolean doExists() throws MightySubsFileException
   {
      try
      {
         return exists();
      }
      catch (SmbAuthException e)
      {
         throw new MightySubsFileAuthException(e);
      }
      catch (SmbException e)
      {
         throw new MightySubsFileException(e);
      }
   }
   
   @Override
   public boolean isADirectory() throws MightySubsFileException
   {
      try
      {
         return isDirectory();
      }
      catch (SmbAuthException e)
      {
         throw new MightySubsFileAuthException(e);
      }
      catch (SmbException e)
      {
         throw new MightySubsFileException(e);
      }
   }
   
   @Override
   public boolean isADirectory(String name) throws MightySubsFileException
   {
      try
      {
         // The child is checked only when this is a directory. The IOException branch covers a
         // MalformedURLException from building the child.
         return isDirectory() && new SambaRemoteFile(this, name, authentification).isDirectory();
      }
      catch (SmbAuthException e)
      {
         throw new MightySubsFileAuthException(e);
      }
      catch (SmbException e)
      {
         throw new MightySubsFileException(e);
      }
      catch (IOException e)
      {
         throw new MightySubsFileException(e);
      }
   }
   
   @Override
   public void release()
   {      
   }
   
   @Override
   public boolean equals(Object obj)
   {
      boolean result = false;
      
      if (obj != null)
      {
         boolean sameAuth = false;
         
         if (obj instanceof SambaRemoteFile)
         {
            SambaRemoteFile other = (SambaRemoteFile) obj;
            
            // Credentials match when both sides have none, or both have the same username and
            // password.
            sameAuth =
                  (authentification == null && other.authentification == null)
               || (authentification != null
               && other.authentification != null
               && authentification.getUsername().equals(other.authentification.getUsername())
               && authentification.getPassword().equals(other.authentification.getPassword()));
         }
         
         result =
               obj instanceof SambaRemoteFile &&
               getPath().equals(((SambaRemoteFile) obj).getPath())
               && sameAuth;
      }
      
      return result;
   }

   @Override
   public int hashCode()
   {
      // Uses the path only, which equal files always share, so it agrees with equals.
      return getPath().hashCode();
   }
}
