/*
 * Checks FileHelper's name rules on LocalFile objects in a temporary folder: which candidate files
 * getSubtitleFile pairs with a video, which extensions isASubtitleFile accepts, and which names
 * hasEmbeddedSubtitles flags. Most of the files are never created; only the folders made by
 * newFolder exist on disk.
 */
package info.solvivik.mightysubs.common.core.helper;

import info.solvivik.mightysubs.Start;
import info.solvivik.mightysubs.common.core.model.file.LocalFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the main screen rests on: which subtitle files go with a video, which are hidden, embedded subtitles. */
@RunWith(RobolectricTestRunner.class)
public class FileHelperTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void matchesTheSubtitlesNamedAfterTheVideoWithAtMostOneMoreExtension() throws Exception
	{
		FileHelper helper = Start.app().getFileHelper();
		// Exists on disk as a folder, so the list entry of the same name below is left out even
		// though its name fits.
		dir.newFolder("Show.S01E02.HDTV.x264-LOL.en.srt");
		List<MightySubsFile> files = new ArrayList<>();

		for (String name : new String[] { "Show.S01E02.HDTV.x264-LOL.srt", "Show.S01E02.HDTV.x264-LOL.fr.ASS", "Show.S01E02.HDTV.x264-LOL.avi.srt",
			"Show.S01E02.HDTV.x264-LOL.en.srt", "Show.S01E02.HDTV.x264-LOL.en.forced.srt", "Show.S01E02.HDTV.srt", "Show.S01E02.HDTV.x264-LOL.mkv", "Show.S01E02.HDTV.x264-LOL.fr.nfo", "Show.S01E03.HDTV.x264-LOL.srt" })
			files.add(new LocalFile(dir.getRoot(), name));

		// Matched: the video's base name plus the subtitle extension, with at most one extra part
		// such as .fr or .avi; the extension's case does not matter (.ASS). Left out: .en.forced
		// (two extra parts), a shorter prefix, another episode, the .mkv and a .nfo. The replace
		// strips the folder path from the printed list.
		assertEquals("[Show.S01E02.HDTV.x264-LOL.srt, Show.S01E02.HDTV.x264-LOL.fr.ASS, Show.S01E02.HDTV.x264-LOL.avi.srt]",
			helper.getSubtitleFile(new LocalFile(dir.getRoot(), "Show.S01E02.HDTV.x264-LOL.avi"), files).toString().replace(dir.getRoot().getPath() + "/", ""));
		// With nothing matched the result is null, not an empty list.
		assertNull(helper.getSubtitleFile(new LocalFile(dir.getRoot(), "Other.S01E01.mkv"), files));
	}

	@Test
	public void hidesSubtitleFilesAndTellsEmbeddedSubtitlesByName() throws Exception
	{
		FileHelper helper = Start.app().getFileHelper();

		// Extensions are checked without regard to case (a.SUB).
		for (String name : new String[] { "a.srt", "a.SUB", "a.ass", "a.ssa", "a.txt", "a.smi", "a.usf", "a.psb", "a.mpl" })
			assertTrue(name, helper.isASubtitleFile(new LocalFile(dir.getRoot(), name)));
		// A bare "srt" with no dot and a name with a further extension after .srt are both
		// refused.
		for (String name : new String[] { "a.mkv", "a.zip", "srt", "a.srt.nfo" })
			assertFalse(name, helper.isASubtitleFile(new LocalFile(dir.getRoot(), name)));

		// VO and ST are flagged whether joined, or separated by a dot, space, hyphen or
		// underscore, and also inside VOSTFR.
		for (String name : new String[] { "Film.VOSTFR.mkv", "Film.vo.st.avi", "Film VO-ST.avi", "Film.vo_st.mp4", "Film vo st.avi" })
			assertTrue(name, helper.hasEmbeddedSubtitles(new LocalFile(dir.getRoot(), name)));
		assertFalse(helper.hasEmbeddedSubtitles(new LocalFile(dir.getRoot(), "Film.VF.mkv")));
		// A folder named VOSTFR is not flagged, though a video of that name would be.
		assertFalse(helper.hasEmbeddedSubtitles(new LocalFile(dir.newFolder("VOSTFR").getPath())));
	}
}
