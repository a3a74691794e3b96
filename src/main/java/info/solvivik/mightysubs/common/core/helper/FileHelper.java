package info.solvivik.mightysubs.common.core.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.UrlInfo;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileNotFoundException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFilenameFilter;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.show.EpisodeId;
import info.solvivik.mightysubs.common.core.model.show.Language;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Useful functions for working with local video and subtitle files
 */
public class FileHelper
{
  /** Useful constants for dealing with file extensions */
  public static enum ExtType { SUBTITLE, VIDEO, COMPRESSION }
  /**
   * Each constant pairs a lowercase extension, written without the dot, with its type; lookups by
   * text ignore case.
   */
  public static enum Extension
  {
    AVI("avi", ExtType.VIDEO), MKV("mkv", ExtType.VIDEO), MP4("mp4", ExtType.VIDEO),
    WMV("wmv", ExtType.VIDEO), MOV("mov", ExtType.VIDEO),
    MPEG("mpeg", ExtType.VIDEO), MPG("mpg", ExtType.VIDEO), FLV("flv", ExtType.VIDEO),
    _3GP("3gp", ExtType.VIDEO), M4V("m4v", ExtType.VIDEO), ASF("asx", ExtType.VIDEO),
    ASX("asf", ExtType.VIDEO), OGG("ogg", ExtType.VIDEO), OGM("ogm", ExtType.VIDEO),
    TXT("txt", ExtType.SUBTITLE), SRT("srt", ExtType.SUBTITLE), ASS("ass", ExtType.SUBTITLE),
    SUB("sub", ExtType.SUBTITLE), SSA("ssa", ExtType.SUBTITLE), USF("usf", ExtType.SUBTITLE),
    SMI("smi", ExtType.SUBTITLE), PSB("psb", ExtType.SUBTITLE), MPL("mpl", ExtType.SUBTITLE),
    GZIP("gz", ExtType.COMPRESSION), ZIP("zip", ExtType.COMPRESSION);

    /** The extension (Ex: "avi" etc.. no "."). */
    private String ext;
    private ExtType type;
    private Extension(String ext, ExtType type) { this.ext=ext; this.type=type; }
    public String getExt() { return ext; }
    public ExtType getType() { return type; }

    /**
     * Case-insensitive lookup over all constants; null or unrecognised input returns null, so
     * callers must check for null before reading the type.
     */
    public static Extension fromString(String ext)
    {
      for (Extension e:Extension.values())
        if (ext != null && ext.equalsIgnoreCase(e.getExt()))
          return e;
      return null;
    }

    /**
     * Returns a new list in declaration order, empty when no constant has the given type.
     */
    public static List<Extension> getByType(ExtType type)
    {
      List<Extension> result=new ArrayList<Extension>();

      for (Extension e:Extension.values())
        if (e.getType() == type)
          result.add(e);

      return result;
    }
  }

  /**
   * The application context, given when creating the class.
   */
  private MightySubsApplication context = null;

  /**
   *
   * Class's constructor.
   * @param context The current context
   */
  public FileHelper(MightySubsApplication context) {
    this.context = context;
  }

