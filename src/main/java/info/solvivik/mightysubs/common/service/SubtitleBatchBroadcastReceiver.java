/*
 * Routes broadcasts into subtitle batch work. A boot-completed broadcast reschedules the profiles.
 * A connectivity or wifi state change sends every queued batch intent to SubtitleBatchService, but
 * only once the active network is a connected wifi network. Any other broadcast, such as the
 * explicit rebroadcast from SubtitleBatchService, builds a service intent for its profile id. That
 * intent is sent at once, or, when wifi is enabled but not connected, it is queued and
 * WifiReconnectService is started. The static queue is the only state linking the fallback branch
 * to the connectivity branch.
 */
package info.solvivik.mightysubs.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import info.solvivik.mightysubs.common.MightySubsApplication;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SubtitleBatchBroadcastReceiver extends BroadcastReceiver
{
    /**
     * The queue is static so intents queued by one broadcast remain for later broadcasts, though
     * only while the process lives. It is concurrent because adds and polls come from separate
     * broadcasts.
     */
    private static final Queue<Intent> pendingBatchs = new ConcurrentLinkedQueue<Intent>();

    @Override
    public void onReceive(Context context, Intent fromIntent)
    {
        if (fromIntent != null && Intent.ACTION_BOOT_COMPLETED.equals(fromIntent.getAction()))
        {
            MightySubsApplication app = (MightySubsApplication) context.getApplicationContext();
            app.getPreferencesHelper().scheduleProfiles();
        }
        else if(fromIntent != null && (ConnectivityManager.CONNECTIVITY_ACTION.equals(fromIntent.getAction())
           || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(fromIntent.getAction())
           || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(fromIntent.getAction())))
        {
            NetworkInfo fromInfo = (NetworkInfo) fromIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = manager.getActiveNetworkInfo();
            Log.v("MightySubs", "Action : " + fromIntent.getAction());
            if(fromInfo != null)
            {
                if(fromInfo.getDetailedState() != null)
                    Log.v("MightySubs", "Received state : " + fromInfo.getDetailedState().name());
                Log.v("MightySubs", "Received type : " + fromInfo.getTypeName());
            }
            if (activeInfo != null)
            {
                if(activeInfo.getDetailedState() != null)
                    Log.v("MightySubs", "Active state : " + activeInfo.getDetailedState().name());
                Log.v("MightySubs", "Active type : " + activeInfo.getTypeName());
            }
            // Nothing is sent while the active network is mobile or absent, so queued batches keep
            // waiting for wifi.
            if (!pendingBatchs.isEmpty() && activeInfo != null
                    && activeInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                Log.d("MightySubs", "Wifi connected ? " + activeInfo.isConnected());
                if(activeInfo.isConnected())
                {
                    // Polling removes each intent as it is sent, so each queued profile is sent
                    // once per drain.
                    while (!pendingBatchs.isEmpty())
                    {
                        Intent intent = pendingBatchs.poll();
                        WakefulIntentService.sendWakefulWork(context, intent);
                    }
                }
            }
        }
        else
        {
            Intent intent = new Intent(context, SubtitleBatchService.class);
            // The profile id is copied through unchanged. It is -1 when the broadcast carried
            // none, and the service then does nothing.
            intent.putExtra(SubtitleBatchService.PROFILE_ID, fromIntent.getIntExtra(SubtitleBatchService.PROFILE_ID, -1));
            
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // When wifi is disabled the batch goes straight to the service, which checks for any
            // active network on its own.
            if (wifi.isWifiEnabled())
            {
                Log.d("MightySubs", "Wifi enabled");
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo nInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (!nInfo.isConnected())
                {
                    Log.d("MightySubs", "Wifi not connected, reconnect");
                    // The intent is queued before the reconnect starts, so the connectivity
                    // broadcast caused by reassociation finds it waiting.
                    pendingBatchs.add(intent);
                    WakefulIntentService.sendWakefulWork(context, WifiReconnectService.class);
                    return;
                }
            }
            WakefulIntentService.sendWakefulWork(context, intent);
        }
    }
}
