/*
 * Finds subtitles on a subtitle site by scraping its HTML pages, for TV episodes by metadata and
 * for movies by file name. Each search page is fetched with a language-filter cookie, and one
 * regex pulls each result row's detail-page href and release name. In multi-match mode the results
 * become lazy holders whose download URL is only resolved when asked. In single-match mode a
 * detail page is fetched at once to build the UrlInfo. Lookup by hash is not supported.
 */
package info.solvivik.mightysubs.common.core.data;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.data.exception.UnsupportedLanguageException;
import info.solvivik.mightysubs.common.core.helper.InvalidShowNameException;
import info.solvivik.mightysubs.common.core.http.TransformStreamException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.show.Language;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SubsceneSubsFetcher extends HttpSubsFetcher {
    /**
     * Prefix added to the relative hrefs taken from scraped pages to make absolute URLs.
     */
    private static final String BASE_URL = "http://subscene.com";
    /**
     * The placeholder takes a UTF-8 URL-encoded query: the full file name for episodes, or the
     * name without its extension for movies.
     */
    private static final String SEARCH_URL = BASE_URL + "/subtitles/title?q=%s";
    // 1.   title
    // 2.   season
    private static final String SHOW_SEASON_URL = BASE_URL + "/subtitles/%s-%s-season";
    /**
     * Appended to listed release names to form the subtitle file name passed to UrlInfo.
     */
    private static final String DEFAULT_EXT = ".srt";
    /**
     * If a season page contains this text, the guessed show slug did not exist, and the next name
     * variant is tried.
     */
    private static final String SHOW_NOT_FOUND = "Page Not Found";

    public SubsceneSubsFetcher(MightySubsApplication context, int id, String name) {
        super(context, id, name);
    }

    /**
     * Maps a season number to the ordinal word used in SHOW_SEASON_URL, e.g. 3 gives "third".
     * Numbers outside 1 to 20, including 0 and negatives, fall back to "first".
     */
    private String getSeasonNumberAsString(int seasonNb) {
        String seasonName;
        switch (seasonNb) {
        case 1:  seasonName = "first"; break;
        case 2:  seasonName = "second"; break;
        case 3:  seasonName = "third"; break;
        case 4:  seasonName = "fourth"; break;
        case 5:  seasonName = "fifth"; break;
        case 6:  seasonName = "sixth"; break;
        case 7:  seasonName = "seventh"; break;
        case 8: seasonName = "eighth"; break;
        case 9: seasonName = "ninth"; break;
        case 10: seasonName = "tenth"; break;
        case 11: seasonName = "eleventh"; break;
        case 12: seasonName = "twelfth"; break;
        case 13: seasonName = "thirteenth"; break;
        case 14: seasonName = "fourteenth"; break;
        case 15: seasonName = "fifteenth"; break;
        case 16: seasonName = "sixteenth"; break;
        case 17: seasonName = "seventeenth"; break;
        case 18: seasonName = "eighteenth"; break;
        case 19: seasonName = "nineteenth"; break;
        case 20: seasonName = "twentieth"; break;
        default: seasonName = "first"; // also used if season is 0
        }
        return seasonName;
    }

    @Override
    protected List<UrlInfoHolder> getTvShowSubtitleWithMetadata(VideoFileMetadata metadata, Language lang, boolean singleMatch) throws SubtitleFetchingException {
        try {
            // A season page such as show "the office", season 2 gives the path
            // "/subtitles/the-office-second-season".
            String seasonAsString = getSeasonNumberAsString(metadata.getEpId().getSeasonNb());
            // One cookie store is built per call and reused for every search request below, so all
            // listings are filtered to the requested language.
            CookieStore cs = getLanguageCookieStore(lang);

            boolean found = false;
            boolean rawSearch = false;
            String htmlContent = null;
            // Name variants are tried in the order getShowNamePossibilities returns them, and the
            // first page without SHOW_NOT_FOUND wins. Spaces become hyphens, but no other URL
            // encoding is applied to the slug.
            for (String s : getShowNamePossibilities(metadata.getShowName())) {
                String showName = s.replace(' ', '-');
                htmlContent = stringHttpClient.doGet(new URI(String.format(SHOW_SEASON_URL, showName, seasonAsString)), cs);
                if (htmlContent.contains(SHOW_NOT_FOUND)) {
                    found = false;
                } else {
                    found = true;
                }

                if (found) {
                    break;
                }
            }

            // No variant gave a season page, so the full file name, extension included, is used as
            // a free-text search instead.
            if (!found) {
                rawSearch = true;
                htmlContent = stringHttpClient.doGet(new URI(String.format(SEARCH_URL, URLEncoder.encode(metadata.getFileName(), "UTF-8"))), cs);
            }

            List<UrlInfoHolder> result = extractSubtitles(metadata, lang, singleMatch, htmlContent);

            // Retry with the raw search only when extraction gave null and the raw search wasn't
            // already used. Null comes only from single-match mode; multi-match returns a possibly
            // empty list.
            if (result == null && !rawSearch) {
                String retryHtmlContent = stringHttpClient.doGet(new URI(String.format(SEARCH_URL, URLEncoder.encode(metadata.getFileName(), "UTF-8"))), cs);
                result = extractSubtitles(metadata, lang, singleMatch, retryHtmlContent);
            }

            return result;
        } catch (SubtitleFetchingException e) {
            throw e;
        } catch (Exception e) {
            throw new SubtitleFetchingException(context.getString(R.string.error_fetching_tvshow_subtitle, metadata.getEpId(), metadata.getPrettyName()), e);
        }
    }

    /**
     * The codes come straight from this table. A language not listed throws instead of searching
     * without a filter.
     */
    private CookieStore getLanguageCookieStore(Language lang) throws UnsupportedLanguageException {
        String language;
        switch (lang) {
        case EN: language = "13"; break;
        case BR: language = "4"; break;
        case BG: language = "5"; break;
        case HR: language = "8"; break;
        case NL: language = "11"; break;
        case FR: language = "18"; break;
        case DE: language = "19"; break;
        case EL: language = "21"; break;
        case IW: language = "22"; break;
        case IN: language = "44"; break;
        case IT: language = "26"; break;
        case NB: language = "30"; break;
        case FA: language = "46"; break;
        case PL: language = "31"; break;
        case PT: language = "32"; break;
        case RO: language = "33"; break;
        case ES: language = "38"; break;
        case SV: language = "39"; break;
        case AR: language = "2"; break;
        case RU: language = "34"; break;
        case CS: language = "9"; break;
        case VI: language = "45"; break;
        case ZH: language = "7"; break;
        default:
            throw new UnsupportedLanguageException(context.getString(R.string.unsupported_language));
        }

        // build the cookie
        CookieStore cs = new BasicCookieStore();
        BasicClientCookie languageCookie = new BasicClientCookie("LanguageFilter", language);
        GregorianCalendar calendar = new GregorianCalendar();
        // The cookie is given an expiry ten years from now and path "/", so the client sends it on
        // every request to the site's domain.
        calendar.add(Calendar.YEAR, +10);
        languageCookie.setDomain("subscene.com");
        languageCookie.setExpiryDate(calendar.getTime());
        languageCookie.setPath("/");

        cs.addCookie(languageCookie);
        return cs;
    }

    /**
     * Multi-match keeps every row whose release name parses to the same episode id, in page order.
     * Its download URL is fetched only when getUrlInfo() is called on the holder.
     */
    private List<UrlInfoHolder> extractSubtitles(final VideoFileMetadata metadata, Language lang, boolean singleMatch, String htmlContent) throws Exception {
        Matcher m = getSubtitlesMatcher(htmlContent);

        if (!singleMatch) {
            final List<UrlInfoHolder> matches = new ArrayList<UrlInfoHolder>();

            while (m.find()) {
                final String downloadUrl = m.group(1);
                final String fileName = m.group(2);

                if (extractMetadata(metadata, fileName) != null)
                    matches.add(new UrlInfoMatch(fileName, getName(), lang) {
                        @Override
                        public UrlInfo getUrlInfo() throws Exception {
                            return SubsceneSubsFetcher.this.getUrlInfo(fileName + DEFAULT_EXT, downloadUrl);
                        }
                    });
            }

            return matches;
        } else {
            // Stricter matching is tried first (useGroup true), then looser. findMatch resets the
            // matcher, so the same matcher can be scanned twice.
            UrlInfoHolder currentMatch = findMatch(metadata, m, true);

            if (currentMatch == null)
                currentMatch = findMatch(metadata, m, false);

            return currentMatch != null ? Arrays.asList(currentMatch) : null;
        }
    }

    private Matcher getSubtitlesMatcher(String htmlContent) {
        // Group 1 is the href inside a table row's td with class "a1", and group 2 is the trimmed
        // text of the first span after it. For example, '<tr><td class="a1"><a href="/x/y"> <span>
        // Show.S01E02 </span>' gives "/x/y" and "Show.S01E02". DOTALL lets a row span lines.
        Pattern p = Pattern.compile("<tr>\\s*<td\\s*class=\"a1\">\\s*<a\\s*href=\"(.*?)\">.*?<span>\\s*(.*?)\\s*</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return p.matcher(htmlContent);
    }

    /**
     * Returns the first row in page order that either equals the video's name without extension,
     * ignoring case (this skips all other checks), or has the same episode id, the same HD flag
     * and passes isAMatch. Returns null when none qualify.
     */
    private UrlInfo findMatch(VideoFileMetadata metadata, Matcher m, boolean useGroup) throws Exception {
        VideoFileMetadata currentMetadata;
        String videoFileName = context.getFileHelper().getNameWithoutExtension(metadata.getFileName());

        UrlInfo urlInfo = null;
        // The matcher may already be exhausted by an earlier scan, so it must be rewound before
        // searching again.
        m.reset();
        String currentFilename;
        while (m.find()) {
            currentFilename = m.group(2);

            // exact similar filname
            if (videoFileName.equalsIgnoreCase(currentFilename)) {
                urlInfo = getUrlInfo(currentFilename + DEFAULT_EXT, m.group(1));
                break;
            }

            currentMetadata = extractMetadata(metadata, currentFilename);

            if ((currentMetadata != null)
                    && (currentMetadata.isHD() == metadata.isHD())
                    && (isAMatch(metadata, currentFilename, useGroup))) {
                urlInfo = getUrlInfo(currentFilename + DEFAULT_EXT, m.group(1));
                break;
            }
        }

        return urlInfo;
    }

    /**
     * Returns the listed name's parsed metadata only if its episode id equals the video's. It
     * returns null if the name can't be parsed as a show name or is another episode.
     */
    private VideoFileMetadata extractMetadata(VideoFileMetadata videoMetadata, String currentFilename) {
        VideoFileMetadata currentMetadata = null;

        try {
            currentMetadata = context.getFileHelper().getMetadata(currentFilename + ".foo"); // add an extension bc we pass only the name
        } catch (InvalidShowNameException e) {
            return currentMetadata;
        }

        // check if ep id matches
        if (!currentMetadata.getEpId().equals(videoMetadata.getEpId()))
            currentMetadata = null;

        return currentMetadata;
    }

    /**
     * Two requests are made: the detail page, then the attachment lookup on the download link
     * found in its div with class "download". Returns null when the page has no such link.
     */
    private UrlInfo getUrlInfo(String filename, String downloadPageUrl) throws TransformStreamException, IOException, URISyntaxException {
        String htmlContent;
        UrlInfo urlInfo;

        htmlContent = stringHttpClient.doGet(new URI(BASE_URL + downloadPageUrl));

        Pattern p = Pattern.compile("<div\\s*class=\"download\">\\s*<a\\s*href=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = p.matcher(htmlContent);

        if (m.find()) {
            String url = BASE_URL + m.group(1);
            // The attachment name is asked for first expecting HTTP 200, then expecting 301 if
            // that gives null. Its extension picks the compression type, e.g. a ".zip" name maps
            // through CompressionType.fromExt.
            String zipFilename = getAttachement(url, HttpURLConnection.HTTP_OK);

            if (zipFilename == null) {
                zipFilename = getAttachement(url, HttpURLConnection.HTTP_MOVED_PERM);
            }

            UrlInfo.CompressionType type = UrlInfo.CompressionType.fromExt(context.getFileHelper().getExtension(zipFilename));
            urlInfo = new UrlInfo(new URI(url), filename, type);
        } else {
            urlInfo = null;
        }

        return urlInfo;
    }

    @Override
    protected List<UrlInfoHolder> getMovieSubtitleWithFileName(String fileName, Language lang, boolean singleMatch) throws SubtitleFetchingException {
        try {
            String fileNameWithoutExtension = context.getFileHelper().getNameWithoutExtension(fileName);

            String htmlContent = stringHttpClient.doGet(new URI(String.format(SEARCH_URL, URLEncoder.encode(fileNameWithoutExtension, "UTF-8"))), getLanguageCookieStore(lang));
            Matcher m = getSubtitlesMatcher(htmlContent);

            // Single match accepts only a listed name equal to the file name without extension,
            // ignoring case. No metadata or HD check is made, and the first such row is returned.
            if (singleMatch) {
                while (m.find()) {
                    if (m.group(2).equalsIgnoreCase(fileNameWithoutExtension)) {
                        UrlInfoHolder match = getUrlInfo(m.group(2) + DEFAULT_EXT, m.group(1));
                        return Arrays.asList(match);
                    }
                }

                return null;
            } else { // multi match
                // Every row is kept without filtering. Because the holders pass through a HashSet,
                // the returned list is not in page order.
                Set<UrlInfoHolder> matches = new HashSet<UrlInfoHolder>();

                while (m.find()) {
                    final String downloadUrl = m.group(1);
                    final String name = m.group(2);

                    matches.add(new UrlInfoMatch(name, getName(), lang) {
                        @Override
                        public UrlInfo getUrlInfo() throws Exception {
                            return SubsceneSubsFetcher.this.getUrlInfo(name + DEFAULT_EXT, downloadUrl);
                        }
                    });
                }

                return new ArrayList<UrlInfoHolder>(matches);
            }
        } catch (SubtitleFetchingException e) {
            throw e;
        } catch (Exception e) {
            throw new SubtitleFetchingException(context.getString(R.string.error_fetching_movie_subtitle, fileName), e);
        }
    }

    @Override
    protected List<UrlInfoHolder> getTvShowSubtitleWithHash(VideoFileMetadata metadata, Language lang, boolean singleMatch)
            throws SubtitleFetchingException {
        // Hash-based lookup is not offered by this fetcher, and both hash entry points throw.
        throw new UnsupportedOperationException();
    }

    @Override
    protected List<UrlInfoHolder> getMovieSubtitleWithHash(MightySubsFile videoFile, Language lang, boolean singleMatch) throws SubtitleFetchingException {
        throw new UnsupportedOperationException();
    }
}
