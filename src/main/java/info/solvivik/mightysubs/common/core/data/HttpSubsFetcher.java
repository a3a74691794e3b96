/*
 * Gives subtitle fetchers that work over HTTP a shared base: the constructor takes the
 * application's HttpClientHelper and wraps it in typed clients (JSON, string, file, zip, XML) for
 * subclasses to use. The public match methods run a hash search when the active profile type
 * supports it, then a metadata or file-name search, both through abstract hooks, and merge what
 * they return. The single-subtitle methods ask for one match, take the first entry and download it
 * through the file client. Protected helpers resolve attachment names with HEAD requests, build
 * show-name variants, spot HD names, buffer streams and compare release groups or quality. Two
 * fetchers are equal when their ids are equal.
 */
package info.solvivik.mightysubs.common.core.data;

import android.util.Log;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.data.exception.UnvailableSubtitleException;
import info.solvivik.mightysubs.common.core.http.HttpClient;
import info.solvivik.mightysubs.common.core.http.HttpClientFactory;
import info.solvivik.mightysubs.common.core.http.HttpClientHelper;
import info.solvivik.mightysubs.common.core.http.TransformStreamException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.show.Language;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.w3c.dom.Document;

public abstract class HttpSubsFetcher implements SubsFetcher
{
    /**
     * Supplies localized log and error strings, the preferences that decide whether hash search
     * runs, and the file helper used to read redirect extensions.
     */
    protected MightySubsApplication context;
    /**
     * Identity used by equals, so two fetchers with the same id count as the same fetcher.
     */
    private int id;
    private String name;
    /**
     * Shared helper whose underlying client getAttachement reconfigures, turning redirects off and
     * back on around each HEAD request.
     */
    protected HttpClientHelper httpClientHelper;
    protected HttpClient<JSONObject> jsonHttpClient;
    protected HttpClient<String> stringHttpClient;
    /**
     * Private because only downloadFile uses it.
     */
    private HttpClient<File> fileHttpClient;
    protected HttpClient<ZipFile> zipHttpClient;
    protected HttpClient<Document> xmlHttpClient;

    /**
     * All five typed clients are built from the helper taken from context, so context must be
     * non-null and already hold its helper.
     */
    public HttpSubsFetcher(MightySubsApplication context, int id, String name)
    {
        this.context = context;
        this.id = id;
        this.name = name;
        this.httpClientHelper = context.getHttpClientHelper();

        jsonHttpClient = HttpClientFactory.getJsonHttpClient(httpClientHelper);
        stringHttpClient = HttpClientFactory.getStringHttpClient(httpClientHelper);
        fileHttpClient = HttpClientFactory.getFileHttpClient(httpClientHelper, context);
        zipHttpClient = HttpClientFactory.getZipHttpClient(httpClientHelper, context);
        xmlHttpClient = HttpClientFactory.getXmlHttpClient(httpClientHelper);
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Log prefix; a fetcher named N gives "[N] ".
     */
    protected String getPrefix()
    {
        return "[" + name + "] ";
    }

    /**
     * Puts the language's enum constant name in front of the fetcher name, giving "[LANG][N] ".
     */
    protected String getPrefix(Language lang)
    {
        return "[" + lang.name() + "][" + name + "] ";
    }

    /**
     * Download a subtitle from hash match or metadata match if available
     * @return the downloaded subtitle
     * @throws SubtitleFetchingException if no subtitle is available or the download fails
     */
    @Override
    public File getTvShowSubtitle(VideoFileMetadata metadata, Language lang)
            throws SubtitleFetchingException
    {
        // With singleMatch true the private search either returns a non-empty list or throws, so
        // get(0) below always has an element.
        List<UrlInfoHolder> matches = getTvShowSubtitleMatches(metadata, lang, true);

        Log.i("MightySubs", getPrefix(lang) + context.getString(R.string.subtitle_selected, matches.get(0).getFileName()));

        try
        {
            Log.i("MightySubs", getPrefix(lang) + context.getString(R.string.tvshow_subtitle_downloading, metadata.getEpId(), metadata.getPrettyName()));
            // Only the first match is downloaded, and hash results come before metadata results in
            // the list.
            return downloadFile(matches.get(0).getUrlInfo());
        }
        catch (SubtitleFetchingException e)
        {
            // Rethrown as is so that an unavailable-subtitle or fetch error keeps its own message
            // instead of being wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new SubtitleFetchingException(
                    context.getString(R.string.error_fetching_tvshow_subtitle, metadata.getEpId(), metadata.getPrettyName()), e);
        }
    }

