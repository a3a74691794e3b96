/*
 * Stand-in for com.commonsware.cwac.wakeful.WakefulIntentService (the cwac-wakeful library is not
 * served by Maven Central). Written from its callers in common/service, with only the members they
 * use: work sent through sendWakefulWork runs in doWakefulWork while a partial wake lock is held.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Unlike the library class, this stub does not override onStartCommand, which in the library takes
 * the wake lock again for a redelivered intent and asks for redelivery; here the IntentService
 * default applies.
 */
public abstract class WakefulIntentService extends IntentService
{
    private static final String LOCK_NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";

    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * Runs on the service's worker thread, with the wake lock held.
     */
    protected abstract void doWakefulWork(Intent intent);

    public WakefulIntentService(String name)
    {
        super(name);
    }

    private static synchronized PowerManager.WakeLock getLock(Context context)
    {
        if (lockStatic == null)
        {
            PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // One acquire per piece of work sent, one release per piece of work done.
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    public static void sendWakefulWork(Context context, Intent intent)
    {
        getLock(context).acquire();
        context.startService(intent);
    }

    public static void sendWakefulWork(Context context, Class<?> serviceClass)
    {
        sendWakefulWork(context, new Intent(context, serviceClass));
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        try
        {
            doWakefulWork(intent);
        }
        finally
        {
            PowerManager.WakeLock lock = getLock(getApplicationContext());
            if (lock.isHeld())
            {
                lock.release();
            }
        }
    }
}