  /**
   * List all the files & directories present in a directory, only the video files, the subtitle files
   * & the directories are returned, directories first
   * @param root the root dir
   * @return List<MightySubsFile> A MightySubsFile List of files & directories
   */
  public List<MightySubsFile> getAllFiles (MightySubsFile root) throws MightySubsFileException
  {
    // Keeps subdirectories other than "..", plus files whose names are video or subtitle files. A
    // failed directory check is logged and the entry is dropped rather than aborting the listing.
    MightySubsFilenameFilter filter = new MightySubsFilenameFilter() {
      @Override
      public boolean accept(MightySubsFile dir, String name) {
        try {
          return ((dir.isADirectory(name) && !name.equals("..")) || isAVideoFile(name) || isASubtitleFile(name));
        } catch (MightySubsFileException e) { Log.e("MightySubs", e.getMessage(), e); }
        return false;
      }
    };

    // Fails with the path so callers can tell a missing root from an empty one.
    if (!root.doExists())
      throw new MightySubsFileNotFoundException(root.getPath());

    List<MightySubsFile> files = root.list(filter);

    // Directories come before files, and names compare case-insensitively within each group, e.g.
    // "b", "A.avi", "c.srt" sorts as "b", "A.avi", "c.srt". If a directory check fails, the pair
    // counts as equal.
    Collections.sort(files, new Comparator<MightySubsFile>() {
      @Override public int compare( MightySubsFile f1, MightySubsFile f2 ) {
        //both are directories
        try {
          if (f1.isADirectory() && f2.isADirectory())
            return f1.getFileName().toLowerCase().compareTo(f2.getFileName().toLowerCase());
          //both are normal files
          else if (!f1.isADirectory() && !f2.isADirectory())
            return f1.getFileName().toLowerCase().compareTo(f2.getFileName().toLowerCase());
          //f1 is a directory & f2 isn't
          else if (f1.isADirectory())
            return -1;
          else
            return 1;
        } catch (MightySubsFileException e) {}
        return 0;
      }
    });

    return files;
  }

  /**
   * Recursively collects video files under root that have no matching subtitle. An entry whose
   * lowercased name contains a blacklisted pattern is skipped, and a skipped directory is not
   * descended into. Patterns are compared as given, so only lowercase patterns can match. With
   * cleanSubtitles set, matching subtitles are deleted and the video is returned as if it had
   * none.
   */
  public List<MightySubsFileWrapper> getVideoFilesWithoutSubtitles(MightySubsFile root, boolean cleanSubtitles, List<String> blacklistedPatterns) throws MightySubsFileException
  {
    List<MightySubsFileWrapper> videoFilesWithoutSubs = new ArrayList<MightySubsFileWrapper>();
    List<MightySubsFile> files = getAllFiles(root);

    for (MightySubsFile file : files)
    {
      if (blacklistedPatterns != null)
      {
        // check blacklisted words pattern
        Boolean contains = false;
        for(String pattern : blacklistedPatterns) {
          if (file.getFileName().toLowerCase().contains(pattern))
          {
            contains = true;
            break;
          }
        }
        if (contains) {
          continue;
        }
      }
      // Subtitles are looked up in this directory's own listing, so a subtitle only counts when it
      // sits beside the video.
      if (file.isADirectory())
        videoFilesWithoutSubs.addAll(getVideoFilesWithoutSubtitles(file, cleanSubtitles, blacklistedPatterns));
      else if (isAVideoFile(file.getFileName()))
      {
        // Check if we have a subtitle
        List<MightySubsFile> subtitleFiles = getSubtitleFile(file, files);
        // getSubtitleFile returns null rather than an empty list when nothing matches.
        if (subtitleFiles != null && cleanSubtitles)
        {
          for(MightySubsFile subtitleFile : subtitleFiles)
            subtitleFile.deleteFile();
          videoFilesWithoutSubs.add(new MightySubsFileWrapper(file));
        }
        else if (subtitleFiles == null)
          videoFilesWithoutSubs.add(new MightySubsFileWrapper(file));
      }
    }

    return videoFilesWithoutSubs;
  }

  /**
   * Wipe the App's temporary cache from any files.
   * @return true if successful
   */
  public boolean clearCache() {
    // Returns false when there is no cache directory. After the first failed delete, the &&
    // short-circuits and later files are not attempted. The result is true only if every file was
    // deleted.
    File dir = getCacheDir();

    if (dir != null) {
      boolean success = true;
      for (File f : dir.listFiles())
        if (success && f.delete())
          success = true;
        else
          success = false;

      return success;
    }

    return false;
  }

