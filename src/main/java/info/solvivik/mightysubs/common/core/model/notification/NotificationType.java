/*
 * Maps notification kinds to the fixed codes 1, 2 and 3 and back. fromInt scans values() in order
 * and returns null for any other code.
 */
package info.solvivik.mightysubs.common.core.model.notification;

public enum NotificationType {

    INFO(1), ERROR(2), WARNING(3);

    private int type;

    private NotificationType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }

    public static NotificationType fromInt(int value)
    {
        for (NotificationType type : NotificationType.values())
        {
            if (value == type.getType())
            {
                return type;
            }
        }

        return null;
    }
}
