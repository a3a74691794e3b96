/*
 * Looks up TV-show subtitle download locations through the BetaSeries JSON API, and refuses movie
 * and hash-based lookups. getTvShowSubtitleWithMetadata tries up to three show names in turn: the
 * given name, the name with whitespace removed, then a name found by the show-search endpoint.
 * Each name goes through getSubtitleUrl, which maps the language to a BetaSeries code, requests
 * the subtitle list and turns API error codes into a null result or exceptions. In full-list mode
 * every entry becomes a UrlInfoMatch. Otherwise findMatch, getMatch and checkEpisodeId pick a
 * single entry for the file's episode. The context and jsonHttpClient used throughout are
 * inherited from HttpSubsFetcher.
 */
package info.solvivik.mightysubs.common.core.data;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.UrlInfo.CompressionType;
import info.solvivik.mightysubs.common.core.data.exception.MovieSearchNotAvailableException;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.data.exception.UnknownShowException;
import info.solvivik.mightysubs.common.core.data.exception.UnsupportedLanguageException;
import info.solvivik.mightysubs.common.core.http.TransformStreamException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.show.EpisodeId;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.PreferenceHelper.HearingImpairedSetting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BetaSeries-specific data fetcher.
 */
public class BetaSeriesSubsFetcher extends HttpSubsFetcher {

	private static final String KEY = "&key=YOUR_API_KEY";
	private static final String BASE_URL = "http://api.betaseries.com/";
	/**
	 * Filled with String.format in this order: encoded show name, language code, season, episode.
	 * For example "dexter", VO, 2, 5 gives
	 * subtitles/show/dexter.json?language=VO&season=2&episode=5 followed by KEY.
	 */
	private static final String GET_SUBS_URL = BASE_URL +
	    "subtitles/show/%s.json?language=%s&season=%d&episode=%d" + KEY;
	private static final String SEARCH_SHOW_URL = BASE_URL +
	    "shows/search.json?title=%s" + KEY;
	
	/**
	 * Responses nest everything under root, and lists arrive as objects keyed "0", "1", and so on
	 * rather than as JSON arrays.
	 */
	private static final String ROOT_NODE = "root";
	private static final String SHOWS_NODE = "shows";
	private static final String URL_NODE = "url";
	private static final String SUBTITLES_NODE = "subtitles";
  private static final String ERRORS_NODE = "errors";
	private static final String ERROR_NODE = "error";
	private static final String CODE_NODE = "code";
	private static final String FILE_NODE = "file";
	private static final String CONTENT_NODE = "content";
	private static final String SEASON_NODE = "season";
	private static final String EPISODE_NODE = "episode";

	/**
	 * Only EN and FR have a code, so getSubtitleUrl rejects every other language before any
	 * request is made.
	 */
	private static final String LANG_FR = "VF";
	private static final String LANG_EN = "VO";
	
	public BetaSeriesSubsFetcher(MightySubsApplication app, int id, String name) {
		super(app, id, name);
	}