  /**
   * Copy a file in the cache directory to a directory
   *
   * @param fileInCache   The file in cache
   * @param videoFile     The video file
   * @param lang          The language to apply to the extension of the target file
   * @return the new file
   * @throws IOException
   */
  public MightySubsFile copyFromCache(File fileInCache, MightySubsFile videoFile, Language lang) throws IOException, MightySubsFileException
  {
    InputStream is = new FileInputStream(fileInCache);
    OutputStream os = null;
    Extension extension = getExtension(fileInCache);
    MightySubsFile subtitleFile;

    try {
      // With no download path in the active profile, the subtitle goes next to the video. Otherwise
      // it goes into the profile's download directory. Either way it is named after the video.
      if (context.getPreferencesHelper().getActiveProfile().getDownloadPath() == null ) {
        subtitleFile = getSubtitleFile(extension, videoFile, lang);
      } else {
        subtitleFile =  getSubtitleFile(extension, videoFile, context.getPreferencesHelper().getActiveProfile().getDownloadDirectory(), lang);
      }
      // Check if there is already a sub at the same location and delete it
      if (subtitleFile.doExists())
        subtitleFile.deleteFile();

      os = subtitleFile.obtainOutputStream();

      copy(is, os);
    }
    finally {
      is.close();
      if (os != null)
        os.close();
    }

    return subtitleFile;
  }

  /**
   * Rename a video file to the name of the subtitle file
   * @param fileInCache the subtitle file in cache
   * @param wrapper the wrapper of the video file to rename
   * @return the renamed video file
   */
  public MightySubsFile renameVideoFileAccordingToSubtitleFile(File fileInCache, MightySubsFileWrapper wrapper)
  {
    // The video keeps its own extension and takes the cached subtitle's base name, e.g.
    // "Show.S01E02.fr.srt" with "x.mkv" gives "Show.S01E02.fr.mkv". An additional extension of the
    // settings, which is no Extension constant, is kept as written.
    final Extension extension = getExtension(wrapper.getVideoFile().getFileName());

    MightySubsFile newVideoFile = wrapper
        .getVideoFile()
        .renameTo(getNameWithoutExtension(fileInCache.getName()) + "." + (extension != null ? extension.getExt() : getStringExtension(wrapper.getVideoFile().getFileName())));

    // The wrapper records the renamed file so later steps can reach the video under its new name.
    wrapper.setRenamedVideoFile(newVideoFile);

    return newVideoFile;
  }

  /**
   * Save the content stream of a file in the App's cache dir, then return the {@link File}
   * object pointing to it.
   *
   * @param mightySubsFile    The file
   * @return The {@link File} object pointing to the file
   * @throws IOException
   */
  public File copyToCache(MightySubsFile mightySubsFile) throws IOException, MightySubsFileException {
    // The cached copy takes the source file's name; the caller's input stream is closed here.
    InputStream is = mightySubsFile.obtainInputStream();
    try {
      return copyToCache(is, mightySubsFile.getFileName());
    }
    finally {
      is.close();
    }
  }

  public File saveInCache(InputStream is, UrlInfo urlInfo) throws IOException, UnsupportedFileTypeException {
    File resultFile = null;

    // Compressed downloads are unpacked first; anything else is stored under the URL's file name.
    if (urlInfo.getCompressionType() != UrlInfo.CompressionType.NONE)
      resultFile = extractInCache(is, urlInfo);
    else
      resultFile = copyToCache(is, urlInfo.getFileName());

    return resultFile;
  }

