/*
 * Exception for a language that is not supported. All instances compare equal and share one hash,
 * because equality uses only the simple class name.
 */
package info.solvivik.mightysubs.common.core.data.exception;

public class UnsupportedLanguageException extends SubtitleFetchingMergeableException {
  
  private static final long serialVersionUID = -6362237643644935025L;

  public UnsupportedLanguageException() { super(); }
  
  public UnsupportedLanguageException(String msg, Throwable e) { super(msg, e); }
  
  public UnsupportedLanguageException(String msg) { super(msg); }

  public UnsupportedLanguageException(Throwable e) { super(e); }
}
