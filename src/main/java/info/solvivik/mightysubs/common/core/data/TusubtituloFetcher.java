package info.solvivik.mightysubs.common.core.data;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.exception.MovieSearchNotAvailableException;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.data.exception.UnknownShowException;
import info.solvivik.mightysubs.common.core.data.exception.UnsupportedLanguageException;
import info.solvivik.mightysubs.common.core.http.TransformStreamException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.show.Language;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scrapes tusubtitulo.com HTML for TV show subtitles in English or Spanish only; movie searches
 * always throw MovieSearchNotAvailableException.
 */
public class TusubtituloFetcher extends HttpSubsFetcher
{
  private static final String BASE_URL = "http://www.tusubtitulo.com";
  private static final String SHOWS_LIST_URL = BASE_URL + "/series.php";

  public TusubtituloFetcher(MightySubsApplication context, int id, String name)
  {
    super(context, id, name);
  }

  @Override
  protected List<UrlInfoHolder> getTvShowSubtitleWithMetadata(VideoFileMetadata videoFileMetadata,
    Language lang, boolean firstMatchOnly) throws SubtitleFetchingException
  {
    try
    {
      // Find the show ID
      String id = getShowId(videoFileMetadata.getShowName());
      // No show ID means no request can be built, so fail with a message naming the show.
      if (id == null)
        throw new UnknownShowException(this.context.getString(R.string.unknown_show,
          videoFileMetadata.getPrettyName()));

      switch (lang)
      {
      case EN:
      case ES:
        // Get the list of all subtitles for this show
        URI uri = new URI(BASE_URL + "/ajax_loadShow.php?show=" + id + "&season=" +
          videoFileMetadata.getEpId().getSeasonNb());
        String content = this.stringHttpClient.doGet(uri);

        // How to match an episode?
        Pattern episodePattern = Pattern.compile(
          "<a.*?/" + videoFileMetadata.getEpId().getSeasonNb() + "/" + videoFileMetadata.getEpId().getEpisodeNb() + "/" + id + ".*?</a>(.*?)</table>",
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // How to match a release group for an episode?
        Pattern releaseGroupPattern = Pattern.compile(
          "Versi&oacute;n (.*?)," +               // Get the release group name
          "(.*?)" +                               // Lazy match
          "(?:" +                                 // Begin group
          "(?:<tr>\\s*<td>&nbsp;</td>\\s*<td>&nbsp;</td>\\s*<td\\s*width)|" + // First row
          "(?:<tr>\\s*<td\\s*colspan)" +          // Last row
          ")",                                    // End group
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // How to match a subtitle language for each release group?
        Pattern subtitleLanguagePattern = Pattern.compile(
          "class=\"language\">(.*?)</td>" +       // Get the language
          ".*?" +                                 // Lazy match
          "<a\\s*href=\"(.*?)\">Descargar",       // Subtitle URL
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // Let's parse !
        Matcher episodePatternMatcher = episodePattern.matcher(content);
        
        // With no episode block, this falls through to the break and the method returns null, not
        // an empty list.
        if (episodePatternMatcher.find())
        {
          Matcher releaseGroupPatternMatcher =
            releaseGroupPattern.matcher(episodePatternMatcher.group(1));

          // The season listing page is sent as the Referer header when each subtitle is
          // downloaded.
          String referer = uri.toString();

          // If we only want the first matching result
          if (firstMatchOnly)
          {
            // First, find a match with both the same release group for the video and the subs
            UrlInfoHolder result = findMatch(videoFileMetadata, lang, releaseGroupPatternMatcher,
              subtitleLanguagePattern, referer, true);

            // If there is no match, find a match by ignoring the release group
            if (result == null)
              result = findMatch(videoFileMetadata, lang, releaseGroupPatternMatcher,
                subtitleLanguagePattern, referer, false);

            // One result at most, or null when neither pass finds a match.
            return result != null ? Arrays.asList(result) : null;
          }
          else
          {
            String releaseGroup;

            // In this branch every release and every matching language is kept; an empty list
            // means nothing matched.
            List<UrlInfoHolder> results = new ArrayList<UrlInfoHolder>();

            while (releaseGroupPatternMatcher.find())
            {
              releaseGroup = releaseGroupPatternMatcher.group(1).trim();

              Matcher subtitleLanguageMatcher =
                subtitleLanguagePattern.matcher(releaseGroupPatternMatcher.group(2));
              String language;
              while (subtitleLanguageMatcher.find())
              {
                language = subtitleLanguageMatcher.group(1).trim().toLowerCase();
                // Each result captures its own URL. The download page is fetched only when the
                // holder's getUrlInfo is called, not while listing.
                final String downloadUrl = subtitleLanguageMatcher.group(2);
                if (matchLanguage(lang, language))
                  results.add(new UrlInfoMatch(videoFileMetadata.getPrettyName() + " " + 
                    videoFileMetadata.getEpId() + " : version " + releaseGroup, 
                    getName(), lang)
                  {
                    @Override
                    public UrlInfo getUrlInfo() throws Exception
                    {
                      // The outer instance must be named here; a plain getUrlInfo call would
                      // resolve to this anonymous method and recurse.
                      return TusubtituloFetcher.this.getUrlInfo(downloadUrl, referer);
                    }
                  });
              }
            }
            return results;
          }
        }
        break;
      default:
        throw new UnsupportedLanguageException(
          this.context.getString(R.string.unsupported_language));
      }
    }
    catch (SubtitleFetchingException e)
    {
      // Subtitle errors pass through unchanged; any other failure is wrapped below with a message
      // naming the episode.
      throw e;
    }
    catch (Exception e)
    {
      throw new SubtitleFetchingException(
        this.context.getString(R.string.error_fetching_tvshow_subtitle,
          videoFileMetadata.getEpId(), videoFileMetadata.getPrettyName()), e);
    }

    return null;
  }

  /**
   * Downloads the full show list on every call and returns the ID from the first candidate name
   * that matches, or null.
   */
  private String getShowId(String showName) throws TransformStreamException, IOException,
    URISyntaxException, SubtitleFetchingException
  {
    URI uri = new URI(SHOWS_LIST_URL);
    String content = this.stringHttpClient.doGet(uri);

    for (String name : getShowNamePossibilities(showName))
    {
      name = Pattern.quote(name);
      Pattern p = Pattern.compile(
        "<a\\s*href=\"/show/([0-9]+)\">" + name + "</a>", Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(content);
      if (m.find())
      {
        return m.group(1);
      }
    }

    return null;
  }

  /**
   * Finds a match with the same release group as the one in the video filename
   * according to the useGroup parameter.
   *
   * @param videoFileMetadata Metadata extracted from the video filename
   * @param desiredLanguage Desired language for the subtitle
   * @param releaseGroupPatternMatcher Regex matcher for the release group
   * @param languageSubtitlePattern Regex pattern for the language/url in subtitle release group
   * @param referer Referer for fetching the subs
   * @param useGroup true to find a match with the same release group as the video file
   *
   * @return The result found or null
   */
  private UrlInfo findMatch(VideoFileMetadata videoFileMetadata, Language desiredLanguage,
    Matcher releaseGroupPatternMatcher, Pattern languageSubtitlePattern, String referer,
    boolean useGroup) throws Exception
  {
    // Needed so the fallback pass without release group matching scans from the first release
    // again.
    releaseGroupPatternMatcher.reset();

    String releaseGroup;

    while (releaseGroupPatternMatcher.find())
    {
      releaseGroup = releaseGroupPatternMatcher.group(1).trim();

      // Releases are tried in page order; the first release and language that match win.
      if (isAMatch(videoFileMetadata, releaseGroup, useGroup))
      {
        Matcher subtitleLanguageMatcher =
          languageSubtitlePattern.matcher(releaseGroupPatternMatcher.group(2));
        String language, downloadUrl;
        while (subtitleLanguageMatcher.find())
        {
          language = subtitleLanguageMatcher.group(1).trim().toLowerCase();
          downloadUrl = subtitleLanguageMatcher.group(2);
          if (matchLanguage(desiredLanguage, language))
            return getUrlInfo(downloadUrl, referer);
        }
      }
    }
    return null;
  }

  /**
   * Site language labels are lowercased before this check. Spanish also accepts Catalan labels;
   * any other language never matches.
   */
  private boolean matchLanguage(Language language, String foundLanguage)
  {
    switch (language)
    {
    case EN:
      return foundLanguage.contains("english");
    case ES:
      return foundLanguage.contains("español") ||
        foundLanguage.contains("català");
    }
    return false;
  }

  private UrlInfo getUrlInfo(String downloadPageUrl, String referer)
    throws TransformStreamException, IOException, URISyntaxException
  {
    // The file name comes from the download response, and its extension sets the compression type.
    // An unknown extension gives NONE.
    String fileName = getAttachement(downloadPageUrl, HttpURLConnection.HTTP_OK, referer);
    UrlInfo.CompressionType compressionType = UrlInfo.CompressionType.fromExt(
      this.context.getFileHelper().getExtension(fileName));

    UrlInfo urlInfo = new UrlInfo(new URI(downloadPageUrl), fileName, compressionType);
    urlInfo.addHeader("Referer", referer);

    return urlInfo;
  }

  @Override
  protected List<UrlInfoHolder> getTvShowSubtitleWithHash(VideoFileMetadata videoFileMetadata, 
    Language language, boolean firstMatch) throws SubtitleFetchingException
  {
    // Hash search is not offered; this throws an unchecked exception, not a
    // SubtitleFetchingException.
    throw new UnsupportedOperationException();
  }

  @Override
  protected List<UrlInfoHolder> getMovieSubtitleWithHash(MightySubsFile mightySubsFile,
    Language language, boolean firstMatch) throws SubtitleFetchingException
  {
    throw new MovieSearchNotAvailableException(this.context.getString(R.string.movie_search_not_available, getName()));
  }

  @Override
  protected List<UrlInfoHolder> getMovieSubtitleWithFileName(String fileName, Language language,
    boolean firstMatch) throws SubtitleFetchingException
  {
    throw new MovieSearchNotAvailableException(this.context.getString(R.string.movie_search_not_available, getName()));
  }
}