  /**
   * Extract the compressed content of a file in the App's cache dir, then return the {@link File}
   * object pointing to it.
   *
   * @param is    The input stream
   * @param urlInfo the information about the file, including its compression type and name
   * @return The {@link File} object pointing to the file
   * @throws IOException
   */
  private File extractInCache(InputStream is, UrlInfo urlInfo) throws IOException, UnsupportedFileTypeException {
    File resultFile = null;

    // Only GZIP and ZIP have extractors; any other extension raises UnsupportedFileTypeException.
    switch (urlInfo.getCompressionType().getExt())
    {
      case GZIP:
        // A gzip stream holds a single file, so it is stored under the URL's file name.
        GZIPInputStream gzis = new GZIPInputStream(is);
        resultFile = copyToCache(gzis, urlInfo.getFileName());

        gzis.close();
        break;
      case ZIP:
        // An entry named exactly like the URL's file wins and ends the scan. Until one is found,
        // the first entry is kept as a fallback. With entries "a.srt" then "b.srt" and name
        // "b.srt", both are written and "b.srt" is returned. An empty archive yields null.
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze = zis.getNextEntry();

        while (ze != null)
        {
          if (ze.getName().equals(urlInfo.getFileName()))
          {
            resultFile = copyToCache(zis, ze.getName());
            break;
          }
          else if (resultFile == null)
            resultFile = copyToCache(zis, ze.getName());

          ze = zis.getNextEntry();
        }

        zis.closeEntry();
        break;
      default:
        throw new UnsupportedFileTypeException("The extension '"
            + urlInfo.getCompressionType().getExt()
            + "' is not supported.");

    }

    return resultFile;
  }

  /**
   * Check if the specified filename has a video extension
   * @param fileName The filename to check
   * @return true if it is a video file
   */
  public boolean isAVideoFile(String fileName)
  {
    // Unknown extensions are checked against user-configured extra extensions. Each configured
    // value is trimmed and then compared case-sensitively. Names without an extension never match,
    // and known subtitle or compression extensions return false without consulting the list.
    final Extension ext = getExtension(fileName);
    if (ext == null)
    {
      final String strExt = getStringExtension(fileName);
      for(String additionalExt : context.getPreferencesHelper().getAdditionalExtensions())
      {
        if (strExt.isEmpty() == false &&
            additionalExt.isEmpty() == false &&
            additionalExt.trim().equals(strExt))
          return true;
      }
      return false;
    }

    return (ext.getType() == ExtType.VIDEO);
  }

  /**
   * Check if the specified filename has a subtitle extension
   * @param fileName The filename to check
   * @return true if it is a subtitle file
   */
  public boolean isASubtitleFile(String fileName)
  {
    final Extension ext = getExtension(fileName);

    return ext != null && ext.getType() == ExtType.SUBTITLE;
  }

  /**
   * Check if the specified file has a subtitle extension
   * @param file The file to check
   * @return true if it is a subtitle file
   */
  public boolean isASubtitleFile(MightySubsFile file)
  {
    final Extension ext = getExtension(file.getFileName());

    return ext != null && ext.getType() == ExtType.SUBTITLE;
  }

  /**
   * Check if the specified filename has a compression extension
   * @param fileName The filename to check
   * @return true if it is a compressed file
   */
  public boolean isACompressedFile(String fileName)
  {
    final Extension ext = getExtension(fileName);

    return ext != null && ext.getType() == ExtType.COMPRESSION;
  }

  /**
   * Find the subtitle file associated with the video file if existing
   * @param videoFile the video file
   * @param files the list of files in the same directory
   * @return the subtitle files
   * @throws MightySubsFileException
   */
  public List<MightySubsFile> getSubtitleFile(MightySubsFile videoFile, List<MightySubsFile> files) throws MightySubsFileException
  {
    // A subtitle matches when its name, minus one or two extensions, equals the video's base name.
    // For example, "ep.mkv" matches "ep.srt" and "ep.fr.srt".
    final String videoFileName = getNameWithoutExtension(videoFile);
    List<MightySubsFile> subtitlesFiles = new ArrayList<MightySubsFile>();

    for (MightySubsFile file : files)
    {
      if (!file.isADirectory() && isASubtitleFile(file))
      {
        String nameWE = getNameWithoutExtension(file.getFileName());
        if (nameWE.equals(videoFileName))
          subtitlesFiles.add(file);
        else if (getNameWithoutExtension(nameWE).equals(videoFileName))
          subtitlesFiles.add(file);
      }
    }

    // Callers test for null, not emptiness, so no match must yield null.
    if (subtitlesFiles.size() <= 0)
      subtitlesFiles = null;

    return subtitlesFiles;
  }

