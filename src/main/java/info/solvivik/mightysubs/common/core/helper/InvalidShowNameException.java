/*
 * Signals a video filename from which FileHelper.getMetadata reads no show, season and episode:
 * one matching neither of its patterns, or whose dotted number has fewer than three digits.
 */
package info.solvivik.mightysubs.common.core.helper;

import info.solvivik.mightysubs.common.core.MightySubsException;

public class InvalidShowNameException extends MightySubsException
{
  private static final long serialVersionUID = -6362237643644935025L;

  public InvalidShowNameException() {}
  public InvalidShowNameException(String detailMessage, Throwable throwable) { super(detailMessage, throwable); }
  public InvalidShowNameException(String detailMessage) { super(detailMessage); }
  public InvalidShowNameException(Throwable throwable) { super(throwable); }
}
