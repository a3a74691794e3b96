/*
 * Wraps the failure of turning an HTTP response stream into a result and keeps the cause. Because
 * it is a MightySubsException, callers that handle that type catch it too.
 */
package info.solvivik.mightysubs.common.core.http;

import info.solvivik.mightysubs.common.core.MightySubsException;

/**
 * Thrown when an HTTP response stream can't be turned into the client's result type.
 */
public class TransformStreamException extends MightySubsException
{
    private static final long serialVersionUID = -3197745265283367441L;

    public TransformStreamException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public TransformStreamException(Throwable throwable)
    {
        super(throwable);
    }
}
