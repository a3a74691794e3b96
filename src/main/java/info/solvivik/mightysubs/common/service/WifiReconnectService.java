/*
 * Asks WifiManager to reassociate with the current access point on a wakeful background thread and
 * logs whether it accepted the request; the receiver starts it for unconnected wifi.
 */
package info.solvivik.mightysubs.common.service;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class WifiReconnectService extends WakefulIntentService
{
    public WifiReconnectService()
    {
        super("WifiReconnectService");
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        Log.i("MightySubs", "Reassociating wifi : " + wifi.reassociate());
    }

}