  /**
   * Check if the video has embedded subtitles  
   * @param videoFile the video file
   * @return true if the file name indicates embedded subtitles
   * @throws MightySubsFileException
   */
  public boolean hasEmbeddedSubtitles(MightySubsFile videoFile) throws MightySubsFileException
  {
    // Recognised only from filename markers, case-insensitively; directories always yield false.
    return !videoFile.isADirectory() &&
        ( videoFile.getFileName().toLowerCase().contains("vost") ||
            videoFile.getFileName().toLowerCase().contains("vo.st") ||
            videoFile.getFileName().toLowerCase().contains("vo-st") ||
            videoFile.getFileName().toLowerCase().contains("vo_st") ||
            videoFile.getFileName().toLowerCase().contains("vo st"));
  }

  /**
   * Return the Metadata for the Video file
   * @param videoFile the video file
   * @return Metadata for the Video file
   * @throws InvalidShowNameException
   */
  public VideoFileMetadata getMetadata(MightySubsFile videoFile) throws InvalidShowNameException
  {
    return getMetadata(videoFile, videoFile.getFileName());
  }

  /**
   * Return the Metadata for the Video file
   * @param videoFileName the video filename
   * @return Metadata for the Video file
   * @throws InvalidShowNameException
   */
  public VideoFileMetadata getMetadata(String videoFileName) throws InvalidShowNameException
  {
    return getMetadata(null, videoFileName);
  }

  /**
   * videoFile may be null when only a name is parsed.
   */
  private VideoFileMetadata getMetadata(MightySubsFile videoFile, String titleName) throws InvalidShowNameException
  {
    VideoFileMetadata metadata;

    // Show name, season, episode and the rest, e.g. "show.s01e02.rest" or "show season 1 episode 2 rest"
    Pattern pattern = Pattern.compile("^(.+?)s?(?:eason)?\\s*([0-9]+)\\s*[e|x](?:pisode)?\\s*([0-9]+)(.+)", Pattern.CASE_INSENSITIVE);
    Matcher matcher =  pattern.matcher(titleName);
    // For "Show.Name.S01E02.720p-GRP.mkv", group 1 is "Show.Name.", season 1, episode 2, and group
    // 4 ".720p-GRP.mkv". At least one character must follow the episode number, and "1x02" forms
    // also match.
    if (matcher.find())
    {
      // The separators . ] _ [ - become spaces before trimming and lowercasing, so "Show.Name."
      // becomes "show name". The flag is true when the rest has digits followed by "p", as in
      // "720p".
      metadata = new VideoFileMetadata(videoFile,
          matcher.group(1).replaceAll("[\\.\\]_\\[\\-]", " ").trim().toLowerCase(),
          new EpisodeId(Integer.valueOf(matcher.group(2)), Integer.valueOf(matcher.group(3))),
          matcher.group(4).matches(".*?[01278]+p.*"),
          extractGroup(matcher.group(4)),
          VideoFileMetadata.VideoQuality.extractQuality(matcher.group(4)));
    }
    else
    {
      // Fallback on "show.102.rest" or "show.1002.rest"
      pattern = Pattern.compile("^(.+)\\.([0-9]+)\\.(.+)", Pattern.CASE_INSENSITIVE);
      // The greedy group 1 makes the last ".digits." run the episode code, e.g.
      // "show.2010.102.hdtv.avi" uses "102".
      matcher =  pattern.matcher(titleName);
      if (matcher.find())
      {
        // Codes under three digits are rejected. Three digits split as 1+2, so "102" is season 1
        // episode 2. Longer codes split as 2+rest, so "1002" is season 10 episode 2.
        if(matcher.group(2).length() < 3)
          throw new InvalidShowNameException(context.getString(R.string.error_invalid_filename, titleName));

        Integer season;
        Integer episode;

        if(matcher.group(2).length() == 3) {
          season = Integer.parseInt(matcher.group(2).substring(0, 1));
          episode = Integer.parseInt(matcher.group(2).substring(1));
        }
        else {
          season = Integer.parseInt(matcher.group(2).substring(0, 2));
          episode = Integer.parseInt(matcher.group(2).substring(2));
        }

        metadata = new VideoFileMetadata(videoFile,
            matcher.group(1).replaceAll("[\\.\\]_\\[\\-]", " ").trim().toLowerCase(),
            new EpisodeId(season, episode),
            matcher.group(3).matches(".*?[01278]+p.*"),
            extractGroup(matcher.group(3)),
            VideoFileMetadata.VideoQuality.extractQuality(matcher.group(3)));
      }
      else
        throw new InvalidShowNameException(context.getString(R.string.error_invalid_filename, titleName));
    }

    return metadata;
  }

