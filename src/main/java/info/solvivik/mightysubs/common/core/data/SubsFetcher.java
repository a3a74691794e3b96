/*
 * Declares a subtitle source. An episode is looked up by its VideoFileMetadata and a movie by its
 * MightySubsFile, each in one Language and in two ways. One call returns a single File. The other
 * returns the matches as UrlInfoHolder entries, which the caller can show and fetch later. Every
 * lookup reports failure as SubtitleFetchingException.
 */
package info.solvivik.mightysubs.common.core.data;

import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.show.Language;

import java.io.File;
import java.util.List;

/**
 * A subtitle source: finds the subtitles of a TV show episode or of a movie in one language.
 */
public interface SubsFetcher
{
    public int getId();

    public String getName();

    /**
     * @return the best subtitle, downloaded in the cache
     */
    public File getTvShowSubtitle(VideoFileMetadata metadata, Language lang)
            throws SubtitleFetchingException;

    /**
     * @return every subtitle found, not downloaded
     */
    public List<UrlInfoHolder> getTvShowSubtitleMatches(VideoFileMetadata metadata, Language lang)
            throws SubtitleFetchingException;

    public File getMovieSubtitle(MightySubsFile videoFile, Language lang)
            throws SubtitleFetchingException;

    public List<UrlInfoHolder> getMovieSubtitleMatches(MightySubsFile videoFile, Language lang)
            throws SubtitleFetchingException;
}