    @Override
    public List<UrlInfoHolder> getTvShowSubtitleMatches(VideoFileMetadata metadata, Language lang)
            throws SubtitleFetchingException
    {
        // Collects every result from both searches; unlike the single-subtitle path, an empty list
        // is returned rather than thrown.
        return getTvShowSubtitleMatches(metadata, lang, false);
    }

    /**
     * With singleMatch false, hash and metadata results are merged, hash first. With singleMatch
     * true, the metadata search runs only when the hash search gave null. Only null counts as "no
     * result": an empty list from the hash search still skips the metadata search, and then counts
     * as no subtitle.
     */
    private List<UrlInfoHolder> getTvShowSubtitleMatches(VideoFileMetadata metadata, Language lang, boolean singleMatch)
            throws SubtitleFetchingException
    {
        List<UrlInfoHolder> matches = null;

        try
        {
            // When the profile type disallows hash search, or the subclass throws
            // UnsupportedOperationException, matches stays null and the metadata search below
            // always runs.
            if(context.getPreferencesHelper().getActiveProfile().getType().isHashSearchSupported())
            {
                Log.i("MightySubs", getPrefix(lang) + context.getString(R.string.get_url_hash, metadata.getFileName()));
                matches = getTvShowSubtitleWithHash(metadata, lang, singleMatch);
            }
            else
            {
                Log.w("MightySubs", context.getString(R.string.get_subtitles_hash_not_supported, context.getPreferencesHelper().getActiveProfile().getType().getLabel()));
            }
        }
        catch (UnsupportedOperationException e)
        {
            Log.w("MightySubs", context.getString(R.string.get_subtitles_hash_not_implemented, name));
        }

        if(!singleMatch || matches == null)
        {
            try
            {
                Log.i("MightySubs", getPrefix(lang) + context.getString(R.string.get_url_metadata, metadata.getFileName()));

                List<UrlInfoHolder> tempMatches = getTvShowSubtitleWithMetadata(metadata, lang, singleMatch);

                // A new list is made only when the hash search gave null, so metadata results are
                // appended after any hash results in the list the hash hook returned.
                if(matches == null && tempMatches != null)
                    matches = new ArrayList<UrlInfoHolder>();

                if(tempMatches != null)
                    matches.addAll(tempMatches);
            }
            catch (UnsupportedOperationException e)
            {
                Log.w("MightySubs", context.getString(R.string.get_subtitles_metadata_not_implemented, name));
            }
        }

        // Thrown when neither search produced a list, or when a single match is wanted and the list
        // is empty. Otherwise an empty list is returned to the caller as is.
        if(matches == null || (singleMatch && matches.isEmpty()))
            throw new UnvailableSubtitleException(context.getString(R.string.error_tvshow_subtitle_not_available, metadata.getEpId(), metadata.getPrettyName()));
        else
            return matches;
    }

    /**
     * Download a subtitle from hash match or file name match if available
     * @return the downloaded subtitle
     * @throws SubtitleFetchingException if no subtitle is available or the download fails
     */
    @Override
    public File getMovieSubtitle(MightySubsFile videoFile, Language lang)
            throws SubtitleFetchingException
    {
        // Follows the TV-show path: the first of the matches is downloaded, and non-subtitle
        // errors are wrapped with the video's file name.
        List<UrlInfoHolder> matches = getMovieSubtitleMatches(videoFile, lang, true);

        Log.i("MightySubs", getPrefix(lang) + context.getString(R.string.subtitle_selected, matches.get(0).getFileName()));

        try
        {
            Log.i("MightySubs", getPrefix(lang) + context.getString(R.string.movie_subtitle_downloading, videoFile.getFileName()));
            return downloadFile(matches.get(0).getUrlInfo());
        }
        catch (SubtitleFetchingException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SubtitleFetchingException(
                    context.getString(R.string.error_fetching_movie_subtitle, videoFile.getFileName()), e);
        }
    }

    @Override
    public List<UrlInfoHolder> getMovieSubtitleMatches(MightySubsFile videoFile, Language lang)
            throws SubtitleFetchingException
    {
        // The multi-result variant; an empty list is returned to the caller instead of throwing.
        return getMovieSubtitleMatches(videoFile, lang, false);
    }