	@Override
	protected List<UrlInfoHolder> getTvShowSubtitleWithHash(
			VideoFileMetadata metadata, Language language, boolean firstOnly)
			throws SubtitleFetchingException {
		// This is an unchecked exception, unlike the movie methods, so
		// getTvShowSubtitleWithMetadata's wrapping never sees it.
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<UrlInfoHolder> getMovieSubtitleWithHash(
			MightySubsFile videoFile, Language language, boolean firstOnly)
			throws SubtitleFetchingException {
		throw new MovieSearchNotAvailableException(context.getString(R.string.movie_search_not_available, getName()));
	}

	@Override
	protected List<UrlInfoHolder> getMovieSubtitleWithFileName(
			String fileName, Language language, boolean firstOnly)
			throws SubtitleFetchingException {
		throw new MovieSearchNotAvailableException(context.getString(R.string.movie_search_not_available, getName()));
	}

	@Override
	protected List<UrlInfoHolder> getTvShowSubtitleWithMetadata(
			VideoFileMetadata metadata, Language language, boolean firstOnly)
			throws SubtitleFetchingException {
		try {
			List<UrlInfoHolder> match = null;
			try {
				// Only UnknownShowException triggers the fallbacks. A null result (no subtitle) is
				// returned as is, without retrying other names.
				match = getSubtitleUrl(metadata.getShowName(), metadata, language, firstOnly);
			} catch (UnknownShowException e1) {
				// Bad guess, let's try without spaces...
				String showNameWithoutSpace = metadata.getShowName().replaceAll("\\s", "");
				try {
					match = getSubtitleUrl(showNameWithoutSpace, metadata, language, firstOnly);
				} catch (UnknownShowException e2) {
					// Let's find the name in another way
					String BSShowName = getBetaSeriesShowName(metadata.getShowName());
					// A null name means no search candidate produced a result.
					if (BSShowName == null)
						throw new UnknownShowException(context.getString(R.string.unknown_show, metadata.getPrettyName()));
					match = getSubtitleUrl(BSShowName, metadata, language, firstOnly);
				}
			}
			return match;
		} catch (SubtitleFetchingException e) {
			throw e;
		} catch (Exception e) {
			throw new SubtitleFetchingException(context.getString(R.string.error_fetching_tvshow_subtitle, metadata.getEpId().toString(), metadata.getPrettyName()), e);
		} 
	}	
	
	/**
	 * Sends one search request per candidate from getShowNamePossibilities, in order, and returns
	 * the url of the first result "0" for the first candidate that has one. A missing node throws
	 * JSONException, which is treated as no hit. I/O errors propagate to the caller.
	 */
	private String getBetaSeriesShowName(String showName) throws TransformStreamException, IOException, URISyntaxException {
		JSONObject json;
		for (String currentName : getShowNamePossibilities(showName)) {
			json = jsonHttpClient.doGet(new URI(String.format(SEARCH_SHOW_URL, URLEncoder.encode(currentName, "UTF-8"))));
			try {
				return json.getJSONObject(ROOT_NODE).getJSONObject(SHOWS_NODE).getJSONObject("0").getString(URL_NODE);
			} catch (JSONException e) {/* No show found with this name */}
		}
		
		return null;
	}
	
  private List<UrlInfoHolder> getSubtitleUrl(String showName, VideoFileMetadata metadata, Language lang, boolean firstOnly) throws Exception {
    String language;
    switch (lang) {
      case EN:
        language = LANG_EN;
        break;
      case FR:
        language = LANG_FR;
        break;
      default:
        throw new UnsupportedLanguageException(context.getString(R.string.unsupported_language));
    }

		// The show name is URL-encoded as UTF-8 so that spaces and accents form valid query text.
		JSONObject response = jsonHttpClient.doGet(new URI(String.format(GET_SUBS_URL, URLEncoder.encode(showName, "UTF-8"), language, metadata.getEpId().getSeasonNb(), metadata.getEpId().getEpisodeNb())));

		// A response without root or errors throws JSONException here, which the caller wraps.
		if (response.getJSONObject(ROOT_NODE).getJSONObject(ERRORS_NODE).has(ERROR_NODE)) {
			int errorCode = response.getJSONObject(ROOT_NODE).getJSONObject(ERRORS_NODE).getJSONObject(ERROR_NODE).getInt(CODE_NODE);
			switch (errorCode) {
				case 3004: // No subtitle found
					return null;
				case 4001:
					// This is the exception that makes getTvShowSubtitleWithMetadata retry with
					// another name.
					throw new UnknownShowException();
				default:
					String error = response.getJSONObject(ROOT_NODE).getJSONObject(ERRORS_NODE).getJSONObject(ERROR_NODE).getString("content");
					throw new SubtitleFetchingException(context.getString(R.string.error_fetching_tvshow_subtitle, metadata.getEpId(), showName) + " : " + error);
			}
		}
		
		// The full list keeps every entry without checking the season or episode fields, the
		// hearing-impaired setting or isAMatch. Only archive entries are filtered, and only by
		// language.
		if (!firstOnly) {
			int idx = -1;
			List<UrlInfoHolder> matches = new ArrayList<UrlInfoHolder>();
  		// Starting at -1 with a pre-increment tries the keys "0", "1", ... and stops at the first
  		// missing key, so a gap ends the scan.
  		while (response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).has(String.valueOf(++idx))) {
  			String fileName = response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)).getString(FILE_NODE);
  			boolean hasContent = response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)).has(CONTENT_NODE);
        URI downloadUrl = new URI(response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)).getString(URL_NODE));
  			// Without content the file itself is the subtitle and is uncompressed. With content
  			// the file is an archive whose entry names are listed, and the compression comes from
  			// the archive's extension.
  			if (!hasContent) {
  			  UrlInfo urlInfo = new UrlInfo(downloadUrl, fileName, CompressionType.NONE);
  			  matches.add(new UrlInfoMatch(urlInfo, getName(), lang));
  			} else {
    			JSONObject content = response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)).getJSONObject(CONTENT_NODE);
    			int idxContent = -1;
    			while (content.has(String.valueOf(++idxContent))) {
     				String zipEntry = content.getString(String.valueOf(idxContent));
    				if (checkZipEntryLanguage(zipEntry, lang)) {
      			  UrlInfo urlInfo = new UrlInfo(downloadUrl, zipEntry, CompressionType.fromExt(context.getFileHelper().getExtension(fileName)));
      			  matches.add(new UrlInfoMatch(urlInfo, getName(), lang));
    				}
    			}
  			}
  		}
  		
  		return matches;
		}
		
		// The first pass requires the release group to match and the second drops that check. The
		// result is a one-element list or null.
		UrlInfoHolder currentMatch = findMatch(metadata, response, true, lang);
		if (currentMatch == null)
  		currentMatch = findMatch(metadata, response, false, lang);
		
    return currentMatch != null ? Arrays.asList(currentMatch) : null;
	}
	
	/**
	 * Entries are tried in key order, and each archive entry in its own key order. The first one
	 * with the file's season and episode that passes getMatch is returned, or null if none does.
	 */
	private UrlInfo findMatch(VideoFileMetadata metadata, JSONObject response, boolean checkGroup, Language lang) throws Exception {
	  UrlInfo choosenSubtitleUrl = null;
    int idx = -1;
    
    while (response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).has(String.valueOf(++idx))) {
			if (checkEpisodeId(metadata.getEpId(), response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)))) {
				String fileName = response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)).getString(FILE_NODE);
				boolean hasContent = response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)).has(CONTENT_NODE);
				URI downloadUrl = new URI(response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)).getString(URL_NODE));
				if (hasContent) {
					JSONObject content = response.getJSONObject(ROOT_NODE).getJSONObject(SUBTITLES_NODE).getJSONObject(String.valueOf(idx)).getJSONObject(CONTENT_NODE);
					int idxContent = -1;
					while (content.has(String.valueOf(++idxContent))) {
						String zipEntry = content.getString(String.valueOf(idxContent));
						if (checkZipEntryLanguage(zipEntry, lang)) {
							choosenSubtitleUrl = getMatch(metadata, downloadUrl, zipEntry, checkGroup, CompressionType.fromExt(context.getFileHelper().getExtension(fileName)));
							if (choosenSubtitleUrl != null)
								return choosenSubtitleUrl;
						}
					}
				} else {
					choosenSubtitleUrl = getMatch(metadata, downloadUrl, fileName, checkGroup, CompressionType.NONE);
					if (choosenSubtitleUrl != null)
						return choosenSubtitleUrl;
				}
			}
		}
		
		return choosenSubtitleUrl;
	}
	
	/**
	 * EN requires a ".vo.", ".english." or ".en." marker, and FR requires all three to be absent.
	 * For example "show.1x01.EN.srt" passes for EN and fails for FR. Any other language passes
	 * every name.
	 */
	private boolean checkZipEntryLanguage(String zipEntry, Language lang) {
		return (lang != Language.EN || (zipEntry.toLowerCase().contains(".vo.") || 
		                                zipEntry.toLowerCase().contains(".english.") || 
		                                zipEntry.toLowerCase().contains(".en.")))
		    && (lang != Language.FR || (!zipEntry.toLowerCase().contains(".vo.") && 
		                                !zipEntry.toLowerCase().contains(".english.") &&
		                                !zipEntry.toLowerCase().contains(".en.")));
	}
	
	private UrlInfo getMatch(VideoFileMetadata metadata, URI url, String fileName, boolean checkGroup, CompressionType compression) throws URISyntaxException {
		// The operators group as (setting != WHATEVER) && ((setting == ONLY_HI) ^ hasHi). Under
		// ONLY_HI, "a.hi.srt" is kept and "a.srt" is dropped. Under any setting other than ONLY_HI
		// and WHATEVER the reverse holds. WHATEVER keeps both.
		if (// Filter hearing impaired subtitles
		    (context.getPreferencesHelper().getHearingImpairedSubtitlesSetting() != HearingImpairedSetting.WHATEVER
    		  && context.getPreferencesHelper().getHearingImpairedSubtitlesSetting() == HearingImpairedSetting.ONLY_HI ^ fileName.toLowerCase().contains(".hi.")) ||
				// Check the match
    		!isAMatch(metadata, fileName, checkGroup))

      return null;
		
		return new UrlInfo(url, fileName, compression);
	}
	
	private boolean checkEpisodeId(EpisodeId epId, JSONObject subtitleNode) throws JSONException {
		// getInt throws if either field is missing, which aborts the whole search instead of
		// skipping this entry.
		int foundSeasonNb = subtitleNode.getInt(SEASON_NODE);
		int foundEpisodeNb = subtitleNode.getInt(EPISODE_NODE);
		return epId.getSeasonNb() == foundSeasonNb && epId.getEpisodeNb() == foundEpisodeNb;
	}
}
