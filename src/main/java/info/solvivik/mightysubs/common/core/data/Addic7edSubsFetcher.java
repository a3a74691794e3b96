/*
 * Fetches TV-show subtitles from a subtitle website by scraping its HTML. getShowId loads the show
 * list, logging in first when a username is set and the page lacks a logout link, then finds the
 * show's numeric id. The requested language becomes one or more site language ids, the season page
 * is fetched with HD and hearing-impaired filters, and completed rows for the episode are read
 * with a regex. In list mode each row becomes a holder that downloads only when asked; in single
 * mode findMatch downloads the first acceptable row at once. Hash and movie searches are not
 * supported.
 */
package info.solvivik.mightysubs.common.core.data;

import android.util.Log;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.exception.DownloadThresholdReachedException;
import info.solvivik.mightysubs.common.core.data.exception.MovieSearchNotAvailableException;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.data.exception.UnknownShowException;
import info.solvivik.mightysubs.common.core.data.exception.UnsupportedLanguageException;
import info.solvivik.mightysubs.common.core.http.TransformStreamException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

public class Addic7edSubsFetcher extends HttpSubsFetcher
{
    /**
     * Also prefixed to the relative download links taken from the season page.
     */
    private static final String BASE_URL = "https://www.addic7ed.com";

    /**
     * Filled with the show id, season number, 1 or 0 for HD, the encoded language ids and the
     * value from getHiParam.
     */
    private static final String GET_SUBS_URL = BASE_URL + "/show/%s?season=%d&hd=%d&langs=%s&hi=%d";

    private static final String SHOWS_URL = BASE_URL + "/ajax_getShows.php";

    private static final String LOGIN_URL = BASE_URL + "/dologin.php";

    public Addic7edSubsFetcher(MightySubsApplication context, int id, String name)
    {
        super(context, id, name);
    }