    /**
     * Same control flow as the TV-show search, except that the second search receives only the
     * video's file name rather than parsed metadata.
     */
    private List<UrlInfoHolder> getMovieSubtitleMatches(MightySubsFile videoFile, Language lang, boolean singleMatch)
            throws SubtitleFetchingException
    {
        List<UrlInfoHolder> matches = null;

        try
        {
            if(context.getPreferencesHelper().getActiveProfile().getType().isHashSearchSupported())
            {
                Log.i("MightySubs", getPrefix(lang) + context.getString(R.string.get_url_hash, videoFile.getFileName()));
                matches = getMovieSubtitleWithHash(videoFile, lang, singleMatch);
            }
            else
            {
                Log.w("MightySubs", context.getString(R.string.get_subtitles_hash_not_supported, context.getPreferencesHelper().getActiveProfile().getType().getLabel())) ;
            }
        }
        catch (UnsupportedOperationException e)
        {
            Log.w("MightySubs", context.getString(R.string.get_subtitles_hash_not_implemented, name));
        }

        if(!singleMatch || matches == null)
        {
            try
            {
                Log.i("MightySubs", getPrefix(lang) + context.getString(R.string.get_url_metadata, videoFile.getFileName()));
                List<UrlInfoHolder> tempMatches = getMovieSubtitleWithFileName(videoFile.getFileName(), lang, singleMatch);

                if(matches == null && tempMatches != null)
                    matches = new ArrayList<UrlInfoHolder>();

                if(tempMatches != null)
                    matches.addAll(tempMatches);
            }
            catch (UnsupportedOperationException e)
            {
                Log.w("MightySubs", context.getString(R.string.get_subtitles_metadata_not_implemented, name));
            }
        }

        // Throws when neither search yielded a list, or when one match is needed and the merged
        // list is empty.
        if(matches == null || (singleMatch && matches.isEmpty()))
            throw new UnvailableSubtitleException(context.getString(R.string.error_movie_subtitle_not_available, videoFile.getFileName()));
        else
            return matches;
    }

    /**
     * A UrlInfo that already carries a subtitle stream is written out through transformStream;
     * otherwise the file client performs a GET on its URL.
     */
    private File downloadFile(UrlInfo urlInfo) throws IOException, TransformStreamException, URISyntaxException
    {
        if (urlInfo.getSubtitleStream() != null)
            return fileHttpClient.transformStream(urlInfo);
        else
            return fileHttpClient.doGet(urlInfo);
    }

    /**
     * For each hook, returning null means no result and lets the other search run, while throwing
     * UnsupportedOperationException marks that search as not implemented; singleMatch tells the
     * hook whether one result is enough.
     */
    protected abstract List<UrlInfoHolder> getTvShowSubtitleWithHash(VideoFileMetadata videoFileMetadata, Language lang, boolean singleMatch)
            throws SubtitleFetchingException;

    protected abstract List<UrlInfoHolder> getTvShowSubtitleWithMetadata(VideoFileMetadata videoFileMetadata, Language lang, boolean singleMatch)
            throws SubtitleFetchingException;

    protected abstract List<UrlInfoHolder> getMovieSubtitleWithHash(MightySubsFile videoFile, Language lang, boolean singleMatch)
            throws SubtitleFetchingException;

    protected abstract List<UrlInfoHolder> getMovieSubtitleWithFileName(String fileName, Language lang, boolean singleMatch)
            throws SubtitleFetchingException;

    /**
     * Case-insensitive substring test: "Show.S01E01.720P.mkv" and "film.1080p.mkv" give true,
     * "show.480p.mkv" gives false.
     */
    protected boolean isAHDFile(String fileName)
    {
        return fileName.toLowerCase().contains("720p") || fileName.toLowerCase().contains("1080p");
    }

    /**
     * Reads the given stream to its end into memory and returns a new stream over those bytes, so
     * the caller can read the content again after the original is used up; the original is not
     * closed here.
     */
    protected InputStream cloneInputStream(InputStream is) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;

        // read returns -1 only at end of stream; a zero-length read just writes nothing and loops.
        while ((len = is.read(buffer)) > -1 )
        {
            baos.write(buffer, 0, len);
        }

        baos.close();

        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Same lookup with no Referer header.
     */
    protected String getAttachement(String url, int expectedCode) throws URISyntaxException, ClientProtocolException, IOException
    {
        return getAttachement(url, expectedCode, null);
    }

