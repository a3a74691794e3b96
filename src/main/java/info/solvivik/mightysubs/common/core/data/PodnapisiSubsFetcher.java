/*
 * Finds TV episode subtitles through a web search that answers in XML, and builds download info
 * for the results. getTvShowSubtitleWithMetadata turns the language into a numeric code and tries
 * each show-name variant until a search reports hits. It then walks every result page and gathers
 * all subtitle nodes. In single-match mode, findMatch picks one subtitle, first with release-group
 * matching and then without; otherwise each release name becomes a match whose download info is
 * looked up only when asked. Hash search is unsupported, movie search reports itself unavailable,
 * and one XPath instance serves every query.
 */
package info.solvivik.mightysubs.common.core.data;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.exception.MovieSearchNotAvailableException;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.data.exception.UnsupportedLanguageException;
import info.solvivik.mightysubs.common.core.http.TransformStreamException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.show.EpisodeId;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PodnapisiSubsFetcher extends HttpSubsFetcher
{
    /**
     * Tag names below are evaluated relative to a single subtitle node, while the two absolute
     * paths are read from the whole result document.
     */
    private static final String SUBTITLE_NODE = "subtitle";
    private static final String RELEASE_NODE = "release";
    private static final String EPISODE_NODE = "tvEpisode";
    private static final String SEASON_NODE = "tvSeason";
    private static final String PID_NODE = "pid";
    private static final String FLAGS_NODE = "flags";
    /**
     * Its number is used as the count of result pages to fetch.
     */
    private static final String COUNT_NODE = "/results/pagination/count";
    /**
     * A value above zero means the search found something; a missing node yields NaN, which
     * compares false, so it counts as no results.
     */
    private static final String RESULTS_NODE = "/results/pagination/results";
    private static final String BASE_URL = "https://www.podnapisi.net";
    /**
     * The seven placeholders are filled in order with the language code, the URL-encoded show
     * name, season, episode, 1 or 0 for HD, the page number and the hearing-impaired flag from
     * getHiParam.
     */
    private static final String SEARCH_URL = BASE_URL + "/ppodnapisi/search?sJ=%d&sK=%s&sTS=%d&sTE=%d&sOH=%d&sXML=1&page=%d&sOI=%d";
    /**
     * The placeholder takes the pid read from a subtitle node.
     */
    private static final String DOWNLOAD_URL = BASE_URL + "/subtitles/%s/download";
    private static final String DEFAULT_EXT = ".srt";
    /**
     * Created once in the constructor and shared by every method; each query compiles its
     * expression again on each call.
     */
    private XPath xPath = null;

    public PodnapisiSubsFetcher(MightySubsApplication context, int id, String name)
    {
        super(context, id, name);

        xPath = XPathFactory.newInstance().newXPath();
    }

    @Override
    protected List<UrlInfoHolder> getTvShowSubtitleWithMetadata(
            final VideoFileMetadata metadata,
            Language lang,
            boolean singleMatch)
            throws SubtitleFetchingException
    {
        try
        {
            // Numeric code sent as the first search parameter; any language not listed throws
            // before any request is made.
            int language;
            switch (lang)
            {
                case EN: language = 2; break;
                case BR: language = 48; break;
                case BG: language = 33; break;
                case HR: language = 38; break;
                case NL: language = 23; break;
                case FR: language = 8; break;
                case DE: language = 5; break;
                case EL: language = 16; break;
                case IW: language = 22; break;
                case IN: language = 54; break;
                case IT: language = 9; break;
                case NB: language = 3; break;
                case FA: language = 52; break;
                case PL: language = 26; break;
                case PT: language = 32; break;
                case RO: language = 13; break;
                case ES: language = 28; break;
                case SV: language = 25; break;
                case AR: language = 12; break;
                case RU: language = 27; break;
                case CS: language = 7; break;
                case VI: language = 51; break;
                default : throw new UnsupportedLanguageException(context.getString(R.string.unsupported_language));
            }

            // doc and showName outlive the name loop so that pagination continues with the page
            // and the name that produced hits.
            Document doc = null;
            boolean hasResults = false;
            int currentPage = 1;
            String showName = null;
            // Names are tried in order and the loop stops at the first search with results; if
            // none has results the method returns null.
            for (String currentName : getShowNamePossibilities(metadata.getShowName()))
            {
                showName = currentName;

                doc = xmlHttpClient.doGet(
                        new URI(
                                String.format(
                                        SEARCH_URL,
                                        language,
                                        URLEncoder.encode(currentName, "UTF-8"),
                                        metadata.getEpId().getSeasonNb(),
                                        metadata.getEpId().getEpisodeNb(),
                                        metadata.isHD() ? 1 : 0,
                                        currentPage,
                                        getHiParam(context.getPreferencesHelper().getHearingImpairedSubtitlesSetting()))));

                hasResults = hasResults(doc);

                if (hasResults)
                    break;
            }

            if (!hasResults)
                return null;

            List<Node> results = new ArrayList<>();
            boolean lastPage = false;
            // XPathConstants.NUMBER gives a Double; with a count of 3, page 1 is already held,
            // pages 2 and 3 are fetched, and the loop ends once currentPage reaches 4.
            int pages = ((Double) xPath.compile(COUNT_NODE + "/text()").evaluate(
                    doc, XPathConstants.NUMBER)).intValue();
            do
            {
                NodeList subtitles = doc.getElementsByTagName(SUBTITLE_NODE);
                for (int i = 0; i < subtitles.getLength(); i++)
                    results.add(subtitles.item(i));
                currentPage++;
                // With a count of 0 or 1, currentPage becomes 2, so only the first page's
                // subtitles are collected and no further request is made.
                lastPage = currentPage > pages;

                if (currentPage <= pages)
                {
                    doc = xmlHttpClient.doGet(
                            new URI(
                                    String.format(
                                            SEARCH_URL, language,
                                            URLEncoder.encode(showName, "UTF-8"),
                                            metadata.getEpId().getSeasonNb(),
                                            metadata.getEpId().getEpisodeNb(),
                                            metadata.isHD() ? 1 : 0,
                                            currentPage,
                                            getHiParam(context.getPreferencesHelper().getHearingImpairedSubtitlesSetting()))));
                }
            }
            while (!lastPage);

            // Strict matching with the release group runs first; only if it finds nothing is a
            // looser pass run without the group.
            if (singleMatch)
            {
                UrlInfo currentMatch = findMatch(metadata, results, true);

                if (currentMatch == null)
                {
                    currentMatch = findMatch(metadata, results, false);
                }

                return currentMatch != null ? Arrays.asList(currentMatch) : null;
            }
            else
            {
                final List<UrlInfoHolder> matches = new ArrayList<>();
                for (Node subtitle : results)
                {
                    // The release text may hold one name or several names separated by whitespace.
                    String releases = ((String) xPath.compile(RELEASE_NODE + "/text()")
                            .evaluate(subtitle, XPathConstants.STRING)).trim();

                    if (!releases.trim().isEmpty())
                    {
                        final String[] filenames;
                        // The text is split only when the show name occurs at an index above 0;
                        // for example, "Show.S01E02.720p Show.S01E02.HDTV" with name "Show" splits
                        // into two names, while text where the name appears only at the start
                        // stays whole.
                        if (releases.lastIndexOf(showName) > 0)
                            filenames = releases.split("\\s");
                        else
                            filenames = new String[] {releases};

                        // Every release name from one subtitle node shares this pid, so they all
                        // lead to the same download.
                        final String pid = (String) xPath.compile(PID_NODE + "/text()")
                                .evaluate(subtitle, XPathConstants.STRING);
                        for (final String currentFilename : filenames)
                        {
                            // When several release names are listed, skip the ones without a dot
                            if (filenames.length != 1 && currentFilename.indexOf(".") == -1)
                                continue;

                            // Looking up the download info requires an extra request, so it is
                            // deferred until a caller invokes getUrlInfo on the chosen match.
                            UrlInfoMatch match = new UrlInfoMatch(currentFilename, getName(), lang)
                            {
                                @Override
                                public UrlInfo getUrlInfo() throws Exception
                                {
                                    return PodnapisiSubsFetcher.this.getUrlInfo(currentFilename, pid);
                                }
                            };

                            matches.add(match);
                        }
                    }
                }

                // This branch can return an empty list. The singleMatch branch returns null instead.
                return matches;
            }
        }
        catch (SubtitleFetchingException sfe)
        {
            // Rethrown unchanged so its specific message is not wrapped a second time.
            throw sfe;
        }
        catch (Exception e)
        {
            // Any other failure, such as a URI, encoding, XPath or HTTP error, is wrapped with the
            // episode id and pretty name in the message.
            throw new SubtitleFetchingException(
                    context.getString(
                            R.string.error_fetching_tvshow_subtitle,
                            metadata.getEpId(),
                            metadata.getPrettyName()),
                    e);
        }
    }

    /**
     * Returns info for the first subtitle and release name that pass, in result order, or null
     * when none do.
     */
    private UrlInfo findMatch(VideoFileMetadata metadata, List<Node> results, boolean useGroup) throws Exception
    {
        // Release names carry no extension, so the video name is compared without its extension.
        String videoFileName = context.getFileHelper().getNameWithoutExtension(metadata.getFileName());
        for (Node subtitle : results)
        {
            String flags = (String) xPath.compile(FLAGS_NODE + "/text()")
                    .evaluate(subtitle, XPathConstants.STRING);

            // Since ^ binds tighter than &&, the test skips a subtitle only when the setting is
            // not WHATEVER and the ONLY_HI choice disagrees with an "h" in the flags: ONLY_HI
            // keeps flagged subtitles only, and any other non-WHATEVER setting keeps unflagged
            // ones only.
            if (context.getPreferencesHelper().getHearingImpairedSubtitlesSetting() !=
                    PreferenceHelper.HearingImpairedSetting.WHATEVER &&
                (context.getPreferencesHelper().getHearingImpairedSubtitlesSetting() ==
                    PreferenceHelper.HearingImpairedSetting.ONLY_HI
                ) ^ flags.contains("h"))
            {
                continue;
            }

            String[] currentFilenames = ((String) xPath.compile(RELEASE_NODE + "/text()")
                    .evaluate(subtitle, XPathConstants.STRING)).trim()
                    .split("\\s");
            String pid = (String) xPath.compile(PID_NODE + "/text()")
                    .evaluate(subtitle, XPathConstants.STRING);
            for (String currentFilename : currentFilenames)
            {
                // An exact name match wins at once and bypasses the episode and HD checks.
                if (videoFileName.equalsIgnoreCase(currentFilename))
                    return getUrlInfo(currentFilename + DEFAULT_EXT, pid);
                // Otherwise the subtitle's season and episode, the HD status and the name match
                // with or without the group must all agree.
                if (checkEpisodeId(metadata.getEpId(), subtitle) &&
                        metadata.isHD() == isAHDFile(currentFilename) &&
                        isAMatch(metadata, currentFilename, useGroup))
                {
                    // The default extension is appended because the release name has none.
                    return getUrlInfo(currentFilename + DEFAULT_EXT, pid);
                }
            }
        }

        return null;
    }

    /**
     * A missing season or episode node evaluates to NaN, whose intValue is 0, so it matches only
     * an episode id of 0.
     */
    private boolean checkEpisodeId(EpisodeId epId, Node subtitle)
            throws XPathExpressionException
    {
        Double season = (Double) xPath.compile(SEASON_NODE + "/text()").evaluate(
                subtitle,
                XPathConstants.NUMBER);

        Double episode = (Double) xPath.compile(EPISODE_NODE + "/text()").evaluate(
                subtitle,
                XPathConstants.NUMBER);

        return epId.getSeasonNb() == season.intValue() &&
                epId.getEpisodeNb() == episode.intValue();
    }

    private boolean hasResults(Document doc) throws XPathExpressionException
    {
        return ((Double) xPath.compile(RESULTS_NODE + "/text()").evaluate(
                doc,
                XPathConstants.NUMBER) > 0);
    }

    /**
     * Fetches the download URL expecting HTTP 200, and the compression type is chosen from the
     * extension of the returned attachement name.
     */
    private UrlInfo getUrlInfo(String filename, String pid)
            throws TransformStreamException, IOException, URISyntaxException
    {
        String url = String.format(DOWNLOAD_URL, pid);
        String attachement = getAttachement(url, HttpURLConnection.HTTP_OK);
        UrlInfo.CompressionType compressType = UrlInfo.CompressionType.fromExt(
                context.getFileHelper().getExtension(attachement));
        return new UrlInfo(
                new URI(url),
                filename,
                compressType);
    }

    /**
     * ONLY_HI sends 1; every other setting, WHATEVER included, sends 0, so filtering of non-HI
     * subtitles happens only locally in findMatch.
     */
    private int getHiParam(PreferenceHelper.HearingImpairedSetting setting)
    {
        switch (setting)
        {
            case ONLY_HI: return 1;
            default: return 0;
        }
    }

    /**
     * Hash lookup is not offered by this fetcher and fails with an unchecked exception.
     */
    @Override
    protected List<UrlInfoHolder> getTvShowSubtitleWithHash(VideoFileMetadata metadata, Language lang,
            boolean singleMatch) throws SubtitleFetchingException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected List<UrlInfoHolder> getMovieSubtitleWithHash(MightySubsFile videoFile, Language lang,
            boolean singleMatch) throws SubtitleFetchingException
    {
        // Both movie lookups report the feature as unavailable through a
        // SubtitleFetchingException-family exception naming this fetcher.
        throw new MovieSearchNotAvailableException(
                context.getString(R.string.movie_search_not_available, getName()));
    }

    @Override
    protected List<UrlInfoHolder> getMovieSubtitleWithFileName(String movieName, Language lang,
            boolean singleMatch) throws SubtitleFetchingException
    {
        throw new MovieSearchNotAvailableException(
                context.getString(R.string.movie_search_not_available, getName()));
    }
}
