/*
 * Pairs a NotificationType with its text, both set once in the constructor with no setters.
 * toString returns only the text, so anything that renders items by toString shows the bare
 * message.
 */
package info.solvivik.mightysubs.common.core.model.notification;

/**
 * One message shown to the user, with its type.
 */
public class Notification
{
    private NotificationType type;
    private String content;

    public Notification(NotificationType type, String content)
    {
        this.type = type;
        this.content = content;
    }

    public NotificationType getType()
    {
        return this.type;
    }

    public String getContent()
    {
        return this.content;
    }

    @Override
    public String toString()
    {
        return this.content;
    }
}
