package info.solvivik.mightysubs.common.core.model.file;

/**
 * Signals that the remote server refused the credentials. SambaRemoteFile maps SmbAuthException to
 * this type, so callers can catch it before the general file exception.
 */
public class MightySubsFileAuthException extends MightySubsFileException
{
   private static final long serialVersionUID = -6362237643644935025L;

   /**
    * Constructs a new {@code MightySubsFileAuthException} with the current
    * stack trace and no detail message.
    */
   public MightySubsFileAuthException()
   {
      super();
   }

   /**
    * Constructs a new {@code MightySubsFileAuthException} with the current
    * stack trace, the specified detail message and the specified cause.
    *
    * @param detailMessage
    *            the detail message for this exception.
    * @param throwable
    *            the cause of this exception.
    */
   public MightySubsFileAuthException(String detailMessage, Throwable throwable)
   {
      super(detailMessage, throwable);
   }

   /**
    * Constructs a new {@code MightySubsFileAuthException} with the current
    * stack trace and the specified detail message.
    *
    * @param detailMessage
    *            the detail message for this exception.
    */
   public MightySubsFileAuthException(String detailMessage)
   {
      super(detailMessage);
   }

   /**
    * Constructs a new {@code MightySubsFileAuthException} with the current
    * stack trace, the specified detail message and the specified cause.
    *
    * @param throwable
    *            the cause of this exception.
    */
   public MightySubsFileAuthException(Throwable throwable)
   {
      // The throwable must not be null, because its message is read and becomes this exception's
      // message.
      super(throwable.getMessage(), throwable);
   }   
}
