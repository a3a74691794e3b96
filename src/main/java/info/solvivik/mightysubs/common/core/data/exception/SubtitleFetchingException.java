/*
 * Base exception for subtitle fetching failures. Equality and hashing use the message text, not
 * identity, so failures with the same message count as duplicates in hash-based collections.
 */
package info.solvivik.mightysubs.common.core.data.exception;

import info.solvivik.mightysubs.common.core.MightySubsException;

public class SubtitleFetchingException extends MightySubsException {
  
  private static final long serialVersionUID = -6362237643644935025L;
  
  public SubtitleFetchingException() { super(); }

  public SubtitleFetchingException(String msg, Throwable e) { super(msg, e); }
  
  public SubtitleFetchingException(String msg) { super(msg); }

  public SubtitleFetchingException(Throwable e) { super(e); }
  
  @Override
  public int hashCode() {
    // A null message hashes to 0, matching equals, which treats two null messages as equal.
    return getMessage() == null ? 0 : getMessage().hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    // Any subclass instance passes this check, so only the message decides equality, never the
    // concrete type or cause.
    if (o == null || !(o instanceof SubtitleFetchingException)) return false;
    String otherMessage = ((SubtitleFetchingException)o).getMessage();
    return getMessage() == null ? otherMessage == null : getMessage().equals(otherMessage);
  }

}
