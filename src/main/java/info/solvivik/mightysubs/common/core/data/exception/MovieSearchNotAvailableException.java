/*
 * Exception for a movie search that is not available. It keeps its parent's equality by message
 * text, so neither the cause nor the stack trace tells two instances apart.
 */
package info.solvivik.mightysubs.common.core.data.exception;

public class MovieSearchNotAvailableException extends SubtitleFetchingException {
  
  private static final long serialVersionUID = -6362237643644935025L;

  public MovieSearchNotAvailableException() { super(); }
  
  public MovieSearchNotAvailableException(String msg, Throwable e) { super(msg, e); }
  
  public MovieSearchNotAvailableException(String msg) { super(msg); }
  
  public MovieSearchNotAvailableException(Throwable e) { super(e); }

}