  /**
   * Get the extension of a file name
   * @param fileName the file name
   * @return the extension
   */
  public String getStringExtension(String fileName)
  {
    // Returns the text after the last dot, e.g. "a.b.srt" gives "srt". No dot, or only a leading
    // dot as in ".srt", gives an empty string.
    int i = fileName.lastIndexOf('.');
    if (i > 0)
      return fileName.substring(i+1);
    else
      return "";
  }

  /**
   * Get the secondary extension of a file name
   * ex: "disaster.fr.srt" -> "fr"
   * @param fileName the file name
   * @return the secondary extension of a file name
   */
  public String getSecondaryStringExtension(String fileName)
  {
    final String fileNameWE = getNameWithoutExtension(fileName);
    return getStringExtension(fileNameWE);
  }

  public Language getLanguageFromExtension(String fileName)
  {
    // Reads the language code from the second-to-last extension.
    final String langExt = getSecondaryStringExtension(fileName);
    return Language.fromString(langExt);
  }

  /**
   * Get the extension enumerated type of a file name
   * @param fileName The file name
   * @return The extension enumerated
   */
  public Extension getExtension(String fileName)
  {
    return Extension.fromString(getStringExtension(fileName));
  }

  /**
   * Retrieve the cache directory, the external one if available
   * @return The cache directory {@link File}
   */
  public File getCacheDir() {
    // Prefers external cache when storage is mounted, and falls back to the internal cache if the
    // external directory is null.
    final Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    File externalCacheDir;
    if (isSDPresent)
      externalCacheDir = context.getExternalCacheDir();
    else
      externalCacheDir = context.getCacheDir();

    return externalCacheDir == null ? context.getCacheDir() : externalCacheDir;
  }

  /**
   * Exports the given profiles file to external SD
   * @param profilesFile the profiles file to export
   * @return the new file
   * @throws IOException
   */
  public File copyProfilesFileToExternalDir(File profilesFile) throws IOException
  {
    // The timestamp prefix keeps exports distinct, unless two happen within the same second.
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
    final File targetDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MightySubs/");
    final File exportedFile;
    final InputStream is;
    final OutputStream os;

    // Creates the export directory if missing; an existing one is left as is.
    targetDir.mkdirs();

    exportedFile = new File(targetDir, sdf.format(new Date()) + "_" + profilesFile.getName());
    is = new FileInputStream(profilesFile);
    try {
      os = new FileOutputStream(exportedFile);
      try {
        copy(is, os);
      }
      finally {
        os.close();
      }
    }
    finally {
      is.close();
    }

    return exportedFile;
  }

