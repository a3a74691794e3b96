/*
 * Exception for a subtitle that is not available. Equality goes by simple class name alone, so
 * messages and causes never distinguish two instances.
 */
package info.solvivik.mightysubs.common.core.data.exception;

public class UnvailableSubtitleException extends SubtitleFetchingMergeableException {
  
  private static final long serialVersionUID = -6362237643644935025L;

  public UnvailableSubtitleException() { super(); }
  
  public UnvailableSubtitleException(String msg, Throwable e) { super(msg, e); }
  
  public UnvailableSubtitleException(String msg) { super(msg); }

  public UnvailableSubtitleException(Throwable e) { super(e); }
}
