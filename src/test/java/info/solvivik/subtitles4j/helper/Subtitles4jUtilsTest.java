/*
 * Runs Subtitles4jUtils.shift on in-memory UTF-8 text, with getType choosing the format from a
 * file name: SRT and SSA/ASS must come back unchanged except for the shifted timestamps, and
 * formats without timestamps must be refused before anything is written.
 */
package info.solvivik.subtitles4j.helper;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Shifting subtitle times: SRT, SSA/ASS, and the types without times. */
public class Subtitles4jUtilsTest
{
	@Test
	public void shiftsSrtTimesOnlyKeepingEveryOtherByte() throws Exception
	{
		String srt = "\uFEFF1\r\n00:00:01,000 --> 00:00:02,950 X1:10\r\nÉté 00:00:09,000 --> 00:00:10,000 ?\r\n\r\n"
			+ "2\r\n00:00:59.800 --> 01:59:59,999\r\n♪\r\n";

		// 1,000 + 1,100 = 2,100 and 2,950 + 1,100 = 4,050, and 01:59:59,999 carries into
		// 02:00:01,099; the BOM, the CRLF endings, the '.' separator and the time pair inside a
		// text line all stay as they are.
		assertEquals("\uFEFF1\r\n00:00:02,100 --> 00:00:04,050 X1:10\r\nÉté 00:00:09,000 --> 00:00:10,000 ?\r\n\r\n"
			+ "2\r\n00:01:00.900 --> 02:00:01,099\r\n♪\r\n", shift(srt, "ep.fr.SRT", 1100));
		// A shift below zero stops at zero: 1,000 − 3,000 gives 00:00:00,000, while 3,500 − 3,000
		// gives 0,500.
		assertEquals("1\n00:00:00,000 --> 00:00:00,500\nHi\n", shift("1\n00:00:01,000 --> 00:00:03,500\nHi\n", "ep.srt", -3000));
	}

	@Test
	public void shiftsSsaAndAssEventsOnly() throws Exception
	{
		String ass = "[Script Info]\nTimer: 100.0000\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
			+ "Dialogue: 0,0:00:01.00,0:00:02.55,Default,,0,0,0,,Hi, 0:00:05.00,0:00:06.00\n"
			+ "Comment: 0,0:00:03.00,0:00:04.00,Default,,0,0,0,,Note\n";

		// Only the Start and End fields of Dialogue and Comment lines move, in centiseconds (2.55
		// − 0.50 = 2.05); the times inside the text and the Timer line stay.
		assertEquals("[Script Info]\nTimer: 100.0000\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
			+ "Dialogue: 0,0:00:00.50,0:00:02.05,Default,,0,0,0,,Hi, 0:00:05.00,0:00:06.00\n"
			+ "Comment: 0,0:00:02.50,0:00:03.50,Default,,0,0,0,,Note\n", shift(ass, "ep.ass", -500));
		assertEquals("Dialogue: Marked=0,0:00:11.23,0:00:12.00,*Default,NTP,0,0,0,,Hi\n",
			shift("Dialogue: Marked=0,0:00:01.23,0:00:02.00,*Default,NTP,0,0,0,,Hi\n", "ep.en.ssa", 10000));
	}

	@Test
	public void refusesTypesWithoutTimesWritingNothing() throws Exception
	{
		for (String name : new String[] { "ep.sub", "ep.txt", "ep" })
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try
			{
				Subtitles4jUtils.shift(new ByteArrayInputStream("{10}{20}Hi".getBytes("UTF-8")), out, Subtitles4jUtils.getType(name), 1000);
				fail(name);
			}
			catch (IllegalArgumentException e)
			{
				assertEquals(0, out.size());
				// A .sub name must fail as MicroDVD, and .txt or a name with no extension as
				// Unknown.
				assertTrue(e.getMessage(), e.getMessage().contains(name.endsWith("sub") ? "MicroDVD" : "Unknown"));
			}
		}
	}

	private static String shift(String text, String name, int ms) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Subtitles4jUtils.shift(new ByteArrayInputStream(text.getBytes("UTF-8")), out, Subtitles4jUtils.getType(name), ms);
		return out.toString("UTF-8");
	}
}
