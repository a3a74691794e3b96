/*
 * Runs the subtitle batch for one profile on a wakeful background thread. If the active network is
 * connected and the intent carries a profile id other than -1, it looks up that profile. It then
 * lists the video files under the profile's root directory that have no subtitles, skipping
 * blacklisted patterns, and runs SubtitleBatch over them. When there is no active network, or it
 * is not connected yet, the same profile id is rebroadcast to SubtitleBatchBroadcastReceiver. That
 * receiver can queue it until wifi connects.
 */
package info.solvivik.mightysubs.common.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.task.SubtitleBatch;
import info.solvivik.mightysubs.common.helper.notification.NotificationManager;

import java.util.List;

public class SubtitleBatchService extends WakefulIntentService
{
    /**
     * This extra key is shared with the receiver. A value of -1 stands for no profile.
     */
    public static final String PROFILE_ID = "profile_id";

    public SubtitleBatchService()
    {
        super("SubtitleBatchService");
    }
    
    @Override
    protected void doWakefulWork(Intent intent)
    {
        MightySubsApplication app = (MightySubsApplication) getApplication();
        NotificationManager notificationManager = app.getFileNotificationManager();

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if(networkInfo != null)
        {
            if(networkInfo.getDetailedState() != null)
                Log.v("MightySubs", "In service, state : " + networkInfo.getDetailedState().name());
            Log.v("MightySubs", "In service, type : " + networkInfo.getTypeName());
            if (networkInfo.isConnected())
            {
                try
                {
                    int profileId = intent.getIntExtra(PROFILE_ID, -1);
                    // An intent without a profile id is dropped silently, with no notification and
                    // no rebroadcast.
                    if(profileId != -1)
                    {
                        Profile profile = app.getPreferencesHelper().getAllProfiles().get(profileId);
                        notificationManager.sendInfoMessage("Starting profile : " + profile.getName());
                        List<MightySubsFileWrapper> videoFiles = app.getFileHelper().getVideoFilesWithoutSubtitles(
                                profile.getRootDirectory(), false,
                                profile.getBlacklistedPatternsAsList());
                        new SubtitleBatch(app, videoFiles, notificationManager, profile).execute(true);
                    }
                }
                catch (MightySubsFileException e)
                {
                    notificationManager.sendErrorMessage(e.getMessage(), e);
                    Log.e("MightySubs", e.getMessage(), e);
                }
            }
            else // Active network not connected yet, broadcast again
            {
                Log.i("MightySubs", "Not connected, broadcasting again");
                // The explicit intent has no action, so the receiver handles it in its fallback
                // branch and either resends the work or queues it behind a wifi reconnect.
                Intent newIntent = new Intent(getApplicationContext(), SubtitleBatchBroadcastReceiver.class);
                newIntent.putExtra(PROFILE_ID, intent.getIntExtra(PROFILE_ID, -1));
                getApplicationContext().sendBroadcast(newIntent);
            }
        }
        else // No active network, broadcast again
        {
            // This is the same rebroadcast as the not-yet-connected case, because without an
            // active network there is no connection to wait on here.
            Log.i("MightySubs", "Not connected, broadcasting again");
            Intent newIntent = new Intent(getApplicationContext(), SubtitleBatchBroadcastReceiver.class);
            newIntent.putExtra(PROFILE_ID, intent.getIntExtra(PROFILE_ID, -1));
            getApplicationContext().sendBroadcast(newIntent);
        }
    }
   
}
