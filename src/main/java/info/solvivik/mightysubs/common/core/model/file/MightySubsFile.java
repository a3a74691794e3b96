package info.solvivik.mightysubs.common.core.model.file;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.List;

/**
 * Common contract for local, document-tree and SMB files. It is Serializable, so implementations
 * keep non-serializable state in transient fields.
 */
public interface MightySubsFile extends Serializable
{
   /**
    * Return the absolute path of the file including its filename.
    * 
    * @return
    */
   String getPath();
   
   /**
    * Return a URI to the file.
    * 
    * @return
    */
   URI toURI();
   
   /**
    * Return the file content stream
    * 
    * @return
    */
   InputStream obtainInputStream() throws MightySubsFileException;
   
   /**
    * Return the file content stream
    * 
    * @return
    */
   OutputStream obtainOutputStream() throws MightySubsFileException;

   /**
    * Return the file size in bytes
    * 
    * @return
    */
   long getLength() throws MightySubsFileException;

   /**
    * Return the file name
    * 
    * @return
    */
   String getFileName();
   
   /**
    * Delete the file.
    * 
    * @return
    */
   boolean deleteFile();

   /**
    * Rename the file to the given name
    * 
    * @param newName
    * @return
    */
   MightySubsFile renameTo(String newName);

   /**
    * Return the directory containing the current file
    * 
    * @return
    * @throws MightySubsFileException
    */
   MightySubsFile getParentDirectory() throws MightySubsFileException;

   /**
    * Return a new file with the given name in the same directory
    * 
    * @param fileName
    * @return
    */
   MightySubsFile newFileInSameDir(String fileName) throws MightySubsFileException;
   
   /**
    * Returns a child of this directory and throws when this is not a directory. The document-tree
    * implementation creates the child if it is missing, while the others only reference it.
    */
   MightySubsFile newFile(String fileName) throws MightySubsFileException;

   /**
    * List the file in the current file which is interpreted as a directory
    * 
    * @param filter
    * @return
    */
   List<MightySubsFile> list(MightySubsFilenameFilter filter) throws MightySubsFileException;

   /**
    * True when the target exists. The internal storage's file also asks for a directory.
    */
   boolean doExists() throws MightySubsFileException;
   
   boolean isADirectory() throws MightySubsFileException;
   
   /**
    * True only when this is a directory and its child named fileName is one too.
    */
   boolean isADirectory(String fileName) throws MightySubsFileException;
   
   /**
    * Every implementation here does nothing.
    */
   void release();
}
