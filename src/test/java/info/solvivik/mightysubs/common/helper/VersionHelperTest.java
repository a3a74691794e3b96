package info.solvivik.mightysubs.common.helper;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import info.solvivik.mightysubs.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the welcome message of a version, on its first run, when its asset exists (the app ships none). */
@RunWith(RobolectricTestRunner.class)
public class VersionHelperTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void welcomesEachVersionOnceWhenItsMessageExists() throws Exception
	{
		VersionHelper none = new VersionHelper(Start.app());
		assertTrue(none.firstRun());
		assertNull(none.getWelcomeMessageDialog());
		assertTrue(new VersionHelper(Start.app()).firstRun());

		// Assets of the version's own: an asset path holding welcome_message_3.0.txt only
		File apk = dir.newFile("welcome.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			zip.putNextEntry(new ZipEntry("assets/welcome_message_3.0.txt"));
			zip.write("Subtitles can be shifted.".getBytes("UTF-8"));
		}
		final AssetManager assets = AssetManager.class.newInstance();
		ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
		ContextWrapper context = new ContextWrapper(Start.app())
		{
			public AssetManager getAssets()
			{
				return assets;
			}
		};

		AlertDialog welcome = new VersionHelper(context).getWelcomeMessageDialog();
		welcome.show();
		assertEquals("What is new in 3.0", shadowOf(welcome).getTitle());
		assertEquals("Subtitles can be shifted.", shadowOf(welcome).getMessage().toString().trim());
		assertFalse(new VersionHelper(context).firstRun());
	}
}
