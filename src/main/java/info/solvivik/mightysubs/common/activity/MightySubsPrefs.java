/*
 * Builds the settings screen and edits the active profile through a form of preferences. onCreate
 * binds each field, fills the profile selector and the type and media lists, loads the active
 * profile with loadProfileInPrefs, and then attaches the listeners. Most field listeners only
 * refresh a summary and raise the saveProfile flag. The pending edits are written through
 * PreferenceHelper when another profile is selected, when a download path is validated, before an
 * export, and in onPause. Pickers are started with startActivityForResult; onActivityResult
 * imports a picked profiles file, or stores the SD card root and runs the one pending
 * sdcardCallBack, which retries the action that needed that root.
 */
package info.solvivik.mightysubs.common.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.helper.EnumHelper;
import info.solvivik.mightysubs.common.core.model.file.LocalExternalFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileFactory;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileType;
import info.solvivik.mightysubs.common.core.model.preference.profile.RemoteProfile;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;
import info.solvivik.mightysubs.common.helper.PreferenceHelper.HearingImpairedSetting;
import info.solvivik.mightysubs.common.helper.PreferenceHelper.SubtitlesManualSelectionSetting;
import info.solvivik.mightysubs.common.preference.EditTextWithValidationPreference;
import info.solvivik.mightysubs.common.preference.TimePreference;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MightySubsPrefs extends PreferenceActivity
{

  /**
   * Selector whose entry values are profile ids as strings; fillProfilesList puts the extra "0"
   * entry first, and this code treats that entry as a request to create a new profile.
   */
  private ListPreference activeProfilePref;
  private EditTextPreference currentProfileNamePref;
  private ListPreference currentProfileTypePref;
  private EditTextPreference currentProfileIpPref;
  private ListPreference currentProfileMediaTypePref;
  private EditTextPreference currentProfilePathPref;
  private EditTextWithValidationPreference currentProfileDownloadPathPref;
  private CheckBoxPreference currentProfileDownloadPathEnablePref;
  private EditTextPreference currentProfileUsernamePref;
  private EditTextPreference currentProfilePasswordPref;
  /**
   * Category the remote-only fields (ip, username, password) are removed from or added back to,
   * depending on the profile type.
   */
  private PreferenceGroup directoryGroup;
  private CheckBoxPreference currentProfileSchedulerEnablePref;
  private TimePreference currentProfileSchedulerTimePref;
  private EditTextPreference currentProfileSchedulerBlacklistPref;
  private ListPreference languageExtensionBehaviour;

  private PreferenceHelper prefHelper;

  /**
   * Dirty flag raised by the field listeners; each place that writes the current profile under
   * this flag clears it afterwards, so several edits are saved in one write.
   */
  private boolean saveProfile = false;
  /**
   * Passed to saveCurrentProfile when the current profile is written; saveProfile(Profile) resets
   * it after every attempt, whether the save worked or failed.
   */
  private boolean updateSchedule = false;

  /**
   * Request codes for startActivityForResult; onActivityResult uses them to tell the profiles file
   * pick from the SD card root pick.
   */
  private static final int SELECT_FILE_CODE = 1;
  private static final int SDCARD_ROOT_CODE = 2;

  /**
   * Action to rerun once the SD card root has been picked; only one can be pending, and assigning
   * a new one replaces the old.
   */
  private Runnable sdcardCallBack = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // The preference tree must be inflated before the findPreference lookups below, which would
    // otherwise find nothing.
    addPreferencesFromResource(R.xml.prefs);

    // Profiles, the active profile and the stored SD card URI are all read and written through
    // this helper.
    this.prefHelper = ((MightySubsApplication) getApplication()).getPreferencesHelper();

    this.activeProfilePref = (ListPreference) this
        .findPreference("PrefActiveProfile");
    this.directoryGroup = (PreferenceGroup) this
        .findPreference("PrefCatProfiles");
    this.currentProfileNamePref = (EditTextPreference) this
        .findPreference("PrefCurrentProfileName");
    this.currentProfileMediaTypePref = (ListPreference) this
        .findPreference("PrefCurrentProfileMediaType");
    this.currentProfileTypePref = (ListPreference) this
        .findPreference("PrefCurrentProfileType");
    this.currentProfileIpPref = (EditTextPreference) this
        .findPreference("PrefCurrentProfileIp");
    this.currentProfilePathPref = (EditTextPreference) this
        .findPreference("PrefCurrentProfilePath");
    this.currentProfileDownloadPathEnablePref = (CheckBoxPreference) this
        .findPreference("PrefCurrentProfileDownloadPathEnable");
    this.currentProfileDownloadPathPref = (EditTextWithValidationPreference) this
        .findPreference("PrefCurrentProfileDownloadPath");
    this.currentProfileUsernamePref = (EditTextPreference) this
        .findPreference("PrefCurrentProfileUsername");
    this.currentProfilePasswordPref = (EditTextPreference) this
        .findPreference("PrefCurrentProfilePassword");
    this.languageExtensionBehaviour = (ListPreference) this.findPreference("PrefLanguageExtension");
    this.currentProfileSchedulerEnablePref = (CheckBoxPreference) this.findPreference("PrefCurrentProfileSchedulerEnable");
    this.currentProfileSchedulerTimePref = (TimePreference) this.findPreference("PrefCurrentProfileSchedulerTime");
    this.currentProfileSchedulerBlacklistPref = (EditTextPreference) this.findPreference("PrefCurrentProfileSchedulerBlacklist");

    // Needs activeProfilePref and prefHelper, both set just above.
    fillProfilesList();

    this.currentProfileMediaTypePref.setEntries(EnumHelper.getLabels(MediaType.class));
    this.currentProfileMediaTypePref.setEntryValues(EnumHelper.getKeys(MediaType.class));

    // External SD card profiles need a secondary storage and the document tree API
    ProfileType[] excludedType = {};
    // LOCAL_EXTERNAL is offered only when more than one external files directory exists and the
    // API level is at least Lollipop, the level that adds ACTION_OPEN_DOCUMENT_TREE used by
    // chooseSdCardPath.
    if (ContextCompat.getExternalFilesDirs(this, null).length == 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
      excludedType = new ProfileType[]{ ProfileType.LOCAL_EXTERNAL };
    this.currentProfileTypePref.setEntries(EnumHelper.getLabels(ProfileType.class, excludedType));
    this.currentProfileTypePref.setEntryValues(EnumHelper.getKeys(ProfileType.class, excludedType));

    // The type list entries are filled first, so the value set by loadProfileInPrefs matches one
    // of them.
    loadProfileInPrefs(this.prefHelper.getActiveProfile());

    this.activeProfilePref
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference, Object newValue) {

            boolean ok = false;
            // The new value is an id string from the selector; "0" is the new-profile entry.
            int newProfileId = Integer.parseInt(newValue.toString());
            // Picking the profile that is already active returns false, so nothing changes.
            if (newProfileId != prefHelper.getActiveProfile().getId())
            {
              // Pending edits are written before loadProfileInPrefs overwrites the form with
              // another profile's values; otherwise they would be lost.
              if (saveProfile) {
                saveProfile();
                saveProfile = false;
              }

              // Returning true lets the list keep the picked id as its new value.
              if (newProfileId > 0) {
                Profile profileToLoad = prefHelper.getAllProfiles().get(newProfileId);
                loadProfileInPrefs(profileToLoad);
                activeProfilePref.setSummary(profileToLoad.getName());
                ok = true;
              }
              else {
                // A maximum of -1 means no limit; with a maximum of 3 and 3 saved profiles, the
                // toast is shown and the new entry is refused.
                int nbMaxProfiles = ((MightySubsApplication)getApplication()).getMaximumNumberOfProfiles();
                if (nbMaxProfiles != -1 &&
                   prefHelper.getAllProfiles().size() >= nbMaxProfiles) {
                  Toast.makeText(MightySubsPrefs.this, R.string.premium_profile, Toast.LENGTH_LONG).show();
                  ok = false;
                }
                else {
                  // The new profile gets the next free id, LOCAL type, the default name, the
                  // default path and TVSHOW. ok stays false because activateProfile already sets
                  // the selector to the new id, and returning true would store "0" instead.
                  Profile newProfile = ProfileFactory.getInstance().createProfile(
                      prefHelper.getNextProfileId(),
                      ProfileType.LOCAL,
                      prefHelper.getDefaultProfileName(),
                      getString(R.string.pref_current_profile_path_default),
                      MediaType.TVSHOW
                  );
                  saveProfile(newProfile);
                  activateProfile(newProfile);
                }
              }
            }
            return ok;
          }
        });

    this.currentProfileNamePref
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference, Object newValue) {

            boolean changeOK = false;
            String newName = newValue.toString();
            // An empty name or the current name is refused with no message; a taken name gets a
            // toast.
            if (!newName.isEmpty() &&!newName.equals(prefHelper.getActiveProfile().getName()))
            {
              if (prefHelper.isProfileNameAvailable(newName)) {
                // The text is set here rather than left to the return value, so it already holds
                // the new name when saveProfile() and fillProfilesList() run.
                currentProfileNamePref.setSummary(newValue.toString());
                currentProfileNamePref.setText(newValue.toString());
                changeOK = true;
                saveProfile();
                fillProfilesList();
              }
              else Toast.makeText(MightySubsPrefs.this, R.string.profile_name_taken, Toast.LENGTH_LONG).show();
            }
            return changeOK;
          }
        });

    this.currentProfileMediaTypePref
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The list value is the enum key as a string; it is parsed and mapped back to the enum
            // only to show its label.
            MediaType newType = EnumHelper.fromInt(MediaType.class, Integer.parseInt((String) newValue));
            currentProfileMediaTypePref.setSummary(newType.getLabel());
            saveProfile = true;
            return true;
          }
        });

    this.currentProfileTypePref
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean changeOK = true;

            // Local types keep this default path unless the SD card root replaces it; remote types
            // switch to "/".
            String newPath = getString(R.string.pref_current_profile_path_default);
            ProfileType newType = EnumHelper.fromInt(ProfileType.class, Integer.parseInt((String) newValue));
            if (newType == ProfileType.LOCAL ||
                newType == ProfileType.LOCAL_EXTERNAL) {
              // Local types hide the remote-only fields.
              directoryGroup.removePreference(currentProfileIpPref);
              directoryGroup.removePreference(currentProfileUsernamePref);
              directoryGroup.removePreference(currentProfilePasswordPref);
              if (newType == ProfileType.LOCAL_EXTERNAL) {
                // chooseSdCardPath returns false when no pick is needed (a URI is already stored,
                // or the API level is old), so the path moves to the SD card root at once.
                if (!chooseSdCardPath()) {
                  newPath = LocalExternalFile.getRootPath();
                }
                else {
                  // Retry the change once the SD card root has been chosen
                  changeOK = false;
                  sdcardCallBack = new Runnable()
                  {
                    public void run() {
                      // setValue does not fire the change listener, so the listener is called by
                      // hand. On this second pass a URI is stored, so chooseSdCardPath returns
                      // false and the change completes.
                      currentProfileTypePref.setValue(String.valueOf(ProfileType.LOCAL_EXTERNAL.getKey()));
                      currentProfileTypePref.getOnPreferenceChangeListener().onPreferenceChange(
                          currentProfileTypePref, String.valueOf(ProfileType.LOCAL_EXTERNAL.getKey())
                      );
                    }
                  };
                }
              }
            }
            else {
              // A remote profile starts at "/" and shows its fields again; an empty ip gets the
              // default ip as both text and summary.
              newPath = "/";
              directoryGroup.addPreference(currentProfileIpPref);
              if (currentProfileIpPref.getText() == null) {
                currentProfileIpPref.setSummary(getString(R.string.pref_current_profile_ip_default));
                currentProfileIpPref.setText(getString(R.string.pref_current_profile_ip_default));
              }
              directoryGroup.addPreference(currentProfileUsernamePref);
              directoryGroup.addPreference(currentProfilePasswordPref);
            }

            // When the change waits for the SD card pick, the type, path and flag are left as they
            // were until the callback retries.
            if (changeOK) {
              currentProfileTypePref.setSummary(newType.getLabel());
              currentProfilePathPref.setSummary(newPath);
              currentProfilePathPref.setText(newPath);
              saveProfile = true;
            }

            return changeOK;
          }
        });

    this.currentProfilePathPref
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference, Object newValue) {

            boolean isChangeOK = true;

            // The type list value is the key string of the type. For an SD card profile, a path is
            // accepted only if it begins with the root from LocalExternalFile.getRootPath(); any
            // other path gets a toast that names that root.
            if (Integer.valueOf(currentProfileTypePref.getValue()).equals(ProfileType.LOCAL_EXTERNAL.getKey()) &&
                !newValue.toString().startsWith(LocalExternalFile.getRootPath())) {
              isChangeOK = false;
              Toast.makeText(MightySubsPrefs.this,
                  getString(R.string.sdcard_invalid_path, LocalExternalFile.getRootPath()),
                  Toast.LENGTH_LONG
              ).show();
            }
            else {
              // Returning true lets the preference store the text, so only the summary is set
              // here.
              currentProfilePathPref.setSummary(newValue.toString());
              saveProfile = true;
            }
            return isChangeOK;
          }
        });

    this.currentProfileDownloadPathEnablePref
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference, Object newValue) {

            // The download path field follows the checkbox. Enabling it while the saved profile
            // has no download path copies the profile path in as the starting value.
            currentProfileDownloadPathPref.setEnabled((Boolean) newValue);
            if ((Boolean) newValue && prefHelper.getActiveProfile().getDownloadPath() == null) {
              currentProfileDownloadPathPref.setText(currentProfilePathPref.getText());
              currentProfileDownloadPathPref.setSummary(currentProfilePathPref.getText());
            }
            saveProfile = true;
            return true;
          }
        });

    // The validator is built through a factory that creates an inner IsValidListener of the
    // preference each time it is needed.
    this.currentProfileDownloadPathPref
        .setIsValidListenerFactory(new Callable<EditTextWithValidationPreference.IsValidListener>()
            {
              public EditTextWithValidationPreference.IsValidListener call() throws Exception
              {
                return currentProfileDownloadPathPref.new IsValidListener(MightySubsPrefs.this)
                {
                  public Integer isValid(String newValue)
                  {
                    // Pending edits are written before the checks below read getActiveProfile().
                    if (saveProfile) {
                      saveProfile();
                      saveProfile = false;
                    }

                    // Stays -1 when every check passes; otherwise it holds a string resource id,
                    // or 0 when resolving the directory throws.
                    int errorMessageId = -1;
                    try
                    {
                      // For an SD card profile, a download path outside
                      // LocalExternalFile.getRootPath() is refused.
                      if (Integer.valueOf(currentProfileTypePref.getValue()).equals(ProfileType.LOCAL_EXTERNAL.getKey()) &&
                          !newValue.toString().startsWith(LocalExternalFile.getRootPath())) {
                        errorMessageId = R.string.invalid_download_path;
                      }
                      else {
                        // After fixPath, the path must be absolute and must resolve to an existing
                        // directory in the active profile; otherwise it is refused as an invalid
                        // download path.
                        String newDir = PreferenceHelper.fixPath(newValue);
                        MightySubsFile downloadPath = prefHelper.getActiveProfile().getDirectory(newDir);
                        if ((!newDir.startsWith("/")) || (!downloadPath.doExists())) {
                          errorMessageId = R.string.invalid_download_path;
                        } else {
                          // Check the directory is writable with a temporary file
                          MightySubsFile file = null;
                          OutputStream os = null;
                          try
                          {
                            // Writability is tested by creating test.txt and opening an output
                            // stream on it; a null stream counts as not writable.
                            file = downloadPath.newFile("test.txt");
                            os = file.obtainOutputStream();
                            if (os != null)
                              errorMessageId = -1;
                            else
                              errorMessageId = R.string.not_writable_download_path;
                          }
                          catch (MightySubsFileException e) {
                            errorMessageId = R.string.not_writable_download_path;
                          }
                          finally
                          {
                            // Errors on close are ignored, and the test file is deleted whenever
                            // it was created, so the check leaves nothing behind.
                            if (os != null) {
                              try {
                                os.close();
                              }
                              catch (Exception e) {
                              }
                            }
                            if (file != null) file.deleteFile();
                          }
                        }
                      }
                    }
                    catch (MightySubsFileException e) {
                      Log.e("MightySubs", new StringBuilder().append("Invalid download directory : ").append(newValue).toString(), e);
                      // Returns 0 here instead of a message id; the error is only logged.
                      errorMessageId = 0;
                    }
                    return Integer.valueOf(errorMessageId);
                  }
                };
              }
            });

            // An accepted download path updates the summary and marks the profile for saving.
            this.currentProfileDownloadPathPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                currentProfileDownloadPathPref
                    .setSummary(newValue.toString());
                saveProfile = true;
                return true;
              }
            });
            this.currentProfileIpPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  public boolean onPreferenceChange(Preference preference, Object newValue) {
                    currentProfileIpPref.setSummary(newValue.toString());
                    saveProfile = true;
                    return true;
                  }
                });
            this.currentProfileUsernamePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Username and password set no summary, so their values are not shown on
                    // screen; they only mark the profile as changed.
                    saveProfile = true;
                    return true;
                  }
                });
            this.currentProfilePasswordPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  public boolean onPreferenceChange(Preference preference, Object newValue) {
                    saveProfile = true;
                    return true;
                  }
                });
            this.currentProfileSchedulerEnablePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The time and blacklist fields follow the checkbox. updateSchedule makes the
                    // next save of the current profile pass true to saveCurrentProfile.
                    currentProfileSchedulerTimePref.setEnabled(((Boolean)newValue).booleanValue());
                    currentProfileSchedulerBlacklistPref.setEnabled(((Boolean)newValue).booleanValue());
                    saveProfile = true;
                    updateSchedule = true;
                    if (((Boolean)newValue).booleanValue()) {
                      // The summary shows the time already held by the time field, since only the
                      // checkbox changed.
                      currentProfileSchedulerTimePref.setSummary(getString(R.string.pref_current_profile_scheduler_time_summary) + " " + currentProfileSchedulerTimePref.getFormattedTime());
                    }
                    return true;
                  }
                });
            this.currentProfileSchedulerTimePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is the raw time string, formatted by the static helper for the
                    // summary.
                    currentProfileSchedulerTimePref.setSummary(getString(R.string.pref_current_profile_scheduler_time_summary) + " " + TimePreference.getFormattedTime(MightySubsPrefs.this, newValue.toString()));
                    saveProfile = true;
                    updateSchedule = true;
                    return true;
                  }
                });
            this.currentProfileSchedulerBlacklistPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The blacklist is one string of patterns split on ";" for the summary.
                setCurrentProfileSchedulerBlacklistSummary(newValue.toString());
                saveProfile = true;
                return true;
              }
            });
            findPreference("PrefProfilesSchedulerLogs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
              public boolean onPreferenceClick(Preference preference) {
                // Log files are read from a "log" folder in the app's external files directory,
                // and names ending in ".lck" are left out.
                final File logDir = new File(MightySubsPrefs.this.getExternalFilesDir(null), "log");
                String[] logFiles = logDir.list(new FilenameFilter()
                {
                  public boolean accept(File dir, String filename) {
                    return !filename.endsWith(".lck");
                  }
                });
                if (logDir.exists()) {
                  // With more than one log a choice dialog appears, with a single log it opens at
                  // once, and in any other case a toast says there is no log.
                  if (logFiles.length > 1) {
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MightySubsPrefs.this, R.layout.select_dialog_singlechoice, logFiles);
                    // -1 preselects no item; tapping an item closes the dialog and opens that file
                    // through the file helper.
                    new AlertDialog.Builder(MightySubsPrefs.this).setTitle(R.string.log_file_pick).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((MightySubsApplication)MightySubsPrefs.this.getApplication()).getFileHelper().viewFile(new File(logDir, adapter.getItem(which)));
                      }
                    }).show();
                    return true;
                  } else if (logFiles.length == 1) {
                    ((MightySubsApplication)MightySubsPrefs.this.getApplication()).getFileHelper().viewFile(new File(logDir, logFiles[0]));
                    return true;
                  }
                }
                Toast.makeText(MightySubsPrefs.this, R.string.no_log, Toast.LENGTH_SHORT).show();
                return true;
              }
            });
            findPreference("PrefCurrentProfileDelete").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
              public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(MightySubsPrefs.this)
                    .setTitle(prefHelper.getActiveProfile().getName())
                    .setMessage(R.string.deleting_profile_question)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int which) {
                        // deleteCurrentProfile returns the profile to activate next, or null when
                        // deleting failed.
                        Profile newActiveProfile = prefHelper.deleteCurrentProfile();
                        if (newActiveProfile != null)
                          activateProfile(newActiveProfile);
                        else
                          Toast.makeText(MightySubsPrefs.this, R.string.error_deleting_profile, Toast.LENGTH_LONG).show();
                      }
                    }
                    )
                    .setNegativeButton(R.string.button_no, null).create().show();
                return true;
              }
            });
            findPreference("PrefCurrentProfileExport").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
              public boolean onPreferenceClick(Preference preference) {
                try {
                  // The current profile is written whether or not it is marked as changed, so the
                  // exported file holds the latest edits; the saveProfile flag is not cleared
                  // here.
                  saveProfile();
                  File profilesFile = prefHelper.getProfilesFile();
                  File outFile = ((MightySubsApplication)MightySubsPrefs.this.getApplication()).getFileHelper().copyProfilesFileToExternalDir(profilesFile);
                  Toast.makeText(MightySubsPrefs.this, MightySubsPrefs.this.getString(R.string.exporting_profiles_ok, new Object[] { Integer.valueOf(prefHelper.getAllProfiles().size()), outFile.getAbsolutePath() }), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                  Log.e("MightySubs", MightySubsPrefs.this.getString(R.string.error_exporting_profiles), e);
                  Toast.makeText(MightySubsPrefs.this, R.string.error_exporting_profiles, Toast.LENGTH_LONG).show();
                }
                return true;
              }
            });
            findPreference("PrefCurrentProfileImport").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
              public boolean onPreferenceClick(final Preference preference) {
                // When an SD card root must be chosen first, this click is stored as the callback
                // and rerun after the pick, and then it goes on to the file picker.
                if (!chooseSdCardPath()) {
                  try {
                    Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    // ActivityNotFoundException is thrown when no installed app handles this
                    // GET_CONTENT request; the user gets a toast instead.
                    pickIntent.setType("file/*");
                    startActivityForResult(pickIntent, MightySubsPrefs.SELECT_FILE_CODE);
                  } catch (ActivityNotFoundException e) {
                    Toast.makeText(MightySubsPrefs.this, R.string.no_file_manager, Toast.LENGTH_LONG).show();
                  }
                }
                else {
                  sdcardCallBack = new Runnable()
                  {
                    public void run() {
                      Toast.makeText(MightySubsPrefs.this, R.string.importing_profiles_message, Toast.LENGTH_SHORT).show();
                      preference.getOnPreferenceClickListener().onPreferenceClick(preference);
                    }
                  };
                }
                return true;
              }
            });

            final ListPreference subtitlesManualSelectionPref = (ListPreference) findPreference("PrefSubtitlesManualSelection");
            subtitlesManualSelectionPref.setEntries(EnumHelper.getLabels(SubtitlesManualSelectionSetting.class));
            subtitlesManualSelectionPref.setEntryValues(EnumHelper.getKeys(SubtitlesManualSelectionSetting.class));
            // The summary is the base text, a space and the lowercased label of the current
            // setting.
            subtitlesManualSelectionPref.setSummary(new StringBuilder().append(getString(R.string.pref_subtitles_manual_selection_summary)).append(" ").append(prefHelper.getSubtitlesManualSelectionSetting().getLabel().toLowerCase()).toString());
            subtitlesManualSelectionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new key is used directly as an index into the label array, so keys must be
                // the 0-based positions of the labels.
                subtitlesManualSelectionPref.setSummary(new StringBuilder().append(getString(R.string.pref_subtitles_manual_selection_summary)).append(" ").append(EnumHelper.getLabels(SubtitlesManualSelectionSetting.class)[Integer.valueOf(newValue.toString()).intValue()].toLowerCase()).toString());
                return true;
              }
            });

            final ListPreference hearingImpairedPref = (ListPreference) findPreference("PrefHearingImpaired");
            hearingImpairedPref.setEntries(EnumHelper.getLabels(HearingImpairedSetting.class));
            hearingImpairedPref.setEntryValues(EnumHelper.getKeys(HearingImpairedSetting.class));
            // Same index lookup as above, with the label kept as is.
            hearingImpairedPref.setSummary(prefHelper.getHearingImpairedSubtitlesSetting().getLabel());
            hearingImpairedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                hearingImpairedPref.setSummary(EnumHelper.getLabels(HearingImpairedSetting.class)[Integer.valueOf(newValue.toString()).intValue()]);
                return true;
              }
            });
            final ListPreference defaultLanguagePref = (ListPreference) findPreference("PrefDefaultLanguage");
            // The summary lists the labels of the active languages, separated by commas.
            defaultLanguagePref.setSummary(getLanguagesSummary(this.prefHelper.getActiveLanguages()));
            defaultLanguagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An empty language choice is refused with a toast.
                if ((newValue == null) || (newValue.toString().isEmpty())) {
                  Toast.makeText(MightySubsPrefs.this, R.string.error_languages, Toast.LENGTH_LONG).show();
                  return false;
                }

                // The new value is split on ";" by getLanguagesSummary(String), so each part must
                // be a Language name.
                defaultLanguagePref.setSummary(MightySubsPrefs.this.getLanguagesSummary(newValue.toString()));
                return true;
              }
            });

            // When the application returns a restricted language set, only those are listed, with
            // enum names as keys, and a click also shows a toast.
            Language[] allowedLanguages = ((MightySubsApplication)getApplication()).getSupportedLanguages();
            if (allowedLanguages != null) {
              String[] labels = new String[allowedLanguages.length];
              String[] keys = new String[allowedLanguages.length];
              for (int i = 0; i < allowedLanguages.length; i++) {
                labels[i] = allowedLanguages[i].getLabel();
                keys[i] = allowedLanguages[i].name();
              }
              defaultLanguagePref.setEntries(labels);
              defaultLanguagePref.setEntryValues(keys);

              defaultLanguagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                  Toast.makeText(MightySubsPrefs.this, R.string.premium_language, Toast.LENGTH_SHORT).show();
                  return true;
                }
              });
            } else {
              // Without a restriction every Language is offered.
              defaultLanguagePref.setEntries(Language.getLabels());
              defaultLanguagePref.setEntryValues(Language.getKeys());
            }

            // getEntry gives the label of the stored value, so the summary matches the current
            // choice from the start.
            this.languageExtensionBehaviour.setSummary(this.languageExtensionBehaviour.getEntry());
            this.languageExtensionBehaviour.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new key is used as an index into the entries, so keys must be 0-based
                // positions.
                preference.setSummary(languageExtensionBehaviour.getEntries()[Integer.valueOf(newValue.toString())]);
                return true;
              }
            });
  }

  /**
   * Returns true after launching the document tree picker when the API level is Lollipop or later
   * and no SD card URI is stored. The result arrives later in onActivityResult, so callers may set
   * sdcardCallBack after this returns. false means the caller can go on at once.
   */
  private boolean chooseSdCardPath() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && prefHelper.getSdcardUri() == null) {
      Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      startActivityForResult(pickIntent, SDCARD_ROOT_CODE);
      Toast.makeText(this, R.string.sdcard_root_choice, Toast.LENGTH_LONG).show();
      return true;
    }
    return false;
  }

  private void setCurrentProfileSchedulerBlacklistSummary(String schedulerBlacklist)
  {
    // Builds the base text, then one "- pattern" line for each ";"-separated part; "a;b" gives the
    // base text, a newline, "- a", a newline, "- b" and a newline. A null or empty list leaves
    // only the base text.
    StringBuilder sb = new StringBuilder(getString(R.string.pref_current_profile_scheduler_blacklist_summary));
    if ((schedulerBlacklist != null) && (!schedulerBlacklist.isEmpty())) {
      sb.append("\n");
      for (String pattern : schedulerBlacklist.split(";"))
        sb.append("- ").append(pattern).append("\n");
    }
    this.currentProfileSchedulerBlacklistPref.setSummary(sb.toString());
  }

  /**
   * Joins the labels with ", "; an empty list gives "".
   */
  private String getLanguagesSummary(List<Language> langs) {
    StringBuffer sb = new StringBuffer();
    for (Language l : langs) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(l.getLabel());
    }
    return sb.toString();
  }

  /**
   * Splits on ";" and maps each name with Language.valueOf, which throws IllegalArgumentException
   * for an unknown name; "A;B" gives "label of A, label of B".
   */
  private String getLanguagesSummary(String langs) {
    StringBuffer sb = new StringBuffer();
    for (String s : langs.split(";")) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(Language.valueOf(s).getLabel());
    }
    return sb.toString();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // A cancelled pick is ignored for both request codes.
    if ((resultCode == RESULT_OK) && (requestCode == SELECT_FILE_CODE))
      try {
        // loadProfiles reads the picked file and returns the profile to activate; the toast then
        // reports the number of profiles held after the import.
        Profile activeProfile = this.prefHelper.loadProfiles(data.getData());
        activateProfile(activeProfile);
        Toast.makeText(this, getString(R.string.importing_profiles_ok, new Object[] { Integer.valueOf(this.prefHelper.getAllProfiles().size()) }), Toast.LENGTH_LONG).show();
      } catch (IOException e) {
        Log.e("MightySubs", getString(R.string.error_importing_profiles), e);
        Toast.makeText(this, getString(R.string.error_importing_profiles), Toast.LENGTH_LONG).show();
      }
    else if ((resultCode == RESULT_OK) && (requestCode == SDCARD_ROOT_CODE)) {
      Uri sdcardUri = data.getData();
      // The permission is taken as persistable, limited to the read and write flags the result
      // carries, so the tree URI still works after a restart.
      grantUriPermission(getPackageName(), sdcardUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      getContentResolver().takePersistableUriPermission(sdcardUri, takeFlags);
      // The URI is stored before the callback runs, so chooseSdCardPath returns false during the
      // retry and does not launch the picker again.
      this.prefHelper.setSdcardUri(sdcardUri.toString());
      if (this.sdcardCallBack != null) {
        // Cleared after running, so one pick replays the pending action only once.
        sdcardCallBack.run();
        sdcardCallBack = null;
      }
    }
  }

  /**
   * setValue does not call the change listener, so activating a profile here never runs the
   * selector's own save and load logic.
   */
  private void activateProfile(Profile newProfile)
  {
    loadProfileInPrefs(newProfile);
    this.activeProfilePref.setValue(String.valueOf(newProfile.getId()));
    fillProfilesList();
  }

  private void fillProfilesList() {
    Map<Integer, Profile> profiles = this.prefHelper.getAllProfiles();
    if (profiles != null) {
      // One slot more than the profile count for the new-profile entry at index 0; two profiles
      // give labels [new label, name1, name2] and keys ["0", id1, id2].
      String[] labels = new String[profiles.size() + 1];
      String[] keys = new String[profiles.size() + 1];

      labels[0] = getString(R.string.new_profile_label);
      keys[0] = "0";
      int i = 1;
      for (Map.Entry<Integer, Profile> entry : profiles.entrySet()) {
        labels[i] = entry.getValue().getName();
        keys[(i++)] = entry.getKey().toString();
      }
      this.activeProfilePref.setEntries(labels);
      this.activeProfilePref.setEntryValues(keys);

      this.activeProfilePref.setSummary(this.prefHelper.getActiveProfile().getName());

      Preference deleteButton = findPreference("PrefCurrentProfileDelete");
      // Delete is disabled when only one profile remains.
      deleteButton.setEnabled(profiles.size() > 1);
    }
  }

  protected void onPause() {
    super.onPause();
    // Pending edits are written when the screen goes to the background, so they are not lost when
    // the activity is left.
    if (this.saveProfile) saveProfile();
    this.saveProfile = false;
  }

  private void saveProfile() {
    saveProfile(null);
  }

  private void saveProfile(Profile p) {
    // With no argument, the form is saved as the current profile along with updateSchedule;
    // otherwise the given profile is saved. On failure, the error toast names the active profile,
    // even when p was another profile.
    if (((p == null) && (this.prefHelper.saveCurrentProfile(this.updateSchedule))) || ((p != null) && (this.prefHelper.saveProfile(p))))
    {
      this.updateSchedule = false; return;
    }

    Toast.makeText(this, getString(R.string.error_saving_profile, new Object[] { this.prefHelper.getActiveProfile().getName() }), Toast.LENGTH_LONG).show();

    this.updateSchedule = false;
  }

  private void loadProfileInPrefs(Profile profile)
  {
    // The type is set first because it decides whether the remote fields are shown.
    this.currentProfileTypePref.setSummary(profile.getType().getLabel());
    this.currentProfileTypePref.setValue(String.valueOf(profile.getType().getKey()));
    if ((profile.getType() == ProfileType.LOCAL) || (profile.getType() == ProfileType.LOCAL_EXTERNAL))
    {
      this.directoryGroup.removePreference(this.currentProfileIpPref);
      this.directoryGroup.removePreference(this.currentProfileUsernamePref);
      this.directoryGroup.removePreference(this.currentProfilePasswordPref);
      // Remote fields are cleared for local types, so a later switch to a remote type finds no ip
      // and fills in the default.
      this.currentProfileIpPref.setText(null);
      this.currentProfileUsernamePref.setText(null);
      this.currentProfilePasswordPref.setText(null);
    }
    else {
      this.directoryGroup.addPreference(this.currentProfileIpPref);
      this.directoryGroup.addPreference(this.currentProfileUsernamePref);
      this.directoryGroup.addPreference(this.currentProfilePasswordPref);

      // Any type other than LOCAL and LOCAL_EXTERNAL is cast to RemoteProfile here.
      RemoteProfile remoteProfile = (RemoteProfile)profile;
      this.currentProfileIpPref.setSummary(remoteProfile.getIp());
      this.currentProfileIpPref.setText(remoteProfile.getIp());
      this.currentProfileUsernamePref.setText(remoteProfile.getUsername());
      this.currentProfilePasswordPref.setText(remoteProfile.getPassword());
    }
    this.currentProfileNamePref.setSummary(profile.getName());
    this.currentProfileNamePref.setText(profile.getName());
    this.currentProfileMediaTypePref.setSummary(profile.getMediaType().getLabel());
    this.currentProfileMediaTypePref.setValue(String.valueOf(profile.getMediaType().getKey()));
    this.currentProfilePathPref.setSummary(profile.getPath());
    this.currentProfilePathPref.setText(profile.getPath());

    this.currentProfileDownloadPathEnablePref.setChecked(profile.getDownloadPath() != null);
    this.currentProfileDownloadPathPref.setEnabled(profile.getDownloadPath() != null);
    // Without a download path the summary reads "Disabled" and the field keeps its previous text.
    this.currentProfileDownloadPathPref.setSummary(profile.getDownloadPath() != null ? profile.getDownloadPath() : "Disabled");
    if (profile.getDownloadPath() != null) {
      this.currentProfileDownloadPathPref.setText(profile.getDownloadPath());
    }

    this.currentProfileSchedulerEnablePref.setChecked(profile.getScheduledTime() != null);
    this.currentProfileSchedulerTimePref.setEnabled(profile.getScheduledTime() != null);
    this.currentProfileSchedulerBlacklistPref.setEnabled(profile.getScheduledTime() != null);
    if (profile.getScheduledTime() != null)
    {
      this.currentProfileSchedulerTimePref.setTime(profile.getScheduledTime());
      this.currentProfileSchedulerTimePref.setSummary(getString(R.string.pref_current_profile_scheduler_time_summary) + " " + profile.getFormattedScheduledTime(this));
    }
    else {
      // With no schedule the time field is reset to "00:00" and its summary left blank.
      this.currentProfileSchedulerTimePref.setTime("00:00");
      this.currentProfileSchedulerTimePref.setSummary("");
    }
    this.currentProfileSchedulerBlacklistPref.setText(profile.getBlacklistedPatterns());
    setCurrentProfileSchedulerBlacklistSummary(profile.getBlacklistedPatterns());

    // Logs the profile name once every field has been filled.
    Log.i("MightySubs", getString(R.string.profile_loaded, new Object[] { profile.getName() }));
  }
}
