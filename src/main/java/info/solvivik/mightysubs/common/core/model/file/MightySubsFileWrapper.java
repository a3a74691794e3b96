/*
 * Pairs a video file with its subtitle files and a SubtitleStatus, plus a readable size string
 * computed once in the constructor. addSubtitle, clearSubtitles and setStatus keep the status in
 * line with the list, while setSubtitleStatus and the status constructor set it freely. A rename
 * is staged with setRenamedVideoFile and applied by renameVideoFile, which swaps the staged file
 * in as the video file. Equality depends only on the video file.
 */
package info.solvivik.mightysubs.common.core.model.file;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Represent a video file with the subtitle file(s) associated.
 */
public class MightySubsFileWrapper
{
   public enum SubtitleStatus
   {
      NO_SUBTITLE,
      RETRIEVING_SUBTITLE,
      TREATING_SUBTITLE,
      HAS_SUBTITLE,
      HAS_EMBEDDED_SUBTITLE;
   }
   
   private MightySubsFile videoFile;
   
   private MightySubsFile renamedVideoFile;
   
   private List<MightySubsFile> subtitleFiles;
   
   private SubtitleStatus subtitleStatus;
   
   private boolean isADirectory;
   
   private String videoFileSize;
   
   public MightySubsFileWrapper(MightySubsFile videoFile) throws MightySubsFileException
   {
      this.videoFile = videoFile;
      this.renamedVideoFile = null;
      this.subtitleFiles = new ArrayList<MightySubsFile>();
      this.subtitleStatus = SubtitleStatus.NO_SUBTITLE;
      // The directory flag and the size are read once here, so construction can throw, and later
      // changes to the file are not reflected.
      this.isADirectory = videoFile.isADirectory();
      this.videoFileSize = readableFileSize(videoFile.getLength());
   }
   
   public MightySubsFileWrapper(MightySubsFile videoFile, List<MightySubsFile> subtitleFiles) throws MightySubsFileException
   {
      this(videoFile);
      // The given list is kept as is, not copied. Any non-null list, even an empty one, sets
      // HAS_SUBTITLE, whereas setStatus derives the status from the list's size.
      this.subtitleFiles = subtitleFiles != null ? subtitleFiles : new ArrayList<MightySubsFile>();
      this.subtitleStatus = subtitleFiles != null ? SubtitleStatus.HAS_SUBTITLE : SubtitleStatus.NO_SUBTITLE;
   }
   
   public MightySubsFileWrapper(MightySubsFile videoFile, SubtitleStatus subtitleStatus) throws MightySubsFileException
   {
      this(videoFile);
      this.subtitleStatus = subtitleStatus;
   }

   public MightySubsFile getVideoFile()
   {
      return videoFile;
   }
   
   public List<MightySubsFile> getSubtitleFiles()
   {
      return subtitleFiles;
   }
   
   public void addSubtitle(MightySubsFile subtitleFile)
   {
      this.subtitleFiles.add(subtitleFile);
      this.subtitleStatus = SubtitleStatus.HAS_SUBTITLE;
   }
   
   public void clearSubtitles()
   {
      this.subtitleFiles.clear();
      this.subtitleStatus = SubtitleStatus.NO_SUBTITLE;
   }
   
   public void setStatus()
   {
      subtitleStatus = subtitleFiles.size() > 0 ? SubtitleStatus.HAS_SUBTITLE : SubtitleStatus.NO_SUBTITLE;
   }
   
   public boolean hasSubtitle()
   {
      // True only for HAS_SUBTITLE. HAS_EMBEDDED_SUBTITLE and the two in-progress states give
      // false both here and in hasNoSubtitle.
      return this.subtitleStatus == SubtitleStatus.HAS_SUBTITLE;
   }
   
   public boolean hasNoSubtitle()
   {
      return this.subtitleStatus == SubtitleStatus.NO_SUBTITLE;
   }
   
   public SubtitleStatus getSubtitleStatus()
   {
      return subtitleStatus;
   }

   public void setSubtitleStatus(SubtitleStatus subtitleStatus)
   {
      this.subtitleStatus = subtitleStatus;
   }
   
   public boolean isADirectory()
   {
      return isADirectory;
   }
   
   public String getVideoFileSize()
   {
      return videoFileSize;
   }
   
   private String readableFileSize(long size)
   {
      String result;
      
      if(size <= 0)
      {
         result = "0 B";
      }
      else
      {
         final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
         // digitGroups is the whole number of powers of 1024 in size and serves as the unit index.
         // For 1536, log10(1536)/log10(1024) ≈ 1.06 truncates to 1, and 1536/1024 formats as "1.5
         // KB"; 1023 gives 0 and "1,023 B".
         int digitGroups = (int) (Math.log10(size)/Math.log10(1024)); 
         result = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
      }
      
      return  result;
   }
   
   public void setVideoFile(MightySubsFile videoFile)
   {
      this.videoFile = videoFile;
   }
   
   public void renameVideoFile()
   {
      // Does nothing when no rename was staged; otherwise the staged file replaces the video file
      // and the staging slot is cleared.
      if (renamedVideoFile != null)
      {
         videoFile = renamedVideoFile;
         renamedVideoFile = null;
      }
   }

   public void setRenamedVideoFile(MightySubsFile renamedVideoFile)
   {
      this.renamedVideoFile = renamedVideoFile;
   }
   
   @Override
   public boolean equals(Object o)
   {
      return o != null && o instanceof MightySubsFileWrapper
            && ((MightySubsFileWrapper) o).getVideoFile().equals(getVideoFile());
   }
}
