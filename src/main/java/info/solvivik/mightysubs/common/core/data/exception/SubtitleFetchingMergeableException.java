package info.solvivik.mightysubs.common.core.data.exception;

/**
 * Special case of {@link SubtitleFetchingException}. Only one exception of this
 * type will be kept when merging exceptions.
 *
 */
public abstract class SubtitleFetchingMergeableException extends SubtitleFetchingException {
  
  private static final long serialVersionUID = -6362237643644935025L;
  
  public SubtitleFetchingMergeableException() { super(); }
  
  public SubtitleFetchingMergeableException(String msg, Throwable e) { super(msg, e); }
  
  public SubtitleFetchingMergeableException(String msg) { super(msg); }

  public SubtitleFetchingMergeableException(Throwable e) { super(e); }
  
  @Override
  public int hashCode() {
    return getClass().getSimpleName().hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    // The message is ignored, so all instances of one class are equal. Classes in different
    // packages that share a simple name also match.
    return o != null && getClass().getSimpleName().equals(o.getClass().getSimpleName());
  }
}
