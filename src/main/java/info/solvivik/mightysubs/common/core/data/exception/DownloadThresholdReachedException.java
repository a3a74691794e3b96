/*
 * Exception for a subtitle fetch stopped by a download threshold. It inherits message-based
 * equality, so two instances with the same message, or both null, are equal.
 */
package info.solvivik.mightysubs.common.core.data.exception;

public class DownloadThresholdReachedException extends SubtitleFetchingException {
  
  private static final long serialVersionUID = -6362237643644935025L;

  public DownloadThresholdReachedException() { super(); }
  
  public DownloadThresholdReachedException(String msg, Throwable e) { super(msg, e); }
  
  public DownloadThresholdReachedException(String msg) { super(msg); }
  
  public DownloadThresholdReachedException(Throwable e) { super(e); }

}
