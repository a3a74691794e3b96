package info.solvivik.subtitles4j.helper;

/**
 * Subtitle formats, told apart by the file's extension.
 */
public enum SubtitlesType
{
    /** SubRip: "00:01:02,345 --> 00:01:04,000" */
    SRT,
    /** SubStation Alpha: "Dialogue: Marked=0,0:01:02.34,0:01:04.00,..." */
    SSA,
    /** Advanced SubStation Alpha: "Dialogue: 0,0:01:02.34,0:01:04.00,..." */
    ASS,
    /** MicroDVD: "{1500}{1550}...", in frames, not in time */
    SUB,
    /** Any other extension */
    UNKNOWN
}
