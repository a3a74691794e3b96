/*
 * Builds a temporary folder holding two videos, a language-tagged subtitle and a subfolder, and
 * points the active profile at it before the main screen opens. It then compares the whole
 * rendered screen text and checks the first permission the activity asked for.
 */
package info.solvivik.mightysubs.common.activity;

import android.Manifest;

import info.solvivik.mightysubs.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app opens on the active profile's root. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * JUnit gives each test a fresh, empty folder, so the listing holds only the entries created
	 * below.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void opensOnTheProfileRootWithFoldersFirstAndSubtitlesHidden() throws Exception
	{
		// Sizes are chosen so the size column can be checked: 2048 bytes shows as [2 KB] and 1024
		// bytes as [1 KB].
		write("Show.S01E02.HDTV.x264-LOL.avi", 2048);
		// Named after the .avi with an extra .en part, so the .avi row reads "Subtitles: ENG" and
		// the .srt gets no row of its own.
		write("Show.S01E02.HDTV.x264-LOL.en.srt", 10);
		write("Show.S01E01.720p.HDTV.x264-DIMENSION.mkv", 1024);
		dir.newFolder("Season 2");
		// Must run before Start.open, because the first listing is of whatever root the active
		// profile holds at that moment.
		Start.rootActiveProfile(dir.getRoot().getPath());

		MainActivity activity = Start.open();

		// Expected order is the folder first, then the videos by name (S01E01 before S01E02),
		// whatever order they were written in.
		assertEquals("== MightySubs ==\nTitle: MightySubs\nProfile: Internal storage | TV show\nPath: " + dir.getRoot().getPath() + "\n"
			+ "  Season 2/\n"
			+ "  Show.S01E01.720p.HDTV.x264-DIMENSION.mkv  [1 KB]  No subtitles\n"
			+ "  Show.S01E02.HDTV.x264-LOL.avi  [2 KB]  Subtitles: ENG\n", Start.screen(activity));
		// Only the first entry of the last permission request is checked, so the request may carry
		// further permissions.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertTrue(asked[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	/**
	 * Writes size zero bytes, so the file length alone decides the size column.
	 */
	private void write(String name, int size) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), name)))
		{
			out.write(new byte[size]);
		}
	}
}
