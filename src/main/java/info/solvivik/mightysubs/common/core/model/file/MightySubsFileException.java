package info.solvivik.mightysubs.common.core.model.file;

import info.solvivik.mightysubs.common.core.MightySubsException;

/**
 * Base checked exception for every MightySubsFile operation. IOException and SmbException are
 * wrapped into it or into one of its subtypes.
 */
public class MightySubsFileException extends MightySubsException
{
   private static final long serialVersionUID = -6362237643644935025L;

   /**
    * Constructs a new {@code MightySubsFileException} with the current
    * stack trace and no detail message.
    */
   public MightySubsFileException()
   {
      super();
   }

   /**
    * Constructs a new {@code MightySubsFileException} with the current
    * stack trace, the specified detail message and the specified cause.
    *
    * @param detailMessage
    *            the detail message for this exception.
    * @param throwable
    *            the cause of this exception.
    */
   public MightySubsFileException(String detailMessage, Throwable throwable)
   {
      super(detailMessage, throwable);
   }

   /**
    * Constructs a new {@code MightySubsFileException} with the current
    * stack trace and the specified detail message.
    *
    * @param detailMessage
    *            the detail message for this exception.
    */
   public MightySubsFileException(String detailMessage)
   {
      super(detailMessage);
   }

   /**
    * Constructs a new {@code MightySubsFileException} with the current
    * stack trace, the specified detail message and the specified cause.
    *
    * @param throwable
    *            the cause of this exception.
    */
   public MightySubsFileException(Throwable throwable)
   {
      // The throwable must not be null. Its message is copied so that getMessage shows the
      // underlying cause's text.
      super(throwable.getMessage(), throwable);
   }
}
