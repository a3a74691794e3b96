/*
 * Thrown by FileHelper.extractInCache, and so by saveInCache, when a download's compression type
 * is neither GZIP nor ZIP; the message it is given there names the rejected extension.
 */
package info.solvivik.mightysubs.common.core.helper;

import info.solvivik.mightysubs.common.core.data.exception.SubtitleFetchingException;

public class UnsupportedFileTypeException extends SubtitleFetchingException
{
  private static final long serialVersionUID = -6362237643644935025L;

  public UnsupportedFileTypeException() {}
  public UnsupportedFileTypeException(String detailMessage, Throwable throwable) { super(detailMessage, throwable); }
  public UnsupportedFileTypeException(String detailMessage) { super(detailMessage); }
  public UnsupportedFileTypeException(Throwable throwable) { super(throwable); }

}
