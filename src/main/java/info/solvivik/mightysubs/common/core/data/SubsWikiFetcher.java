/*
 * Finds TV episode subtitles by scraping a subtitle site's season/episode HTML page, for English
 * and Spanish only. The lookup tries each show-name variant until a page loads without the
 * not-found marker. It then matches release blocks and their language rows with regular
 * expressions. With singleMatch false it returns deferred holders that download only when asked;
 * otherwise it picks one release through findMatch and downloads it at once. Movie and hash
 * searches are refused.
 */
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

public class SubsWikiFetcher extends HttpSubsFetcher {

	private static final String BASE_URL             = "http://www.subswiki.com";
	/**
	 * Any fetched page containing this text is treated as "show not found", and the loop moves on
	 * to the next name variant.
	 */
	private static final String SHOW_NOT_FOUND       = "mysql_result";
	/**
	 * The arguments are the show name with spaces turned into underscores, then the season and
	 * episode numbers. For example, "Some Show" season 2 episode 5 gives BASE_URL +
	 * "/serie/Some_Show/2/5/".
	 */
	private static final String SHOW_SEASON_URL      = BASE_URL + "/serie/%s/%d/%d/";

	public SubsWikiFetcher(MightySubsApplication context, int id, String name) {
		super(context, id, name);
	}

