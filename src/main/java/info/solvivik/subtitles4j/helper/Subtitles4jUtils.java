/*
 * Detects a subtitle format from a file name and rewrites the timing lines of SRT, SSA and ASS
 * text. shift picks the pattern for the type, reads the whole stream into memory and decodes it
 * one byte per char. It replaces each match with its times moved by shiftTime, then writes the
 * result back with the same charset. Lines the pattern does not match, including times inside
 * dialogue text, pass through unchanged.
 */
package info.solvivik.subtitles4j.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves the times of a subtitle file. Only the timestamps change: every other byte, whatever the
 * file's encoding and line ends, is written back as it was read.
 */
public class Subtitles4jUtils
{
    /**
     * One byte is one char and back, so the text round-trips byte for byte.
     */
    private static final Charset BYTES = Charset.forName("ISO-8859-1");

    /** h:mm:ss followed by a fraction of a second, e.g. 00:01:02,345 or 0:01:02.34 */
    private static final String TIME = "(\\d+):(\\d{2}):(\\d{2})([,.])(\\d{1,3})";

    /** An SRT timing line: both times of "00:01:02,345 --> 00:01:04,000" */
    private static final Pattern SRT_TIMING = Pattern.compile("(?m)^([ \\t]*)" + TIME + "([ \\t]*-->[ \\t]*)" + TIME);

    /** An SSA/ASS event: the start and end, second and third fields of "Dialogue: 0,0:01:02.34,0:01:04.00,..." */
    private static final Pattern SSA_EVENT = Pattern.compile("(?m)^([ \\t]*(?:Dialogue|Comment)[ \\t]*:[^,\\r\\n]*,[ \\t]*)" + TIME + "([ \\t]*,[ \\t]*)" + TIME);

    private Subtitles4jUtils()
    {
    }

    public static SubtitlesType getType(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        // Only the part after the last dot counts, upper-cased, so "ep.fr.SRT" and "ep.fr.srt"
        // both give SRT. A name without a dot, or with an extension no constant matches, gives
        // UNKNOWN.
        String ext = dot >= 0 ? fileName.substring(dot + 1).toUpperCase(Locale.US) : "";
        for (SubtitlesType type : SubtitlesType.values())
        {
            if (type != SubtitlesType.UNKNOWN && type.name().equals(ext))
            {
                return type;
            }
        }
        return SubtitlesType.UNKNOWN;
    }

    /**
     * Reads the whole input, writes it shifted by the given milliseconds (negative: earlier) to the
     * output, and closes both. A time that would go below zero becomes zero.
     *
     * @throws IllegalArgumentException for a type whose file carries no times (nothing is written)
     */
    public static void shift(InputStream in, OutputStream out, SubtitlesType type, int milliseconds) throws IOException
    {
        try
        {
            Pattern pattern;
            // The type is checked before anything is read, so an unsupported type throws while
            // both streams are still untouched, and the finally block still closes them.
            switch (type)
            {
                case SRT:
                    pattern = SRT_TIMING;
                    break;
                case SSA:
                case ASS:
                    pattern = SSA_EVENT;
                    break;
                case SUB:
                    throw new IllegalArgumentException("MicroDVD (.sub) subtitles count frames, not time: they can't be shifted");
                default:
                    throw new IllegalArgumentException("Unknown subtitles format: only SRT, SSA and ASS subtitles can be shifted");
            }

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
            {
                content.write(buffer, 0, len);
            }

            String text = new String(content.toByteArray(), BYTES);
            StringBuffer result = new StringBuffer(text.length());
            Matcher m = pattern.matcher(text);
            // With (?m), ^ matches after every line break, so a match must begin at a line start,
            // after optional spaces or tabs. For example, the SRT line "Hi 00:00:09,000" stays as
            // it was.
            while (m.find())
            {
                // Groups: prefix, start time (5 groups), separator, end time (5 groups)
                String shifted = m.group(1) + shiftTime(m, 2, milliseconds) + m.group(7) + shiftTime(m, 8, milliseconds);
                // quoteReplacement stops a '$' or '\' in the copied prefix from being read as a
                // group reference or an escape.
                m.appendReplacement(result, Matcher.quoteReplacement(shifted));
            }
            m.appendTail(result);

            out.write(result.toString().getBytes(BYTES));
            out.flush();
        }
        finally
        {
            // The nested finally closes out even when closing in throws.
            try
            {
                in.close();
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Shifts the time whose hours are the group "first", keeping its form: as many digits for the
     * hours (at least) and for the fraction, the same decimal mark.
     */
    private static String shiftTime(Matcher m, int first, int milliseconds)
    {
        String hours = m.group(first);
        String mark = m.group(first + 3);
        String fraction = m.group(first + 4);

        // A fraction of 1, 2 or 3 digits is in tenths, hundredths or thousandths of a second.
        int unit = fraction.length() == 1 ? 100 : fraction.length() == 2 ? 10 : 1;
        // For example, in "0:00:02.50" the fraction "50" has unit 10, so time =
        // ((0*60+0)*60+2)*1000 + 50*10 = 2500 ms.
        long time = ((Long.parseLong(hours) * 60 + Integer.parseInt(m.group(first + 1))) * 60
                + Integer.parseInt(m.group(first + 2))) * 1000 + Integer.parseInt(fraction) * unit;

        // For example, 500 ms moved by -1000 gives 0.
        time = Math.max(0, time + milliseconds);

        // Rounded to the fraction's precision, carrying into the seconds when needed.
        long units = (time + unit / 2) / unit;
        int unitsPerSecond = 1000 / unit;
        long seconds = units / unitsPerSecond;

        // The hours keep at least their original width, so "0" stays one digit and "00" stays two,
        // and they grow if the shifted time needs more. Minutes and seconds wrap at 60.
        return String.format(Locale.US, "%0" + hours.length() + "d:%02d:%02d%s%0" + fraction.length() + "d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60, mark, units % unitsPerSecond);
    }
}