    /**
     * Sends a HEAD request with redirects off, so that a 301 or 302 and its Location header reach
     * this code. It returns an attachment file name, a redirect target, or null for any other
     * outcome.
     */
    protected String getAttachement(String url, int expectedCode, String referer) throws URISyntaxException, ClientProtocolException, IOException
    {
        // This one params object is passed to the shared client twice: once with redirects off,
        // and in the finally block with them back on, so the client is reset whether the method
        // returns, recurses or throws.
        HttpParams params = new BasicHttpParams();

        try
        {
            URI uri = new URI(url);
            HttpHead method = new HttpHead(uri);
            if(referer != null) method.setHeader("Referer", referer);

            HttpClientParams.setRedirecting(params, false);

            httpClientHelper.getHttpClient().setParams(params);

            HttpResponse response = httpClientHelper.getHttpClient().execute(method);

            final int code = response.getStatusLine().getStatusCode();

            // A 200 is accepted only when 200 was expected; a 200 received while a redirect was
            // expected falls through to the error log and null.
            if(code == HttpURLConnection.HTTP_OK && code == expectedCode)
            {
                // Keeps the text after the first "=", with quotes removed. For example,
                // attachment; filename="ep.srt" gives ep.srt. Without that header, as for a plain
                // subtitle reached by a redirect, the last segment of the URL's path is the name.
                Header disposition = response.getFirstHeader("Content-Disposition");
                // split with limit 2 keeps any later "=" in the value, so filename=a=b.srt gives
                // a=b.srt.
                String location = disposition == null ? uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1)
                        : disposition.getValue().split("=", 2)[1].replaceAll("\"", "").trim();
                Log.d("MightySubs", getPrefix() + "Attachement found : " + location);

                return location;
            }

            // Only 301 and 302 are handled, and only when the caller expected that exact code.
            if ((code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM) && code == expectedCode)
            {
                String location = response.getFirstHeader("Location").getValue().trim();
                Log.d("MightySubs", getPrefix() + "Location found : " + location);

                // if a compression type is known, the redirection leads to the sub file, otherwise, need to perform a 2nd HEAD
                // to check if its a compressed file or a straight sub file
                return UrlInfo.CompressionType.fromExt(context.getFileHelper().getExtension(location)) == UrlInfo.CompressionType.NONE ?
                        getAttachement(location, HttpURLConnection.HTTP_OK, referer) : location;
            }

            // Every other status, or a status that differs from expectedCode, is logged here and
            // the method returns null.
            Log.e("MightySubs", getPrefix() + "Unexpected " + code + " code");
        }
        finally
        {
            HttpClientParams.setRedirecting(params, true);
            httpClientHelper.getHttpClient().setParams(params);
        }

        return null;
    }

    /**
     * The given name always comes first, followed by two variants. "Tron Legacy 2010" gives [Tron
     * Legacy 2010, Tron Legacy (2010), Tron Legacy]. "The Newsroom us" gives [The Newsroom us, The
     * Newsroom (us), The Newsroom]. "Lost" gives [Lost, Lost (us), Lost us].
     */
    protected List<String> getShowNamePossibilities(String showName)
    {
        List<String> result = new ArrayList<String>();
        result.add(showName);

        // The lazy first group with the end anchor captures only the trailing run of digits, so
        // "Show 2 24" gives group 1 "Show 2" and group 2 "24". The case flag only matters for the
        // "us" pattern.
        Matcher m = Pattern.compile("(.+?)\\s+([0-9]+)$", Pattern.CASE_INSENSITIVE).matcher(showName);

        // Tron Legacy 2010 => Tron Legacy (2010)
        if(m.find())
        {
            result.add(m.group(1) + " (" + m.group(2) + ")");
            result.add(m.group(1));
        }
        else // The Newsroom us => The Newsroom (us), The Newsroom us
        {
            // Matches a trailing "us" in any case, such as "US", but the variants are always
            // written as lowercase "us".
            m = Pattern.compile("(.+?)\\s+us$", Pattern.CASE_INSENSITIVE).matcher(showName);
            if(m.find())
            {
                result.add(m.group(1) + " (us)");
                result.add(m.group(1));
            }
            else
            {
                result.add(showName + " (us)");
                result.add(showName + " us");
            }
        }

        return result;
    }

    /**
     * Check if given subtitle file name is correspondent to given video file
     * @param videoFileMetadata
     * @param subtitleFileName
     * @param hasGroup : Indicates if subtitle group is available to match. Otherwise, VideoQuality is used
     * @return true if matched, false otherwise
     */
    protected boolean isAMatch(VideoFileMetadata videoFileMetadata, String subtitleFileName, boolean hasGroup)
    {
        // When hasGroup is true, quality is never checked, and a null group gives false. When
        // hasGroup is false and the video's quality is null, the result is false without looking
        // at the subtitle name.
        boolean result = false;

        if(hasGroup)
        {
            // Case-insensitive containment: group "GRP" matches "show.s01e01.grp.srt".
            result = videoFileMetadata.getGroup() != null && subtitleFileName != null
                         && subtitleFileName.toLowerCase().contains(videoFileMetadata.getGroup().toLowerCase());
        }
        else if(videoFileMetadata.getQuality() != null)
        {
            VideoFileMetadata.VideoQuality subtitleQuality = VideoFileMetadata.VideoQuality.extractQuality(subtitleFileName);
            result = subtitleQuality == videoFileMetadata.getQuality();
        }

        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        // Any SubsFetcher implementation with the same id counts as equal, whatever its class.
        // instanceof already rejects null, so the null check does not change the result.
        return o != null && o instanceof SubsFetcher && ((SubsFetcher)o).getId() == id;
    }
}