    @Override
    protected List<UrlInfoHolder> getTvShowSubtitleWithMetadata(final VideoFileMetadata metadata, final Language lang, boolean singleMatch) throws SubtitleFetchingException
    {
        try
        {
            // Also logs in when needed; null means no name variant matched any show in the list.
            String showId = getShowId(metadata.getShowName());
            if (showId == null)
            {
                throw new UnknownShowException(context.getString(R.string.unknown_show, metadata.getPrettyName()));
            }

            // Each language maps to one or more site ids; ES gives three, and any one shown as
            // checked counts as present below. Languages not listed go to the default branch.
            String[] language;
            switch (lang)
            {
                case EN:
                    language = new String[]{"1"};
                    break;
                case BR:
                    language = new String[]{"10"};
                    break;
                case BG:
                    language = new String[]{"35"};
                    break;
                case HR:
                    language = new String[]{"31"};
                    break;
                case NL:
                    language = new String[]{"17"};
                    break;
                case FR:
                    language = new String[]{"8"};
                    break;
                case DE:
                    language = new String[]{"11"};
                    break;
                case EL:
                    language = new String[]{"27"};
                    break;
                case IW:
                    language = new String[]{"23"};
                    break;
                case IN:
                    language = new String[]{"37"};
                    break;
                case IT:
                    language = new String[]{"7"};
                    break;
                case NB:
                    language = new String[]{"29"};
                    break;
                case FA:
                    language = new String[]{"43"};
                    break;
                case PL:
                    language = new String[]{"21"};
                    break;
                case PT:
                    language = new String[]{"9"};
                    break;
                case RO:
                    language = new String[]{"26"};
                    break;
                case ES:
                    language = new String[]{"4", "5", "6"};
                    break;
                case SV:
                    language = new String[]{"18"};
                    break;
                case AR:
                    language = new String[]{"38"};
                    break;
                case RU:
                    language = new String[]{"19"};
                    break;
                case CS:
                    language = new String[]{"14"};
                    break;
                case VI:
                    language = new String[]{"45"};
                    break;

                default:
                    throw new UnsupportedLanguageException(context.getString(R.string.unsupported_language));

            }

            // "%7C" is the URL encoding of "|", used before, between and after the ids: ES gives
            // "%7C4%7C5%7C6%7C".
            String languageParam = "%7C";
            for (String l : language)
            {
                languageParam += l + "%7C";
            }

            UrlInfo urlInfo = new UrlInfo(new URI(String.format(GET_SUBS_URL, showId, metadata.getEpId().getSeasonNb(), metadata.isHD() ? 1 : 0, languageParam,
                    getHiParam(context.getPreferencesHelper().getHearingImpairedSubtitlesSetting()))));
            urlInfo.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
            // The season page's own URL is sent as the Referer.
            urlInfo.addHeader("Referer", urlInfo.getUrl().toString());
            String htmlContent = stringHttpClient.doGet(urlInfo);
            boolean present = false;
            // present becomes true if the page shows any requested language checkbox as checked;
            // once true, the rest of the loop skips find.
            for (String l : language)
            {
                Pattern p = Pattern.compile("<input\\s*checked=\"checked\"\\s*id=\"lang" + l + "\"");
                Matcher m = p.matcher(htmlContent);
                present = present || m.find();
            }

            // No checked language returns null, not an empty list.
            if (!present)
                return null;

            // Matches only rows with this exact season and episode number whose status cell reads
            // Completed. Group 1 is the version cell, group 2 the cell after the status (non-empty
            // means hearing impaired) and group 3 the relative download link. DOTALL lets .*?
            // cross line breaks.
            Pattern p = Pattern.compile("<tr\\s*class=\"epeven completed\"><td>" + metadata.getEpId().getSeasonNb() + "</td><td>" + metadata.getEpId().getEpisodeNb()
                    + "</td><td><a.*?</td><td\\s*class=\"c\">(.*?)</td>.*?<td\\s*class=\"c\">Completed</td><td\\s*class=\"c\">(.*?)</td>.*?<td\\s*class=\"c\"><a\\s*href=\"(.*?)\">Download</a></td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = p.matcher(htmlContent);

            // Each row becomes a holder whose download waits until getUrlInfo is called on it;
            // partialUrl is final so the anonymous class can capture it.
            if (!singleMatch)
            {
                List<UrlInfoHolder> matches = new ArrayList<UrlInfoHolder>();

                while (m.find())
                {
                    String version = m.group(1);
                    if (version == null || version.trim().isEmpty())
                    {
                        version = "?";
                    }

                    boolean hi = (m.group(2) != null && m.group(2).length() > 0);

                    final String partialUrl = m.group(3);

                    // The label is the show name, episode id, " HI " when flagged, then the
                    // version, with "?" for a blank version.
                    matches.add(new UrlInfoMatch(metadata.getPrettyName() + " " + metadata.getEpId() + (hi ? " HI " : " ") + ": version " + version, getName(), lang) {
                        @Override
                        public UrlInfo getUrlInfo() throws Exception
                        {
                            return Addic7edSubsFetcher.this.getUrlInfo(partialUrl);
                        }

                    });
                }

                return matches;
            }
            else
            {
                // First pass calls isAMatch with useGroup true; only if no row passes is a second
                // pass made with false.
                UrlInfoHolder currentMatch = findMatch(metadata, m, true);
                if (currentMatch == null)
                {
                    currentMatch = findMatch(metadata, m, false);
                }

                return currentMatch != null ? Arrays.asList(currentMatch) : null;
            }
        }
        catch (SubtitleFetchingException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SubtitleFetchingException(context.getString(R.string.error_fetching_tvshow_subtitle, metadata.getEpId(), metadata.getPrettyName()), e);
        }
    }

    private UrlInfo findMatch(VideoFileMetadata metadata, Matcher m, boolean useGroup) throws Exception
    {
        // Resets the shared matcher so the second pass scans from the start instead of from where
        // the first pass ended.
        m.reset();
        while (m.find())
        {
            if (isAMatch(metadata, m.group(1), useGroup))
            {
                // Downloads only the first row that passes, so later matching rows are never
                // fetched.
                return getUrlInfo(m.group(3));
            }
        }
        return null;
    }

    private UrlInfo getUrlInfo(final String partialUrl) throws Exception
    {
        String url = BASE_URL + partialUrl;
        URI uri = new URI(url);
        HttpGet method = new HttpGet(uri);
        method.setHeader("Referer", url);

        HttpResponse response = httpClientHelper.getHttpClient().execute(method);

        Header contentDisp = response.getFirstHeader("Content-Disposition");
        // A response with no Content-Disposition header is treated as the download limit being
        // reached; the body is consumed first so the connection is released.
        if (contentDisp == null)
        {
            Log.e(MightySubsApplication.TAG, getPrefix() + "Download limit has been reached for this provider !");
            response.getEntity().consumeContent();
            throw new DownloadThresholdReachedException(context.getString(R.string.addic7ed_download_threshold_reached));
        }
        // Keeps the text after the first "=" with quotes removed and trimmed: 'attachment;
        // filename="a.srt"' gives "a.srt".
        String attachement = contentDisp.getValue().split("=", 2)[1].replaceAll("\"", "").trim();

        Log.d(MightySubsApplication.TAG, getPrefix() + "Attachement found : " + attachement);

        HttpEntity entity = response.getEntity();
        UrlInfo currentSub;
        InputStream is = null;
        // The finally block closes the stream and consumes the entity even when cloneInputStream
        // throws.
        try
        {
            is = entity.getContent();
            currentSub = new UrlInfo(cloneInputStream(is), attachement);
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
            entity.consumeContent();
        }

        return currentSub;
    }

    private String getShowId(String name) throws TransformStreamException, IOException, URISyntaxException, SubtitleFetchingException
    {
        // The show list search below runs on this same page, fetched before any login.
        String htmlContent = stringHttpClient.doGet(new URI(SHOWS_URL));

        // Wrong credentials fail the whole search with a SubtitleFetchingException.
        if (!this.isLoggedIn(htmlContent))
        {
            if (!login())
            {
                throw new SubtitleFetchingException(context.getString(R.string.addic7ed_wrong_credentials));
            }
            else
            {
                Log.d(MightySubsApplication.TAG, getPrefix() + "Login OK");
            }
        }
        else
        {
            Log.d(MightySubsApplication.TAG, getPrefix() + "No credentials or already logged in");
        }

        // Tries each name variant in order and returns the id of the first one listed.
        for (String showName : this.getShowNamePossibilities(name))
        {
            // Quoted, so the whole name matches literally: "Show (2010)", "Who?" or "A+B".
            showName = Pattern.quote(showName);
            Pattern p = Pattern.compile("<option\\s*value=\"([0-9]+)\"\\s*>\\s*" + showName + "\\s*</option>", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(htmlContent);

            if (m.find())
            {
                return m.group(1);
            }
        }

        return null;
    }

    /**
     * True when no username is configured, so no login is tried, or when the page has a logout
     * link.
     */
    private boolean isLoggedIn(String content)
    {
        return this.context.getPreferencesHelper().getAddic7edUsername() == null || this.context.getPreferencesHelper().getAddic7edUsername().isEmpty()
                || content.contains("href=\"/logout.php\"");
    }

    /**
     * Posts the stored username and password with remember set to 1; success means the reply has
     * neither known error phrase.
     */
    private boolean login() throws TransformStreamException, IOException, URISyntaxException
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", this.context.getPreferencesHelper().getAddic7edUsername()));
        params.add(new BasicNameValuePair("password", this.context.getPreferencesHelper().getAddic7edPassword()));
        params.add(new BasicNameValuePair("remember", "1"));

        String result = stringHttpClient.doPost(new UrlInfo(new URI(LOGIN_URL)), null, params);

        return !result.contains("Wrong password") && !result.contains("doesn't exist");
    }

    /**
     * ONLY_HI gives 1, ONLY_NON_HI gives -1 and any other setting 0.
     */
    private int getHiParam(PreferenceHelper.HearingImpairedSetting setting)
    {
        int i;
        switch (setting)
        {
            case ONLY_HI:
                i = 1;
                break;
            case ONLY_NON_HI:
                i = -1;
                break;
            default:
                i = 0;
        }
        return i;
    }

    @Override
    protected List<UrlInfoHolder> getTvShowSubtitleWithHash(VideoFileMetadata metadata, Language lang, boolean singleMatch) throws SubtitleFetchingException
    {
        // Unlike the movie searches, this throws an unchecked exception, not a
        // SubtitleFetchingException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected List<UrlInfoHolder> getMovieSubtitleWithHash(MightySubsFile videoFile, Language lang, boolean singleMatch) throws SubtitleFetchingException
    {
        throw new MovieSearchNotAvailableException(context.getString(R.string.movie_search_not_available, this.getName()));
    }

    @Override
    protected List<UrlInfoHolder> getMovieSubtitleWithFileName(String baseName, Language lang, boolean singleMatch) throws SubtitleFetchingException
    {
        throw new MovieSearchNotAvailableException(context.getString(R.string.movie_search_not_available, this.getName()));
    }

}