	/**
	 * Only EN and ES reach the scraping code; other languages fall to default and throw
	 * UnsupportedLanguageException. Any exception other than SubtitleFetchingException is wrapped
	 * in one.
	 */
	@Override
	protected List<UrlInfoHolder> getTvShowSubtitleWithMetadata(VideoFileMetadata metadata, Language lang, boolean singleMatch) throws SubtitleFetchingException {
		try {
			switch(lang) {
				case EN:
				case ES:
					boolean found = false;
					String htmlContent = null;
					URI choosenUri = null;
					// Variants are tried in order and the loop stops at the first page without the
					// marker, so choosenUri and htmlContent belong to that page. An empty variant
					// list leaves found false and raises UnknownShowException.
					for (String currentName : getShowNamePossibilities(metadata.getShowName())) {
						String showName = currentName.replace(' ', '_');
						choosenUri = new URI(String.format(SHOW_SEASON_URL, showName, metadata.getEpId().getSeasonNb(), metadata.getEpId().getEpisodeNb()));
						htmlContent = stringHttpClient.doGet(choosenUri);
						found = !htmlContent.contains(SHOW_NOT_FOUND);
						if (found) break;
					}
					if (!found)
						throw new UnknownShowException(context.getString(R.string.unknown_show, metadata.getPrettyName()));

					// Each release block: group 1 = version name, group 2 = release info, group 3 = table of languages
					Pattern releasePattern = Pattern.compile("Versi.+?n\\s*<b>(.*?)</b>.*?<td\\s*class=\"newsDate\"\\s*colspan=\"3\">(.*?)</td>.*?<tr>(.*?)<td>&nbsp;</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
					// Each language row: group 1 = language label, group 2 = relative download link
					Pattern languagePattern = Pattern.compile("<td.*?class=\"language\">(.*?)</td>.*?<a\\s*href=\"(.*?)\".*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
					Matcher matcher = releasePattern.matcher(htmlContent);

					// The season page URL serves as the referer for every download request made
					// from this page.
					String referer = choosenUri.toString();

					// Collects every release and language pair that matches, without downloading
					// anything. The list can be empty, and each holder fetches its attachment only
					// when getUrlInfo is called.
					if (!singleMatch) {
						List<UrlInfoHolder> matches = new ArrayList<UrlInfoHolder>();

						while (matcher.find()) {
							String versionName = matcher.group(1).trim();
							Matcher languageMatcher = languagePattern.matcher(matcher.group(3));
							while (languageMatcher.find()) {
								final String languageStr = languageMatcher.group(1).trim().toLowerCase();
								final String url = BASE_URL + languageMatcher.group(2);
								if (matchLanguage(lang, languageStr)) {
									// Removes the accented "Versión" label and the placeholder
									// size text, so the description shows only the release name.
									final String release = versionName.replace("Versi&oacute;n", "").replace("0.00 megabytes", "").trim();
									matches.add(new UrlInfoMatch(metadata.getPrettyName() + " " + metadata.getEpId() + " : version " + release, getName(), lang) {
										@Override public UrlInfo getUrlInfo() throws Exception {
											return SubsWikiFetcher.this.getUrlInfo(url, referer);
										}
									});
								}
							}
						}
						return matches;
					}

					else {
						// The first pass calls isAMatch on the version name with useGroup true and
						// the second pass with false, while the release info is always checked
						// with true. The method returns null, not an empty list, when neither pass
						// succeeds.
						UrlInfoHolder currentMatch = findMatch(metadata, lang, matcher, languagePattern, referer, true);
						if (currentMatch == null)
							currentMatch =findMatch(metadata, lang, matcher, languagePattern, referer, false);
						return (currentMatch != null) ? Arrays.asList(currentMatch) : null;
					}
				default:
					throw new UnsupportedLanguageException(context.getString(R.string.unsupported_language));
			}
		}
		catch (SubtitleFetchingException e) { throw e; }
		catch (Exception e) {
			throw new SubtitleFetchingException(context.getString(R.string.error_fetching_tvshow_subtitle, metadata.getEpId(), metadata.getPrettyName()), e);
		}
	}

	/**
	 * Resets the shared matcher so that the second pass scans from the start again. Returns the
	 * download for the first matching language row of the first accepted release. If an accepted
	 * release has no matching row, the search continues with the next release; if nothing matches,
	 * it returns null.
	 */
	private UrlInfo findMatch(VideoFileMetadata metadata, Language lang, Matcher matcher, Pattern languagePattern, String referer, boolean useGroup) throws Exception {
		UrlInfo urlInfo = null;
		matcher.reset();
		match_loop:
		while (matcher.find()) {
			String versionName = matcher.group(1).trim();
			String releaseInfo = matcher.group(2).trim();
			if (isAMatch(metadata, versionName, useGroup) || isAMatch(metadata, releaseInfo, true)) {
				Matcher languageMatcher = languagePattern.matcher(matcher.group(3));
				while (languageMatcher.find()) {
					String languageStr = languageMatcher.group(1).trim().toLowerCase();
					String url = BASE_URL + languageMatcher.group(2);
					if (matchLanguage(lang, languageStr)) {
						urlInfo = getUrlInfo(url, referer);
						break match_loop;
					}
				}
			}
		}
		return urlInfo;
	}

	/**
	 * Callers lowercase the label first. ES also accepts "català", so Catalan rows count as
	 * Spanish; any other language yields false.
	 */
	private boolean matchLanguage(Language lang, String languageStr) {
		boolean matched = false;
		switch(lang) {
			case EN:
				matched = languageStr.contains("english");
				break;
			case ES:
				matched = (languageStr.contains("español") || languageStr.contains("català"));
				break;
		}
		return matched;
	}

	/**
	 * Requests the download page expecting HTTP 200 and uses the returned name's extension to
	 * choose the compression type. It also adds the Referer header to the result for the later
	 * download.
	 */
	private UrlInfo getUrlInfo(String downloadPageUrl, String referer) throws TransformStreamException, IOException, URISyntaxException {
		String fileName = getAttachement(downloadPageUrl, HttpURLConnection.HTTP_OK, referer);
		UrlInfo.CompressionType type = UrlInfo.CompressionType.fromExt(context.getFileHelper().getExtension(fileName));
		UrlInfo urlInfo = new UrlInfo(new URI(downloadPageUrl), fileName, type);
		urlInfo.addHeader("Referer", referer);
		return urlInfo;
	}

	/**
	 * Throws UnsupportedOperationException, which the catch blocks used elsewhere for
	 * SubtitleFetchingException do not cover.
	 */
	@Override
	protected List<UrlInfoHolder> getTvShowSubtitleWithHash(VideoFileMetadata metadata, Language lang, boolean singleMatch) throws SubtitleFetchingException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Both movie lookups throw MovieSearchNotAvailableException, naming this fetcher.
	 */
	@Override
	protected List<UrlInfoHolder> getMovieSubtitleWithHash(MightySubsFile videoFile, Language lang, boolean singleMatch) throws SubtitleFetchingException {
		throw new MovieSearchNotAvailableException(context.getString(R.string.movie_search_not_available, getName()));
	}

	@Override
	protected List<UrlInfoHolder> getMovieSubtitleWithFileName(String fileName, Language lang, boolean singleMatch) throws SubtitleFetchingException {
		throw new MovieSearchNotAvailableException(context.getString(R.string.movie_search_not_available, getName()));
	}
}