  /**
   * Open the given file  with a text viewer
   * @param f the file to open
   */
  public void viewFile(File f)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Needed to start an activity from a context that is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Uri uri = Uri.fromFile(f);
    intent.setDataAndType(uri, "text/plain");
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // When no installed app handles text/plain, the user gets a message instead of a crash.
      Toast.makeText(context, context.getString(R.string.no_file_viewer), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Picks the release group after a '-' or '(' just before the final extension. For example,
   * ".720p.HDTV.x264-LOL.mkv" gives "LOL". Returns null when nothing matches.
   */
  private String extractGroup(String data)
  {
    Pattern pattern = Pattern.compile(".*?[\\-|\\(]([^\\-^\\.]+?)\\)?\\.?\\s?(?:\\[.+?\\])?\\.[a-z0-9]+$", Pattern.CASE_INSENSITIVE);
    Matcher matcher =  pattern.matcher(data);

    if ( matcher.find() )
    {
      return matcher.group(1).trim();
    }
    else
      return null;
  }

  /**
   * Get the name of a file without its extension
   * @param fileName The file name
   * @return the file name without its extension
   */
  public String getNameWithoutExtension(String fileName)
  {
    // Strips only the last extension, e.g. "ep.fr.srt" gives "ep.fr". Names without a dot, or with
    // only a leading dot, come back unchanged.
    int i = fileName.lastIndexOf('.');
    if (i > 0)
      return fileName.substring(0, i);
    else
      return fileName;
  }

  /**
   * Video base name plus an optional lowercase language suffix, which is the language label or the
   * constant name depending on preferences. A null lang adds no suffix.
   */
  private String getTargetSubtitleFilename(MightySubsFile videoFile, Language lang)
  {
    String fileName = getNameWithoutExtension(videoFile);

    if (lang == null)
      return fileName;

    fileName += ".";

    if (context.getPreferencesHelper().isFullLangugageExtensionEnabled())
      fileName += lang.getLabel().toLowerCase();
    else
      fileName += lang.name().toLowerCase();

    return fileName;
  }

  /**
   * Get a subtitle file
   * @param extension the file extension
   * @param videoFile the video file
   * @param lang the language of the subtitle file
   * @return The subtitle file
   * @throws MightySubsFileException
   */
  private MightySubsFile getSubtitleFile(Extension extension, MightySubsFile videoFile, Language lang) throws MightySubsFileException
  {
    final String subtitleFileName = getTargetSubtitleFilename(videoFile, lang);

    // Places the subtitle in the video's own directory.
    return videoFile.newFileInSameDir(subtitleFileName + "." + extension.getExt());
  }

  /**
   * Get a subtitle file
   * @param extension the file extension
   * @param videoFile the video file
   * @param downloadDirectory the download directory
   * @param lang the language of the subtitle file
   * @return The subtitle file
   * @throws MightySubsFileException
   */
  private MightySubsFile getSubtitleFile(Extension extension, MightySubsFile videoFile,
      MightySubsFile downloadDirectory, Language lang) throws MightySubsFileException
  {
    final String subtitleFileName = getTargetSubtitleFilename(videoFile, lang);

    return downloadDirectory.newFile(subtitleFileName + "." + extension.getExt());
  }

  /**
   * Copy a file from an input stream.
   *
   * @param is        The input stream
   * @param fileName  The name under which to save the file in cache
   * @return The {@link File} object pointing to the cached file
   * @throws IOException
   */
  private File copyToCache(InputStream is, String fileName) throws IOException {
    File cacheDir = getCacheDir();
    File resultFile;

    // Keep only the last path element so the file stays inside the cache dir,
    // then remove any tokens possibly invalid for the file encoding under most modern filesystems
    fileName = new File(fileName).getName().replaceAll("[\\?\":<>]", "");

    resultFile = new File(cacheDir, fileName);

    // Overwrites any cached file with the same name.
    OutputStream os = new FileOutputStream(resultFile);

    try {
      copy(is, os);
    }
    finally {
      os.close();
    }

    return resultFile;
  }

  /**
   * Copies until end of stream in 1 KB chunks. Neither stream is closed here; the caller owns
   * both.
   */
  private void copy(InputStream is, OutputStream os) throws IOException
  {
    int length;
    byte[] buffer = new byte[1024];

    while((length = is.read(buffer)) > 0){
      os.write(buffer, 0, length);
    }
  }

  /**
   * Get the extension of a file
   * @param file the file
   * @return its extension
   */
  private Extension getExtension(File file)
  {
    return getExtension(file.getName());
  }

  /**
   * Get the name of a file without its extension
   * @param file The file
   * @return file name without its extension
   */
  private String getNameWithoutExtension(MightySubsFile file)
  {
    return getNameWithoutExtension(file.getFileName());
  }

}
