/*
 * Exception for a show that cannot be identified. Being mergeable, every instance equals every
 * other regardless of message, so merging keeps only one.
 */
package info.solvivik.mightysubs.common.core.data.exception;

public class UnknownShowException extends SubtitleFetchingMergeableException {
  
  private static final long serialVersionUID = -6362237643644935025L;

  public UnknownShowException() { super(); }
  
  public UnknownShowException(String msg, Throwable e) { super(msg, e); }
  
  public UnknownShowException(String msg) { super(msg); }

  public UnknownShowException(Throwable e) { super(e); }

}
