/*
 * Decides whether one file name inside a listed directory is kept.
 */
package info.solvivik.mightysubs.common.core.model.file;

public interface MightySubsFilenameFilter
{
   boolean accept(MightySubsFile dir, String filename);
}
