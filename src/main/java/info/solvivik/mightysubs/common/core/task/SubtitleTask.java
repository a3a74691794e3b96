/*
 * Runs one subtitle search for one video file and one language on behalf of a SubtitleBatch, and
 * reports the outcome to the batch's handler as an Android Message. run uses the batch's selected
 * fetcher if it has one, or else the active fetchers from preferences. It then builds the metadata
 * and tries each fetcher in order until one returns a cached file, which it copies next to the
 * video before sending SUBTITLE_OK. Every other path ends in sendFailMessage, which gives back the
 * download count taken when the task was queued. SubtitleTaskMessage carries the metadata, chosen
 * fetcher, fetching errors and any fatal error to the handler.
 */
package info.solvivik.mightysubs.common.core.task;

import android.os.Message;
import android.util.Log;

import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.SubsFetcher;
import info.solvivik.mightysubs.common.core.data.exception.MovieSearchNotAvailableException;
import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;
import info.solvivik.mightysubs.common.core.helper.InvalidShowNameException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubtitleTask implements Runnable
{
	/**
	 * The Message.what codes the handler uses to tell success from failure.
	 */
	public static final int SUBTITLE_OK = 1;
	public static final int SUBTITLE_KO = 2;

	private SubtitleBatch batch;
	private MightySubsFileWrapper videoFileWrapper;
	private Language language;
	private Profile profile;

	public SubtitleTask(SubtitleBatch batch, MightySubsFileWrapper videoFile, Language lang, Profile profile)
	{
		this.batch = batch;
		this.videoFileWrapper = videoFile;
		this.language = lang;
		this.profile = profile;
	}

	public MightySubsFile getVideoFile()
	{
		return videoFileWrapper.getVideoFile();
	}

	public MightySubsFileWrapper getVideoFileWrapper()
	{
		return videoFileWrapper;
	}

	public Language getLanguage()
	{
		return language;
	}

	public SubtitleBatch getBatch()
	{
		return batch;
	}

	@Override
	public void run()
	{
		// The helper is shared by all tasks, so reading the fetcher list and lowering the counter
		// both lock on it.
		PreferenceHelper ph = batch.getContext().getPreferencesHelper();
		List<SubsFetcher> subsFetchers;

		// Subtitle fetcher(s)
		if (batch.getSelectedFetcher() != null) {
			subsFetchers = new ArrayList<SubsFetcher>();
			subsFetchers.add(batch.getSelectedFetcher());
		}
		else
			synchronized (ph) {
				subsFetchers = ph.getActiveSubtitlesFetchers();
			}

		VideoFileMetadata metadata = null;

		// Built before any check, so every failure path, including having no fetcher, has a
		// message to send.
		SubtitleTaskMessage subtitleTaskMessage = new SubtitleTaskMessage(this, profile.getMediaType());

		if (!subsFetchers.isEmpty()) {

			// Get the metadata
			try {
				// TV shows get parsed metadata, which may throw InvalidShowNameException, while
				// movies only wrap the file.
				if (profile.getMediaType() == MediaType.TVSHOW)
					metadata = batch.getContext().getFileHelper().getMetadata(this.videoFileWrapper.getVideoFile());
				else
					metadata = new VideoFileMetadata(this.videoFileWrapper.getVideoFile());

				subtitleTaskMessage.setMetadata(metadata);
			}
			catch (InvalidShowNameException e) {
				subtitleTaskMessage.setFatalException(e);
				sendFailMessage(ph, subtitleTaskMessage);
				// Returning here keeps the shared failure path below from sending a second message
				// and lowering the counter twice.
				return;
			}

			// Try to retrieve a subtitle
			for (SubsFetcher subFetcher : subsFetchers) {
				File subtitleFileInCache = getSubtitle(subFetcher, metadata, subtitleTaskMessage, ph);

				if (subtitleFileInCache != null) {
					MightySubsFile subtitleFile;
					// copyFromCache gets the language for the file name only when more than one
					// language is active or the preference asks for it, and gets null otherwise.
					try {
						MightySubsFile renamedVideoFile;
						// The video is renamed after the subtitle only when one language is active
						// and the subtitle goes next to the video, with no download path set.
						if (ph.keepSubtitleFilename() && ph.getActiveLanguages().size() == 1 && profile.getDownloadPath() == null)
							renamedVideoFile = batch.getContext().getFileHelper().renameVideoFileAccordingToSubtitleFile(subtitleFileInCache, videoFileWrapper);
						else
							renamedVideoFile = videoFileWrapper.getVideoFile();

						// Copy the subtitle
						subtitleFile = batch.getContext().getFileHelper().copyFromCache(subtitleFileInCache, renamedVideoFile, ph.getActiveLanguages().size() > 1 || ph.alwaysUseLangugageExtension() ? language : null);
					}
					catch (Exception e) {
						// Falls back to the exception's class name when it has no message, so the
						// error string always names a cause.
						subtitleTaskMessage.setFatalException(new MightySubsFileException(batch.getContext().getString(R.string.error_copying_subtitle, e.getMessage() != null ? e.getMessage() : e.getClass().getName()), e));
						sendFailMessage(ph, subtitleTaskMessage);
						return;
					}

					// With a download path set, the subtitle is not attached to the wrapper, and
					// only the file's status is refreshed.
					if (profile.getDownloadPath() == null)
						videoFileWrapper.addSubtitle(subtitleFile);
					else
						videoFileWrapper.setStatus();

					// SUCCESS - Exit before failure sending
					subtitleTaskMessage.setFetcher(subFetcher);
					sendSuccessMessage(subtitleTaskMessage);
					return;
				}
			}
		}
		else {
			// With no fetcher this is the only error, and the shared failure path below sends it.
			subtitleTaskMessage.setFatalException(new InvalidParameterException(batch.getContext().getString(R.string.no_subtitle_fetcher)));
		}

		// FAILURE
		sendFailMessage(ph, subtitleTaskMessage);
	}

	private File getSubtitle(SubsFetcher subsFetcher, VideoFileMetadata metadata, SubtitleTaskMessage subtitleTaskMessage, PreferenceHelper ph)
	{
		File subtitleFileInCache = null;
		try {
			// The TV show search needs the parsed metadata, while the movie search takes only the
			// video file.
			subtitleFileInCache = profile.getMediaType() == MediaType.TVSHOW ? subsFetcher.getTvShowSubtitle(metadata, language) : subsFetcher.getMovieSubtitle(metadata.getVideoFile(), language);
		}
		catch (MovieSearchNotAvailableException e) {
			// Recorded as the fatal error only when a fetcher was chosen for the batch. With the
			// active list it is only logged, and the next fetcher is tried.
			if (batch.getSelectedFetcher() != null)
				subtitleTaskMessage.setFatalException(e);
			else
				Log.w("MightySubs", e.getMessage());
		}
		catch (SubtitleFetchingException e) {
			// Compute exceptions
			String fetcherNames = subtitleTaskMessage.getExceptions().get(e);
			// Fetchers whose exceptions the map treats as the same key share one entry. For
			// example, fetchers A then B give the value "A, B".
			fetcherNames = fetcherNames == null ? subsFetcher.getName() : fetcherNames + ", " + subsFetcher.getName();
			subtitleTaskMessage.getExceptions().put(e, fetcherNames);
		}
		return subtitleFileInCache;
	}

	private void sendSuccessMessage(SubtitleTaskMessage subtitleTaskMessage)
	{
		// Message.obtain takes a message from the pool, and the handler receives it on its
		// looper's thread.
		batch.getHandler().sendMessage(Message.obtain(batch.getHandler(), SubtitleTask.SUBTITLE_OK, subtitleTaskMessage));
	}

	private void sendFailMessage(PreferenceHelper ph, SubtitleTaskMessage subtitleTaskMessage)
	{
		// Decrement download counter
		synchronized (ph) {
			// Undoes the increment made when the batch queued this task, so a failed search does
			// not use up the daily threshold.
			ph.decrementeDownloadCounter();
		}
		// Update file status
		videoFileWrapper.setStatus();
		// Send the failure message
		batch.getHandler().sendMessage(Message.obtain(batch.getHandler(), SubtitleTask.SUBTITLE_KO, subtitleTaskMessage));
	}

	/**
	 * Class used for communication between a SubtitleTask and an Handler
	 */
	public class SubtitleTaskMessage
	{
		private SubtitleTask task;
		private MediaType mediaType;
		private VideoFileMetadata metadata;
		private SubsFetcher choosenFetcher;
		/**
		 * Maps each fetching exception to the comma-separated names of the fetchers that hit it,
		 * and LinkedHashMap keeps them in first-seen order.
		 */
		private Map<SubtitleFetchingException, String> fetchingExceptions;
		private Exception fatalException = null;

		/**
		 * Starts with an empty exception map, so getSubtitle can add to it without a null check.
		 */
		public SubtitleTaskMessage(SubtitleTask task, MediaType mediaType, VideoFileMetadata metadata, SubsFetcher fetcher)
		{
			this.task = task;
			this.mediaType = mediaType;
			this.metadata = metadata;
			this.choosenFetcher = fetcher;
			this.fetchingExceptions = new LinkedHashMap<SubtitleFetchingException, String>();
		}

		public SubtitleTaskMessage(SubtitleTask task, MediaType mediaType)
		{
			this(task, mediaType, null, null);
		}

		public SubtitleTask getTask()
		{
			return task;
		}

		public void setTask(SubtitleTask task)
		{
			this.task = task;
		}

		public MediaType getMediaType()
		{
			return mediaType;
		}

		public void setMediaType(MediaType mediaType)
		{
			this.mediaType = mediaType;
		}

		public VideoFileMetadata getMetadata()
		{
			return metadata;
		}

		public void setMetadata(VideoFileMetadata metadata)
		{
			this.metadata = metadata;
		}

		public SubsFetcher getFetcher()
		{
			return choosenFetcher;
		}

		public void setFetcher(SubsFetcher fetcher)
		{
			this.choosenFetcher = fetcher;
		}

		public Map<SubtitleFetchingException, String> getExceptions()
		{
			return fetchingExceptions;
		}

		public void setExceptions(Map<SubtitleFetchingException, String> exceptions)
		{
			this.fetchingExceptions = exceptions;
		}

		public Exception getFatalException()
		{
			return fatalException;
		}

		public void setFatalException(Exception fatalException)
		{
			this.fatalException = fatalException;
		}

		// Same hash code for every message, equality is decided by equals
		@Override
		public int hashCode()
		{
			return this.getClass().getSimpleName().hashCode();
		}

		/**
		 * What is compared depends on what this message holds: a fatal error first, then fetching
		 * errors, and otherwise the chosen fetcher. For example, two messages for the same file
		 * with the same fetcher are equal, and so are two with no fetcher.
		 */
		@Override
		public boolean equals(Object o)
		{
			// With a fatal error, the messages must concern the same video file and both carry
			// fatal errors with the same message text.
			if (fatalException != null)
				return o != null && o instanceof SubtitleTaskMessage && ((SubtitleTaskMessage)o).getTask().getVideoFile().equals(task.getVideoFile()) && ((SubtitleTaskMessage)o).getFatalException() != null && fatalException.getMessage().equals(((SubtitleTaskMessage)o).getFatalException().getMessage());
			else if (fetchingExceptions.size() > 0) {
				// With fetching errors, the messages must concern the same file and have maps of
				// the same size. Each exception must also map to the same fetcher names in both.
				if (o != null && o instanceof SubtitleTaskMessage && ((SubtitleTaskMessage)o).getTask().getVideoFile().equals(task.getVideoFile()) && fetchingExceptions.size() == ((SubtitleTaskMessage)o).getExceptions().size()) {
					Map<SubtitleFetchingException, String> othersExceptions = ((SubtitleTaskMessage)o).getExceptions();
					for (SubtitleFetchingException e : fetchingExceptions.keySet())
						if (!fetchingExceptions.get(e).equals(othersExceptions.get(e)))
							return false;
					return true;
				}
				else
					return false;
			}
			else
				return o != null && o instanceof SubtitleTaskMessage && ((SubtitleTaskMessage)o).getTask().getVideoFile().equals(task.getVideoFile()) && (((SubtitleTaskMessage)o).getFetcher() == null && choosenFetcher == null || choosenFetcher != null && choosenFetcher.equals(((SubtitleTaskMessage)o).getFetcher()));
		}
	}
}
