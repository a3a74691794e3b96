/*
 * Checked exception for the app's own errors; its constructors pass an optional message and cause
 * straight to Exception, so callers must catch or declare it.
 */
package info.solvivik.mightysubs.common.core;

public class MightySubsException extends Exception
{
    private static final long serialVersionUID = 6776619174712533182L;

    public MightySubsException()
    {
        super();
    }

    public MightySubsException(String detailMessage)
    {
        super(detailMessage);
    }

    public MightySubsException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public MightySubsException(Throwable throwable)
    {
        super(throwable);
    }

}
