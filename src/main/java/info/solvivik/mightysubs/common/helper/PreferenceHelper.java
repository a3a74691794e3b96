/*
 * Central access point for the app's settings: it reads and writes the default shared preferences,
 * builds the subtitle fetchers listed in a raw resource, and keeps the directory profiles in a
 * private serialized file. The constructor loads the fetcher map and the profile map eagerly, and
 * several methods then use those fields directly, so they rely on that load having run. Profiles
 * are edited through the "current profile" preference keys, and saveCurrentProfile turns them back
 * into a Profile stored under the active id. After the profile map is saved, scheduleProfiles sets
 * or cancels one daily alarm per profile. A per-day download counter is also kept as a single
 * preference string.
 */
package info.solvivik.mightysubs.common.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.SubsFetcher;
import info.solvivik.mightysubs.common.core.helper.EnumHelper;
import info.solvivik.mightysubs.common.core.helper.EnumSetting;
import info.solvivik.mightysubs.common.core.http.HttpClientFactory;
import info.solvivik.mightysubs.common.core.model.preference.fetcher.SubsFetcherWrapper;
import info.solvivik.mightysubs.common.core.model.preference.profile.LocalExternalProfile;
import info.solvivik.mightysubs.common.core.model.preference.profile.MediaType;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileFactory;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileType;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.preference.TimePreference;
import info.solvivik.mightysubs.common.service.SubtitleBatchBroadcastReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {

	public static final String PREF_SCREEN_PROFILES = "PrefScreenProfiles";
	public static final String PREF_CAT_PROFILES = "PrefCatProfiles";
	public static final String PREF_ACTIVE_PROFILE = "PrefActiveProfile";
	public static final String PREF_CURRENT_PROFILE_NAME = "PrefCurrentProfileName";
	public static final String PREF_CURRENT_PROFILE_TYPE = "PrefCurrentProfileType";
	public static final String PREF_CURRENT_PROFILE_MEDIA_TYPE = "PrefCurrentProfileMediaType";
	public static final String PREF_CURRENT_PROFILE_PATH = "PrefCurrentProfilePath";
	public static final String PREF_CURRENT_PROFILE_DOWNLOAD_PATH_ENABLE = "PrefCurrentProfileDownloadPathEnable";
	public static final String PREF_CURRENT_PROFILE_DOWNLOAD_PATH = "PrefCurrentProfileDownloadPath";
	public static final String PREF_CURRENT_PROFILE_SCHEDULER = "PrefScreenProfileScheduler";
	public static final String PREF_CURRENT_PROFILE_SCHEDULER_ENABLE = "PrefCurrentProfileSchedulerEnable";
	public static final String PREF_CURRENT_PROFILE_SCHEDULER_TIME = "PrefCurrentProfileSchedulerTime";
    public static final String PREF_CURRENT_PROFILE_SCHEDULER_BLACKLIST = "PrefCurrentProfileSchedulerBlacklist";
	public static final String PREF_CURRENT_PROFILE_IP = "PrefCurrentProfileIp";
	public static final String PREF_CURRENT_PROFILE_USER_NAME = "PrefCurrentProfileUsername";
	public static final String PREF_CURRENT_PROFILE_PASSWORD = "PrefCurrentProfilePassword";
	public static final String PREF_CURRENT_PROFILE_EXPORT = "PrefCurrentProfileExport";
	public static final String PREF_CURRENT_PROFILE_IMPORT = "PrefCurrentProfileImport";
	public static final String PREF_CURRENT_PROFILE_DELETE = "PrefCurrentProfileDelete";
	public static final String PREF_ADDITIONAL_EXTENSIONS = "PrefAdditionalExtensions";
	public static final String PREF_ONLY_WITHOUT_SUBTITLES = "PrefOnlyWithoutSubtitles";
    public static final String PREF_SUBTITLES_MANUAL_SELECTION = "PrefSubtitlesManualSelection";
	public static final String PREF_HEARING_IMPAIRED = "PrefHearingImpaired";
	public static final String PREF_SUBTITLES_FETCHERS_LIST = "PrefSubtitlesFetchersList";
	public static final String PREF_ADDIC7ED_USERNAME = "PrefAddic7edUsername";
	public static final String PREF_ADDIC7ED_PASSWORD = "PrefAddic7edPassword";
    public static final String PREF_DAILY_DOWNLOAD_COUNTER = "PrefDailyDownloadCounter";
    public static final String PREF_PROFILES_SCHEDULER_LOGS = "PrefProfilesSchedulerLogs";
	public static final String PREF_DEFAULT_LANGUAGE = "PrefDefaultLanguage";
	public static final String PREF_LANGUAGE_EXTENSION = "PrefLanguageExtension";
	public static final String PREF_FULL_LANGUAGE_EXTENSION = "PrefFullLanguageExtension";
	public static final String PREF_SDCARD_URI = "PrefSdcardURI";
	public static final String PREF_KEEP_SUBTITLE_FILENAME = "PrefKeepSubtitleFilename";
	/**
	 * The root-directory keys are read only by getAllProfiles, to build the first profiles when no
	 * profiles file exists yet.
	 */
	private static final String PREF_ROOT_DIRECTORY_TYPE = "PrefRootDirectoryType";
	private static final String PREF_ROOT_DIRECTORY_IP = "PrefRootDirectoryIp";
	private static final String PREF_ROOT_DIRECTORY_REMOTE_PATH = "PrefRootDirectoryRemotePath";
	private static final String PREF_ROOT_DIRECTORY_LOCAL_PATH = "PrefRootDirectoryLocalPath";
	private static final String PREF_ROOT_DIRECTORY_USER_NAME = "PrefRootDirectoryUsername";
	private static final String PREF_ROOT_DIRECTORY_PASSWORD = "PrefRootDirectoryPassword";

	/**
	 * Name of the file in the app's private files directory that holds the whole serialized
	 * profile map; getProfilesFile points to the same file.
	 */
	public static final String PROFILES_FILENAME = "MightySubsProfiles.dat";

	/**
	 * JSON member that holds the array of active fetcher ids, as in {"activeFetchers":[1,3]}.
	 */
	private static final String ACTIVE_FETCHERS_NODE = "activeFetchers";

	private SharedPreferences settings;
	private MightySubsApplication context;

	/**
	 * Lazily built caches: active fetchers are rebuilt after clearFetchersCache, the full fetcher
	 * map and the profile map are filled once and then kept.
	 */
	private List<SubsFetcher> activeFetchersInstances;
	private Map<Integer, SubsFetcher> allFetchersInstances;
	private TreeMap<Integer, Profile> directoryProfiles;
	
	/**
	 * Gives the day part of the daily counter string, so a new calendar day in the default time
	 * zone starts a new count.
	 */
	private final SimpleDateFormat downloadLimitSdf = new SimpleDateFormat("yyyyMMdd");



	/**
	 * Fetchers come first, so that getActiveSubtitlesFetchers can read allFetchersInstances
	 * directly; profiles are loaded so that profile methods using directoryProfiles find it
	 * filled.
	 */
	public PreferenceHelper(MightySubsApplication context) {

		this.context = context;
		this.settings = PreferenceManager.getDefaultSharedPreferences(context);

		activeFetchersInstances = null;
		allFetchersInstances = null;
		directoryProfiles = null;

		getAllSubtitlesFetchers();
		getAllProfiles();

	}



	/******************* PROFILES *******************/

	public Profile getActiveProfile() {

		// Ids are stored as strings; with no stored id the profile with id 1 is used, which is the
		// id the default and migrated local profiles receive.
		String activeProfileId = settings.getString(PREF_ACTIVE_PROFILE, null);
		if (activeProfileId == null)
			activeProfileId = "1";

		Profile currentProfile = null;
		// getAllProfiles is cached after its first load, so the repeated calls only reread the
		// field; an id with no entry in the map gives null.
		if (getAllProfiles() != null && getAllProfiles().size() != 0)
			currentProfile = getAllProfiles().get(Integer.parseInt(activeProfileId));

		return currentProfile;

	}

	public void setActiveProfile(int directoryProfileId) {

		// Only the pointer is saved; the current-profile preference values are not touched here.
		settings.edit().putString(PREF_ACTIVE_PROFILE, String.valueOf(directoryProfileId)).commit();

	}

	/**
	 * The PREF_CURRENT_PROFILE_* values form the working copy that saveCurrentProfile reads back
	 * into a Profile; list-type values such as the type are stored as the string of the enum's int
	 * key.
	 */
	public ProfileType getCurrentProfileType() {

		String type = settings.getString(PREF_CURRENT_PROFILE_TYPE, null);
		// Null when no type has been stored; otherwise the stored text is parsed and mapped
		// through EnumHelper by key.
		return type != null ? EnumHelper.fromInt(ProfileType.class, Integer.parseInt(type)) : null;

	}

	public String getCurrentProfileName() {

		return settings.getString(PREF_CURRENT_PROFILE_NAME, null);

	}

	public MediaType getCurrentProfileMediaType() {

		String type = settings.getString(PREF_CURRENT_PROFILE_MEDIA_TYPE, null);
		return type != null ? EnumHelper.fromInt(MediaType.class, Integer.parseInt(type)) : null;

	}

	public String getCurrentProfilePath() {

		return settings.getString(PREF_CURRENT_PROFILE_PATH, null);

	}

	public boolean getCurrentProfileDownloadPathEnable() {

		// The default comes from a string resource parsed as a boolean, so any text other than
		// "true" (ignoring case) yields false.
		return settings.getBoolean(PREF_CURRENT_PROFILE_DOWNLOAD_PATH_ENABLE, Boolean.parseBoolean(context.getString(R.string.pref_current_profile_download_path_enable_default)));

	}

	public String getCurrentProfileDownloadPath() {

		return settings.getString(PREF_CURRENT_PROFILE_DOWNLOAD_PATH, null);

	}

	public String getCurrentProfileIp() {

		return settings.getString(PREF_CURRENT_PROFILE_IP, null);

	}

	public String getCurrentProfileUsername() {

		return settings.getString(PREF_CURRENT_PROFILE_USER_NAME, null);

	}

	public String getCurrentProfilePassword() {

		return settings.getString(PREF_CURRENT_PROFILE_PASSWORD, null);

	}

	public boolean getCurrentProfileSchedulerEnable() {

		return settings.getBoolean(PREF_CURRENT_PROFILE_SCHEDULER_ENABLE, Boolean.parseBoolean(context.getString(R.string.pref_current_profile_scheduler_enable_default)));
	}

	public String getCurrentProfileSchedulerTime() {

		return settings.getString(PREF_CURRENT_PROFILE_SCHEDULER_TIME, null);

	}

    public String getCurrentProfileSchedulerBlacklist() {
        return settings.getString(PREF_CURRENT_PROFILE_SCHEDULER_BLACKLIST, null);
    }


	/******************* PROFILES *******************/



	/******************* CONFIG *********************/

	public String[] getAdditionalExtensions() {

		// The separator regex also swallows blanks around each semicolon: "srt ; sub;ass" gives
		// ["srt", "sub", "ass"].
		return settings.getString(PREF_ADDITIONAL_EXTENSIONS, context.getString(R.string.pref_additional_extensions_default)).split("\\s*;\\s*");

	}

	public boolean isOnlyWithoutSubtitles() {

	 	return settings.getBoolean(PREF_ONLY_WITHOUT_SUBTITLES, false);	

	}

	public void setOnlyWithoutSubtitles(boolean value) {

		settings.edit().putBoolean(PREF_ONLY_WITHOUT_SUBTITLES, value).commit();

	}

    public SubtitlesManualSelectionSetting getSubtitlesManualSelectionSetting() {

        // The list preference holds the enum key as text, e.g. "1" maps to ALWAYS_PROPOSE; the
        // resource default is used when nothing is stored.
        return EnumHelper.fromInt(SubtitlesManualSelectionSetting.class, Integer.parseInt(settings.getString(PREF_SUBTITLES_MANUAL_SELECTION, context.getString(R.string.pref_subtitles_manual_selection_default))));

    }

    public void setSubtitlesManualSelection(SubtitlesManualSelectionSetting selection) {

        settings.edit().putString(PREF_SUBTITLES_MANUAL_SELECTION, String.valueOf(selection.getKey())).commit();

    }

	public HearingImpairedSetting getHearingImpairedSubtitlesSetting() {

		return EnumHelper.fromInt(HearingImpairedSetting.class, Integer.parseInt(settings.getString(PREF_HEARING_IMPAIRED, context.getString(R.string.pref_hearing_impaired_default))));

	}

	public boolean keepSubtitleFilename() {

		return settings.getBoolean(PREF_KEEP_SUBTITLE_FILENAME, Boolean.parseBoolean(context.getString(R.string.pref_keep_subtitle_filename_default)));

	}

	public String getAddic7edUsername() {

		return settings.getString(PREF_ADDIC7ED_USERNAME, null);

	}

	public String getAddic7edPassword() {

		return settings.getString(PREF_ADDIC7ED_PASSWORD, null);

	}

	public List<Language> getActiveLanguages() {

		List<Language> activeLanguages = new ArrayList<Language>();
		// Codes are semicolon separated and each must match a Language constant name exactly,
		// since Language.valueOf throws IllegalArgumentException for any other text.
		for (String languageCode: settings.getString(PREF_DEFAULT_LANGUAGE, context.getString(R.string.pref_default_language_default)).split(";"))
			activeLanguages.add(Language.valueOf(languageCode));

		return activeLanguages;

	}

	public boolean alwaysUseLangugageExtension() {

		// Stored as list-preference text; only the value "1" turns this on.
		return settings.getString(PREF_LANGUAGE_EXTENSION, context.getString(R.string.pref_language_extension_default)).equals("1");

	}

	public boolean isFullLangugageExtensionEnabled() {

		return settings.getBoolean(PREF_FULL_LANGUAGE_EXTENSION, Boolean.parseBoolean(context.getString(R.string.pref_full_langugage_extension_default)));

	}

	public String getSdcardUri() {

		return settings.getString(PREF_SDCARD_URI, null);

	}

	public void setSdcardUri(String uri) {

		settings.edit().putString(PREF_SDCARD_URI, uri).commit();

	}


	/******************* CONFIG *********************/






	/******************* FETCHERS *******************/

	public Map<Integer, SubsFetcher> getAllSubtitlesFetchers() {

		// Built once from the raw resource; later calls return the same map.
		if (allFetchersInstances == null) {
			
			InputStream is = null;
			String fetchersList = "";
			
			try {
				is = context.getResources().openRawResource(R.raw.subtitles_fetchers);
				// If reading fails, fetchersList stays empty, and the single empty line then fails
				// to parse and is only logged, leaving an empty map.
				fetchersList = HttpClientFactory.streamToString(is, true);
			} catch (IOException e) {
				// Ne devrait pas arriver
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			
			// LinkedHashMap keeps the resource's line order, which is also the order all fetchers
			// get when they are first made active.
			allFetchersInstances = new LinkedHashMap<Integer, SubsFetcher>();
			
			// Each line: "<id>#<name>=<fetcher class name>"
			for (String line: fetchersList.split("\n")) {
				try {
					String[] tokens = line.split("=");
					
					// Example: a line "3#Some name=pkg.SomeFetcher" gives id 3, name "Some name",
					// and that class built through its (application, int, String) constructor.
					int id = Integer.parseInt(tokens[0].split("#")[0]);
					String name = tokens[0].split("#")[1].trim();
					Class<?> fetcherClass = Class.forName(tokens[1].trim());
					SubsFetcher fetcher = (SubsFetcher)fetcherClass.getConstructor(new Class[] { MightySubsApplication.class, int.class, String.class }).newInstance(context, id, name);
					
					allFetchersInstances.put(id, fetcher);
				} catch (Exception e) {
					Log.e("MightySubs", context.getString(R.string.error_creating_fetcher), e);
				}
			}
		}

		return allFetchersInstances;

	}

	public List<SubsFetcher> getActiveSubtitlesFetchers() {

		// The cache is kept until clearFetchersCache sets it back to null.
		if (activeFetchersInstances == null) {

			activeFetchersInstances = new ArrayList<SubsFetcher>();
			String activeFetchers = settings.getString(PREF_SUBTITLES_FETCHERS_LIST, null);

			try {

				if (activeFetchers != null) {

					JSONArray jsonArray = new JSONObject(activeFetchers).getJSONArray(ACTIVE_FETCHERS_NODE);
					for (int i = 0; i < jsonArray.length(); i++) {
						// Stored ids with no matching fetcher in the full map are dropped, so
						// stored order is kept for the known ids only.
						SubsFetcher fetcher = allFetchersInstances.get(jsonArray.getInt(i));
						if (fetcher != null)
							activeFetchersInstances.add(fetcher);
					}

				} else {

					// With nothing stored, every known fetcher becomes active and the full list is
					// written back, so later reads take the JSON path.
					activeFetchersInstances = new ArrayList<SubsFetcher>(getAllSubtitlesFetchers().values());
					settings.edit().putString(PREF_SUBTITLES_FETCHERS_LIST, innerSerializeSubtitlesFetchers(activeFetchersInstances)).commit();

				}

			} catch (JSONException e) {
				Log.e("MightySubs", context.getString(R.string.error_reading_fetchers), e);
				// The field was assigned before the try, so a later call returns that list as it
				// stood rather than null.
				return null;
			}

		}

		return activeFetchersInstances;

	}

	/**
	 * Only wrappers marked enabled are kept, and their list order becomes the stored order.
	 */
	public String serializeSubtitlesFetchers(List<SubsFetcherWrapper> allFetchersWrappers) throws JSONException {

		List<SubsFetcher> activeFetchers = new ArrayList<SubsFetcher>();
		for (SubsFetcherWrapper wrapper: allFetchersWrappers) {
			if (wrapper.isEnabled())
				activeFetchers.add(wrapper.getFetcher());
		}

		return innerSerializeSubtitlesFetchers(activeFetchers);

	}

	private String innerSerializeSubtitlesFetchers(List<SubsFetcher> activeFetchers) throws JSONException {

		String fetchersJson = null;

		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		for (SubsFetcher fetcher: activeFetchers)
			jsonArray.put(fetcher.getId());

		// An empty list gives null; SharedPreferences treats putString with null as removing the
		// key, so an empty stored list is read back as absent.
		if (jsonArray.length() == 0)
			fetchersJson = null;
		else {
			json.put(ACTIVE_FETCHERS_NODE, jsonArray);
			fetchersJson = json.toString();
		}

		return fetchersJson;

	}

	public void clearFetchersCache() {

		activeFetchersInstances = null;

	}

	/******************* FETCHERS *******************/

	
	
	
	/****************** DOWNLOAD COUNT ******************/

    public int getTodayDownloadCount() {

        // The stored value has the form "<yyyyMMdd>:<count>", so tokens[0] is the day and
        // tokens[1] the count.
        String[] tokens = getDownloadCountTokens();
        int todayCount = 0;
        if (tokens != null) {
            String today = downloadLimitSdf.format(new Date());

            // A count saved on an earlier day is ignored, so each day starts at 0 without an
            // explicit reset.
            if (tokens[0].equals(today))
                todayCount = Integer.parseInt(tokens[1]);
        }

        return todayCount;

    }

    public void incrementeDownloadCounter() {

        String[] tokens = getDownloadCountTokens();
        String today = downloadLimitSdf.format(new Date());
        int todayCount;
        // The first download of a new day overwrites the old entry with a count of 1; on the same
        // day ":3" becomes ":4".
        if (tokens == null || tokens[0].equals(today) == false)
            todayCount = 1;
        else {
            todayCount = Integer.parseInt(tokens[1]);
            todayCount++;
        }

        settings.edit().putString(PREF_DAILY_DOWNLOAD_COUNTER, today + ":" + todayCount).commit();

    }

    public void decrementeDownloadCounter() {

        String[] tokens = getDownloadCountTokens();
        String today = downloadLimitSdf.format(new Date());
        int todayCount;
        // Only today's entry is lowered, e.g. ":3" becomes ":2"; with no entry or an older one
        // nothing is written.
        if (tokens == null || tokens[0].equals(today) == false);
        else {
            todayCount = Integer.parseInt(tokens[1]);
            todayCount--;

            settings.edit().putString(PREF_DAILY_DOWNLOAD_COUNTER, today + ":" + todayCount).commit();
        }

    }

    private String[] getDownloadCountTokens() {

        String value = settings.getString(PREF_DAILY_DOWNLOAD_COUNTER, null);
        return (value != null ? value.split(":") : null);

    }

    public boolean isDailyDownloadThresholdReached() {

        int limit = context.getDailyDownloadThreshold();

        // A limit of -1 means no daily limit; with a limit of 5, the fifth download of the day
        // makes this true.
        return (limit == -1 ? false : getTodayDownloadCount() >= limit);

    }

	/****************** DOWNLOAD COUNT ******************/
	

	
	/****************** PROFILES ******************/

	public Map<Integer, Profile> getAllProfiles() {
		
		// Loaded once; the field is set to an empty map first so that the fallback branches below
		// can fill it.
		if (directoryProfiles == null) {

			try {

				directoryProfiles = new TreeMap<Integer, Profile>();

				// deserializeProfiles returns false only when the profiles file does not exist;
				// read errors arrive as IOException.
				if (deserializeProfiles() == false) {

					// Migration
					if (getRootDirectoryType() != null) {

						Profile localProfile = ProfileFactory.getInstance().createProfile(1, ProfileType.LOCAL, context.getString(R.string.migration_local_profile_name), getRootDirectoryLocalPath(), MediaType.TVSHOW);
						Profile sambaProfile = ProfileFactory.getInstance().createProfile(2, ProfileType.SAMBA, context.getString(R.string.migration_samba_profile_name), getRootDirectoryRemotePath(), MediaType.TVSHOW, "ip", getRootDirectoryIp(), "username", getRootDirectoryUsername(), "password", getRootDirectoryPassword());

						directoryProfiles.put(localProfile.getId(), localProfile);
						directoryProfiles.put(sambaProfile.getId(), sambaProfile);

						// The old root type 1 makes the local profile (id 1) active, any other
						// value the samba one (id 2).
						settings.edit().putString(PREF_ACTIVE_PROFILE, getRootDirectoryType() == 1 ? String.valueOf(localProfile.getId()) : String.valueOf(sambaProfile.getId())).commit();

					} else {

						// Without old settings, a single local TV-show profile with id 1 and the
						// default path is created and made active.
						Profile firtProfile = ProfileFactory.getInstance().createProfile(1, ProfileType.LOCAL, context.getString(R.string.migration_local_profile_name), context.getString(R.string.pref_current_profile_path_default), MediaType.TVSHOW);
						directoryProfiles.put(firtProfile.getId(), firtProfile);
						settings.edit().putString(PREF_ACTIVE_PROFILE, String.valueOf(firtProfile.getId())).commit();
					}

					// If writing fails, null is returned but the built map stays in the field, so
					// later calls return it.
					if (serializeProfiles() == false)
						return null;	

				}

			} catch (IOException e) {
				Log.e("MightySubs", context.getString(R.string.error_reading_profiles), e);
				return null;
			}
		}

		return directoryProfiles;

	}

	public int getNextProfileId() {

		// Ids are not reused: with keys 1, 2 and 5 the next id is 6.
		return directoryProfiles.lastKey() + 1;

	}

	public String getDefaultProfileName() {

		// Example: if the default name and "name (1)" are both taken, the loop stops at index 2
		// and returns "name (2)".
		String defaultName = context.getString(R.string.pref_current_profile_name_default);
		boolean keepSearching = true;
		int index = - 1;

		while (keepSearching) {

			index++;
			if (index == 0)
				keepSearching = !isProfileNameAvailable(defaultName);
			else
				keepSearching = !isProfileNameAvailable(defaultName + " (" + index + ")");

		}

		if (index != 0)
			defaultName = defaultName + " (" + index + ")";

		return defaultName;

	}

	public boolean isProfileNameAvailable(String name) {

		boolean isAvailable = true;

		Iterator<Entry<Integer, Profile>> it = directoryProfiles.entrySet().iterator();
		while (it.hasNext()) {

			Entry<Integer, Profile> pairs = it.next();
			Profile directoryProfile = pairs.getValue();

			// The comparison is exact and case-sensitive, and it scans every profile.
			if (directoryProfile.getName().equals(name)) {
				isAvailable = false;
				break;
			}

		}

		return isAvailable;

	}

	public boolean saveProfile(Profile profile) {

		boolean result = false;

		if (profile != null) {

			// A profile with an existing id replaces the stored one; the in-memory map changes
			// even if the write below fails.
			directoryProfiles.put(profile.getId(), profile);
			if (serializeProfiles())
				result = true;

		}

		return result;

	}

	public boolean saveCurrentProfile(boolean updateSchedule) {

		Profile currentDirectoryProfile = getActiveProfile();
		boolean result = false;

		if (currentDirectoryProfile != null) {

			// Extra properties are passed as alternating name/value pairs, and which names are
			// added depends on the profile type held in the preferences.
			List<Object> additionalProperties = new ArrayList<Object>();
			switch (getCurrentProfileType()) {
			case LOCAL:
				break;
			case LOCAL_EXTERNAL:
				additionalProperties.add("context");
				additionalProperties.add(context);
				additionalProperties.add("sdcardUri");
				// For an external-storage profile the globally stored SD card URI is copied into
				// the profile along with the context.
				additionalProperties.add(getSdcardUri());
				break;
			case FTP:
			case SAMBA:
				additionalProperties.add("ip");
				additionalProperties.add(getCurrentProfileIp());
				additionalProperties.add("username");
				additionalProperties.add(getCurrentProfileUsername());
				additionalProperties.add("password");
				additionalProperties.add(getCurrentProfilePassword());
				break;
			}

			additionalProperties.add("downloadPath");
			// A disabled download path is saved as null; an enabled one goes through fixPath, so
			// it ends with a slash.
			additionalProperties.add(getCurrentProfileDownloadPathEnable() == false ? null : fixPath(getCurrentProfileDownloadPath()));

			additionalProperties.add("scheduledTime");
			// A disabled scheduler saves a null time, which scheduleProfiles treats as an order to
			// cancel that profile's alarm.
			additionalProperties.add(getCurrentProfileSchedulerEnable() == false ? null : getCurrentProfileSchedulerTime());

            additionalProperties.add("blacklistedPatterns");
            additionalProperties.add(getCurrentProfileSchedulerBlacklist());

			// The profile is rebuilt from the preference values and keeps the active profile's id,
			// so it replaces that entry in the map.
			Profile newDirectoryProfile = ProfileFactory.getInstance().createProfile(currentDirectoryProfile.getId(), getCurrentProfileType(), getCurrentProfileName(), fixPath(getCurrentProfilePath()), getCurrentProfileMediaType(), additionalProperties.toArray(new Object[additionalProperties.size()]));
			directoryProfiles.put(currentDirectoryProfile.getId(), newDirectoryProfile);

			if (serializeProfiles() == false)
				result = false;
			else {
				if (updateSchedule)
					scheduleProfiles();
				result = true;
			}

		}

		return result;

	}

	public static String fixPath(String path) {

		// Ensures a trailing slash: "/media/tv" gives "/media/tv/", "/media/tv/" is unchanged, and
		// an empty path gives "/".
		return path.length() == 0 || path.charAt(path.length() - 1) != '/' ? path + "/" : path;

	}

	public Profile deleteCurrentProfile() {

		Profile currentDirectoryProfile = getActiveProfile();
		Profile newProfile = null;

		if (currentDirectoryProfile != null) {

			// Unscheduled before it goes, so scheduleProfiles cancels its alarm
			currentDirectoryProfile.setScheduledTime(null);
			scheduleProfiles();
			int currentKey = directoryProfiles.remove(currentDirectoryProfile.getId()).getId();
			// With ids 1, 2 and 3, deleting 2 selects 1; deleting 1 finds no lower key, so
			// firstKey selects 2.
			Integer newActiveKey = directoryProfiles.floorKey(currentKey);

			if (newActiveKey == null)
				newActiveKey = directoryProfiles.firstKey();

			// The active-profile preference is not changed here; the profile returned for the
			// caller to activate is null if writing fails.
			newProfile = serializeProfiles() == false ? null : directoryProfiles.get(newActiveKey);

		}

		return newProfile;

	}

	public File getProfilesFile() {

		return new File(context.getFilesDir(), PROFILES_FILENAME);

	}

	private boolean serializeProfiles() {

		FileOutputStream fos;
		try {

			// The private file is overwritten with the whole current map each time.
			fos = context.openFileOutput(PROFILES_FILENAME, MightySubsApplication.MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(directoryProfiles);
				oos.close();
			} finally {
				fos.close();
			}

			Log.i("MightySubs", context.getString(R.string.writing_profiles_ok, directoryProfiles.size()));

		} catch (IOException e) {

			Log.e("MightySubs", context.getString(R.string.error_writing_profiles), e);
			return false;

		}

		return true;

	}

	public Profile loadProfiles(Uri uri) throws IOException {

		// Reads a profiles file through a content Uri; the map in use is replaced only if it reads
		// back as a valid profile map.
		InputStream is = context.getContentResolver().openInputStream(uri);
		try {

			if (deserializeProfiles(is) == false || serializeProfiles() == false)
				throw new IOException("Unable to load profiles");

			// Imported profiles bring their own schedule times, so alarms are set again for the
			// new map.
			scheduleProfiles();
			// The profile with the lowest id is returned; the active-profile preference is not
			// changed here.
			return directoryProfiles.firstEntry().getValue();

		} finally {
			is.close();
		}

	}

	private boolean deserializeProfiles() throws IOException {

		FileInputStream fis;
		try {
			fis = context.openFileInput(PROFILES_FILENAME);
		} catch (FileNotFoundException e) {
			// A missing file is the normal first-run case that makes getAllProfiles create
			// profiles instead.
			return false;
		}

		try {
			return deserializeProfiles(fis);
		} finally {
			if (fis != null)
				fis.close();
		}

	}

	@SuppressWarnings("unchecked")
	private boolean deserializeProfiles(InputStream is) throws IOException {

		ObjectInputStream ois;
		try {

			ois = new ObjectInputStream(is) {
				// Only the classes that a profiles file holds are read: any other is refused before
				// it is made.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!desc.getName().startsWith("info.solvivik.mightysubs.") && !Arrays.asList("java.util.TreeMap",
							"java.lang.Integer", "java.lang.Number", "java.lang.Boolean", "java.lang.Enum").contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "not in a profiles file");
					return super.resolveClass(desc);
				}
			};
			// Checked before the profiles in use are replaced
			TreeMap<Integer, Profile> profiles = (TreeMap<Integer, Profile>)ois.readObject();
			// Iterating the values as Profile also casts each one, so a map holding other value
			// types throws ClassCastException here, before the map in use is replaced.
			for (Profile profile: profiles.values())
				if (profile instanceof LocalExternalProfile)
					LocalExternalProfile.class.cast(profile).setContext(context);
			directoryProfiles = profiles;

		} catch (ClassNotFoundException | ClassCastException e) {

			// On a class or cast failure false is returned and directoryProfiles keeps its
			// previous content.
			Log.e("MightySubs", "Corrupted profiles file !", e);
			return false;

		}

		if (ois != null)
			ois.close();

		Log.i("MightySubs", context.getString(R.string.reading_profiles_ok, directoryProfiles.size()));

		return true;

	}

	public void scheduleProfiles() {

		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		int alarmCount = 0;
		// Goes over all profiles, so both newly scheduled and unscheduled profiles are handled in
		// one pass.
		for (Profile directoryProfile: getAllProfiles().values()) {

			Intent intent = new Intent(context, SubtitleBatchBroadcastReceiver.class);
			// The profile id is both the extra read by the receiver and the request code, which
			// gives each profile its own PendingIntent, since extras do not make PendingIntents
			// distinct.
			intent.putExtra("profile_id", directoryProfile.getId());
			if (directoryProfile.getScheduledTime() != null) {

				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this profile, so the
				// alarm below uses the current extras.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, directoryProfile.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

				Calendar firingCal = Calendar.getInstance();
				firingCal.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(directoryProfile.getScheduledTime()));
				firingCal.set(Calendar.MINUTE, TimePreference.getMinute(directoryProfile.getScheduledTime()));
				firingCal.set(Calendar.SECOND, 0);
				// A time already passed today moves to tomorrow: at 21:00 a profile set for 20:30
				// first fires tomorrow at 20:30, then every day.
				if (firingCal.getTimeInMillis() < new Date().getTime())
					firingCal.add(Calendar.DATE, 1);

				alarmMgr.cancel(alarmIntent);
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, firingCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
				alarmCount++;

				Log.i("MightySubs", context.getString(R.string.profile_scheduled, directoryProfile.getName(), directoryProfile.getFormattedScheduledTime(context)));

			} else {

				// FLAG_NO_CREATE returns null when this profile has no pending alarm, so only
				// alarms that exist are cancelled and logged.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, directoryProfile.getId(), intent, PendingIntent.FLAG_NO_CREATE);

				if (alarmIntent != null) {
					
					alarmMgr.cancel(alarmIntent);
					Log.i("MightySubs", context.getString(R.string.profile_not_scheduled, directoryProfile.getName()));
					
				}

			}

		}
		
		if (alarmCount == 0)
			Log.i("MightySubs", context.getString(R.string.no_profile_scheduled));

	}

	/**
	 * Null when the old root-directory type was never stored; otherwise its text parsed as an int.
	 */
	public Integer getRootDirectoryType() {

		String type = settings.getString(PREF_ROOT_DIRECTORY_TYPE, null);
		return type != null ? Integer.parseInt(type) : null;

	}

	public String getRootDirectoryIp() {

		return settings.getString(PREF_ROOT_DIRECTORY_IP, null);

	}

	public String getRootDirectoryRemotePath() {

		return settings.getString(PREF_ROOT_DIRECTORY_REMOTE_PATH, null);

	}

	public String getRootDirectoryLocalPath() {

		return settings.getString(PREF_ROOT_DIRECTORY_LOCAL_PATH, null);

	}

	public String getRootDirectoryUsername() {

		return settings.getString(PREF_ROOT_DIRECTORY_USER_NAME, null);

	}

	public String getRootDirectoryPassword() {

		return settings.getString(PREF_ROOT_DIRECTORY_PASSWORD, null);

	}

	/****************** PROFILES ******************/



	/******************* NESTED ***********************/

	public static enum HearingImpairedSetting implements EnumSetting {

	
		WHATEVER(0, "Ignore this criteria, get all subtitles"),
		ONLY_HI(1, "Only select hearing impaired subtitles (may limit results, not taking into account by every fetcher)"),
		ONLY_NON_HI(2, "Never select hearing impaired subtitles (may limit results, not taking into account by every fetcher)");

		private int key;
		private String label;

		private HearingImpairedSetting(int key, String label) {
	
			this.key = key;
			this.label = label;
	
		}

		@Override
		public int getKey() {

			return key;

		}

		@Override
		public String getLabel() {

			return label;
		}

	}

	/**
	 * What to do when subtitles must be chosen by hand, stored in the preferences as the text of
	 * its key (0 to 2) and saved by setSubtitlesManualSelection.
	 */
	public static enum SubtitlesManualSelectionSetting implements EnumSetting {

		
		ALWAYS_ASK(0, "Always ask me what to do"),
		ALWAYS_PROPOSE(1, "Always propose me all available subtitles"),
		NEVER(2, "Stop here, never go further");

		private int key;
		private String label;

		private SubtitlesManualSelectionSetting(int key, String label) {
	
			this.key = key;
			this.label = label;
	
		}

		@Override
		public int getKey() {

			return key;

		}

		@Override
		public String getLabel() {

			return label;
		}

	}

	/******************* NESTED ***********************/

}
