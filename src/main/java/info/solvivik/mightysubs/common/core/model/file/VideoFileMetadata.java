/*
 * Holds what was parsed from a video file name (show name, episode id, HD flag, release group and
 * quality) together with the file itself. VideoQuality gives each quality one or more lowercase
 * labels, and extractQuality picks the first quality with a label found in a name.
 */
package info.solvivik.mightysubs.common.core.model.file;

import info.solvivik.mightysubs.common.core.model.show.EpisodeId;

/**
 * Represent the metadata of a video file.
 */
public class VideoFileMetadata
{
   public enum VideoQuality
   {
      DSR("dsr"),
      HDTV("hdtv"),
      PDTV("pdtv"),
      WEBRIP("webrip"),
      WEBDL("web-dl", "webdl", "web.dl"),
      DVRIP("dvdrip"),
      BDRIP("bdrip", "bluray");
      
      private String[] quality;
      
      VideoQuality(String... quality)
      {
         this.quality = quality;
      }
      
      public String[] getQuality()
      {
         return quality;
      }
      
      public static VideoQuality extractQuality(String data)
      {
         // Qualities are tried in declaration order, and the first label contained in the
         // lowercased text wins. "Show.720p.WEB-DL" contains "web-dl" and gives WEBDL; a name
         // holding both "hdtv" and "webrip" gives HDTV. Null or unmatched text gives null.
         for (VideoQuality quality : VideoQuality.values())
         {
            for (String label : quality.getQuality())
            {
               if (data != null && data.toLowerCase().contains(label))
                  return quality;
            }
         }
         
         return null;
      }
   }
   
   private MightySubsFile videoFile;
   private String showName;
   private EpisodeId epId;
   private boolean isHD;
   private String group;
   private VideoQuality quality;
   
   public VideoFileMetadata(MightySubsFile videoFile, String showName, EpisodeId epId, boolean isHD, String group,
         VideoQuality quality)
   {
      this.videoFile = videoFile;
      this.showName = showName;
      this.epId = epId;
      this.isHD = isHD;
      this.group = group;
      this.quality = quality;
   }
   
   public VideoFileMetadata(MightySubsFile videoFile)
   {
      this(videoFile, null, null, false, null, null);
   }

   public String getShowName()
   {
      return showName;
   }
   
   public String getPrettyName()
   {
      // Needs a non-null showName. Splitting on single whitespace characters leaves empty words
      // between repeated spaces, and those are skipped. Every other word gets its first letter
      // upper-cased, so "the  big show" gives "The Big Show".
      StringBuilder result = new StringBuilder(showName.length());
      
      String[] words = showName.split("\\s");
      
      for (int i = 0; i < words.length; i++)
      {
         if (!words[i].isEmpty() && !words[i].matches("\\s*"))
         {
            if (result.length() > 0)
               result.append(" ");
            result.append(Character.toUpperCase(words[i].charAt(0)))
               .append(words[i].substring(1));
         }
      }
      
      return result.toString();
   }

   public EpisodeId getEpId()
   {
      return epId;
   }

   public boolean isHD()
   {
      return isHD;
   }
   
   @Override
   public String toString()
   {
      // Null fields print as "null"; a file built with the one-argument constructor gives
      // "null.null.SD.null.null".
      return showName + "." + epId + "." + (isHD ? "HD" : "SD") + "." + quality + "." + group;
   }

   public MightySubsFile getVideoFile()
   {
      return videoFile;
   }

   public String getFileName()
   {
      return videoFile.getFileName();
   }

   public String getGroup()
   {
      return group;
   }

   public VideoQuality getQuality()
   {
      return quality;
   }

   public void setQuality(VideoQuality quality)
   {
      this.quality = quality;
   }
}
