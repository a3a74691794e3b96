package info.solvivik.mightysubs.common.core.model.file;

/**
 * Subtype for a missing file. Callers can catch it separately from other file errors.
 */
public class MightySubsFileNotFoundException extends MightySubsFileException
{
   private static final long serialVersionUID = -6362237643644935025L;

   /**
    * Constructs a new {@code MightySubsFileNotFoundException} with the current
    * stack trace and no detail message.
    */
   public MightySubsFileNotFoundException()
   {
      super();
   }

   /**
    * Constructs a new {@code MightySubsFileNotFoundException} with the current
    * stack trace, the specified detail message and the specified cause.
    *
    * @param detailMessage
    *            the detail message for this exception.
    * @param throwable
    *            the cause of this exception.
    */
   public MightySubsFileNotFoundException(String detailMessage, Throwable throwable)
   {
      super(detailMessage, throwable);
   }

   /**
    * Constructs a new {@code MightySubsFileNotFoundException} with the current
    * stack trace and the specified detail message.
    *
    * @param detailMessage
    *            the detail message for this exception.
    */
   public MightySubsFileNotFoundException(String detailMessage)
   {
      super(detailMessage);
   }

   /**
    * Constructs a new {@code MightySubsFileNotFoundException} with the current
    * stack trace, the specified detail message and the specified cause.
    *
    * @param throwable
    *            the cause of this exception.
    */
   public MightySubsFileNotFoundException(Throwable throwable)
   {
      // The throwable must not be null, because its message is read before the superclass stores
      // it as the cause.
      super(throwable.getMessage(), throwable);
   }
}
