/*
 * Checks on a new application that VersionHelper reports a first run, that its welcome dialog has
 * the version's title and a message naming the supported storage, and that a second VersionHelper
 * on the same application no longer reports a first run, so the first instance records the run.
 */
package info.solvivik.mightysubs.common.helper;

import android.app.AlertDialog;

import info.solvivik.mightysubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the welcome message the app ships for its version, on the version's first run only. */
@RunWith(RobolectricTestRunner.class)
public class VersionHelperTest
{
	@Test
	public void welcomesTheVersionOnce() throws Exception
	{
		VersionHelper first = new VersionHelper(Start.app());
		assertTrue(first.firstRun());

		AlertDialog welcome = first.getWelcomeMessageDialog();
		welcome.show();
		assertEquals("What is new in 3.0", shadowOf(welcome).getTitle());
		String message = shadowOf(welcome).getMessage().toString();
		assertTrue(message, message.startsWith("MightySubs finds and downloads the subtitles of your videos.")
			&& message.contains("internal storage, SD card, Samba share or FTP server"));
		assertFalse(new VersionHelper(Start.app()).firstRun());
	}
}
