/*
 * Lets the user browse the active profile's folders, shows each video file with its subtitle
 * state, and starts subtitle downloads, renames, deletions, time shifts and viewing from taps and
 * context menus. Listing runs in the background task built by refreshFilesList, which lists
 * currentDirectory (first moving to its parent for Back), wraps each file that is not a subtitle,
 * and on success copies the result into currentFiles, the list that backs the adapter.
 * setRootAndRefreshFilesList resolves the root from the active profile and is called from
 * onCreateOptionsMenu, onRestart and a profile choice, so rootDirectory and currentDirectory are
 * set before a listing uses them. currentFilesOnBatch is non-null while a batch of downloads runs:
 * it blocks a second batch, and listings reuse its wrappers so their status survives a refresh.
 * onStop cancels a pending listing and onDestroy releases the root directory.
 */
package info.solvivik.mightysubs.common.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.SubsFetcher;
import info.solvivik.mightysubs.common.core.helper.FileHelper;
import info.solvivik.mightysubs.common.core.helper.InvalidShowNameException;
import info.solvivik.mightysubs.common.core.http.HttpClientFactory;
import info.solvivik.mightysubs.common.core.model.file.LocalExternalFile;
import info.solvivik.mightysubs.common.core.model.file.LocalFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFile;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileAuthException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileNotFoundException;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper;
import info.solvivik.mightysubs.common.core.model.file.MightySubsFileWrapper.SubtitleStatus;
import info.solvivik.mightysubs.common.core.model.file.VideoFileMetadata;
import info.solvivik.mightysubs.common.core.model.preference.profile.Profile;
import info.solvivik.mightysubs.common.core.model.preference.profile.ProfileType;
import info.solvivik.mightysubs.common.core.model.show.Language;
import info.solvivik.mightysubs.common.core.task.SubtitleBatch;
import info.solvivik.mightysubs.common.core.task.SubtitlesChoiceAsyncTask;
import info.solvivik.mightysubs.common.core.task.SubtitlesShiftingAsyncTask;
import info.solvivik.mightysubs.common.helper.AlertDialogRememberingBuilder;
import info.solvivik.mightysubs.common.helper.FeedbackHelper;
import info.solvivik.mightysubs.common.helper.PreferenceHelper;
import info.solvivik.mightysubs.common.helper.VersionHelper;
import info.solvivik.mightysubs.common.helper.notification.GuiNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Request code for the storage permission request; onRequestPermissionsResult matches it and
	 * lists the files once access is granted.
	 */
	private static final int REQUEST_WRITE_STORAGE = 1;
	/** State variables **/
	private int dirDepth;
	/**
	 * Built once in onCreate from the about.html asset; it stays null if that asset can't be read,
	 * and the About action then does nothing.
	 */
	private AlertDialog infoDialog;
	private VersionHelper versionHelper;
	private GuiNotificationManager notifManager;
	private FeedbackHelper feedbackHelper;
	/**
	 * Root of the active profile; Back stops when currentDirectory equals it, and it is released
	 * when replaced by another root or when the activity is destroyed.
	 */
	private MightySubsFile rootDirectory = null;
	/**
	 * Directory shown before the latest move; a failed listing puts it back into currentDirectory,
	 * and the listing task's finally block always resets it to null.
	 */
	private MightySubsFile oldCurrentDirectory = null;
	/**
	 * Directory being listed; its path is the key in scrollPositions and is written to the saved
	 * instance state.
	 */
	private MightySubsFile currentDirectory = null;
	/**
	 * The adapter holds this same list object, so clearing and refilling it, then calling
	 * notifyDataSetChanged, is what updates the rows.
	 */
	private List<MightySubsFileWrapper> currentFiles = null;
	/**
	 * Non-null while a batch runs; Download all and recursive downloads refuse to start until
	 * clearFilesOnBatch resets it.
	 */
	private List<MightySubsFileWrapper> currentFilesOnBatch = null;
	private MightySubsFileAdapter adapter = null;
	/**
	 * Most recent listing task; onStop and a profile change cancel it, and it is set to null when
	 * the wifi check refuses to list.
	 */
	private AsyncTask<Boolean, Void, List<MightySubsFileWrapper>> listingTask = null;
	/**
	 * First visible row per directory path, stored before entering a subfolder and read back after
	 * a listing, so Back returns to the same scroll position.
	 */
	private Map<String, Integer> scrollPositions = null;

	/** UI */
	private ListView lv;
	private SwipeRefreshLayout swipeLayout;
	private DrawerLayout profileDrawer;
	private ActionBarDrawerToggle drawerToggle;
	private ListView profileList;
	/**
	 * Filled from a copy of the profiles map values; onRestart clears and refills it so edited
	 * profiles show.
	 */
	private ArrayAdapter<Profile> profileAdapter;

	/**
	 * Builds the file list, profile drawer and filter switch, shows the welcome dialog on first
	 * run and asks for storage permissions; the first listing itself waits for
	 * onCreateOptionsMenu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceStateArg)
	{
		// Stays null when super.onCreate throws on the saved state, so the directory restore below
		// is skipped together with that state.
		Bundle savedInstanceState = null;

		try
		{
			super.onCreate(savedInstanceStateArg);
			savedInstanceState = savedInstanceStateArg;
		}
		catch (Exception e)
		{
			super.onCreate(null); // Falls back to a fresh state when the saved one can't be restored
		}

		setContentView(R.layout.main);

		customizeActionBar();

		// LocalExternalFile gets the application context before any profile file is resolved
		// below.
		LocalExternalFile.setContext((MightySubsApplication) getApplication());

		/** Setting previous state **/
		if (savedInstanceState != null)
		{
			try
			{
				// The saved path is resolved through the active profile; any failure is only
				// logged and currentDirectory stays null, so setRootAndRefreshFilesList later
				// falls back to the root.
				currentDirectory = getPreferencesHelper().getActiveProfile().getDirectoryWithParent(savedInstanceState.getString("currentDir"));

				try
				{
					rootDirectory = getPreferencesHelper().getActiveProfile().getRootDirectory();
				}
				catch (MightySubsFileException e)
				{
					notifManager.sendErrorMessage(e.getMessage(), e);
				}
			}
			catch (Exception e)
			{
				Log.e("MightySubs", e.getMessage(), e);
			}
		}

		/** Initializing UI related stuff **/
		currentFiles = new ArrayList<>();
		getFileHelper().clearCache();
		scrollPositions = new HashMap<>();

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.MainListSwipe);
		// Pull-to-refresh lists currentDirectory again without moving.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				refreshFilesList();
			}
		});

		lv = (ListView) findViewById(R.id.MainList);

		// Created on currentFiles itself, not a copy; every later change to currentFiles reaches
		// the list view through this adapter.
		adapter = new MightySubsFileAdapter(this, R.layout.file, R.id.FileName, currentFiles);
		lv.setAdapter(adapter);

		// Init helpers
		notifManager = new GuiNotificationManager(this);
		versionHelper = new VersionHelper(this);
		feedbackHelper = new FeedbackHelper(this);

		infoDialog = getInfoDialog();

		getMightySubsApplication().clearRunningTasks();

		// Folders are entered unless a remote profile is already at the maximum depth; files with
		// subtitles open the viewer, files without subtitles start a one-file batch, and any other
		// status does nothing.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				MightySubsFileWrapper item = (MightySubsFileWrapper) lv.getItemAtPosition(position);

				if (item.isADirectory())
				{
					// dirDepth comes from setDirDepth after each listing; at the maximum depth a
					// tap on a subfolder only shows a warning.
					if (getPreferencesHelper().getActiveProfile().isRemote() && dirDepth == getMightySubsApplication().getMaximumDirectoryDepth())
					{
						notifManager.sendWarningMessage(R.string.premium_browsing);
					}
					else
					{
						// The scroll position is stored under the current path, and the old
						// directory kept, before switching, so Back can restore the row and a
						// failed listing can restore the directory.
						scrollPositions.put(currentDirectory.getPath(), lv.getFirstVisiblePosition());
						oldCurrentDirectory = currentDirectory;
						currentDirectory = item.getVideoFile();
						refreshFilesList();
					}
				}
				else
				{
					if (item.hasSubtitle())
						openSubtitleFile(item);
					else if (item.hasNoSubtitle())
					{
						SubtitleBatch batch = new SubtitleBatch(getMightySubsApplication(), MainActivity.this, item);

						// Rows are redrawn only when execute returns a positive count, so the
						// file's new status shows.
						if (batch.execute() > 0)
							adapter.notifyDataSetChanged();
					}
				}
			}
		});

		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				final MightySubsFileWrapper item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

				// No menu at all is built for a file whose subtitles are being retrieved.
				if (item.getSubtitleStatus() != MightySubsFileWrapper.SubtitleStatus.RETRIEVING_SUBTITLE)
				{
					MenuInflater inflater = getMenuInflater();
					menu.setHeaderTitle(item.getVideoFile().getFileName());
					inflater.inflate(R.menu.file_common, menu);

					if (!item.isADirectory())
					{
						// A file with embedded subtitles gets only the common menu, not the
						// subtitle or no-subtitle entries.
						if (item.getSubtitleStatus() != SubtitleStatus.HAS_EMBEDDED_SUBTITLE)
							inflater.inflate(item.hasSubtitle() ? R.menu.file_subs : R.menu.file_no_subs, menu);

						if (item.hasNoSubtitle())
						{
							// Adding all fetchers
							Collection<SubsFetcher> allFetchers = getPreferencesHelper().getAllSubtitlesFetchers().values();

							// Each fetcher becomes a menu item whose id is the fetcher's own id;
							// onContextItemSelected's last branch finds the fetcher again by that
							// id.
							for (SubsFetcher sf : allFetchers)
							{
								menu.add(Menu.NONE, sf.getId(), Menu.NONE, getString(R.string.action_download_with, sf.getName()));
							}
						}
						else if (item.hasSubtitle())
						{
							// Download missing is hidden once there are as many subtitle files as
							// active languages; for example two subtitle files and two active
							// languages remove it.
							if (item.getSubtitleFiles().size() >= getPreferencesHelper().getActiveLanguages().size())
								menu.removeItem(R.id.ActionDownloadMissingSubtitle);
						}
					}
					else inflater.inflate(R.menu.file_dir, menu);
				}
			}
		});

		/** Init & design Profile drawer */
		profileList = (ListView) findViewById(R.id.profiles);
		profileDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Rows highlight the active profile by comparing ids on each getView, so
		// notifyDataSetChanged after a profile change moves the highlight.
		profileAdapter = new ArrayAdapter<Profile>(this, R.layout.profile, R.id.ProfileItem, new ArrayList<>(getPreferencesHelper().getAllProfiles().values()))
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);

				Profile p = getItem(position);

				LinearLayout ll = (LinearLayout) view.findViewById(R.id.ProfileContainer);
				ImageView type = (ImageView) view.findViewById(R.id.ProfileIcon);
				TextView name = (TextView) view.findViewById(R.id.ProfileItem);

				if (p.getId() == getPreferencesHelper().getActiveProfile().getId())
				{
					ll.setBackgroundColor(getResources().getColor(R.color.notifications_border));
					type.setImageResource(getDrawableRessourceId(p.getIconRessourceId(), true));
					name.setTextColor(getResources().getColor(R.color.item_text_focused));
				}
				else
				{
					ll.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					type.setImageResource(getDrawableRessourceId(p.getIconRessourceId(), false));
					name.setTextColor(getResources().getColor(R.color.item_text));
				}

				return view;
			}

			// Finds the icon by reflection on the R.drawable field named "profile_" plus imageId,
			// plus "_active" when selected; imageId "abc" selected looks up profile_abc_active.
			// Returns -1 when no such field exists.
			public int getDrawableRessourceId(String imageId, boolean selected)
			{
				int id = -1;

				try
				{
					id = R.drawable.class.getField(new StringBuilder("profile_").append(imageId).append(selected ? "_active" : "").toString()).getInt(null);
				}
				catch (Exception e)
				{
				}

				return id;
			}
		};

		profileList.setAdapter(profileAdapter);
		profileList.setItemsCanFocus(false);
		profileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Choosing a profile stores it as active, reloads root and list, redraws the highlight and
		// closes the drawer.
		profileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Profile selectedProfile = (Profile) parent.getItemAtPosition(position);
				getPreferencesHelper().setActiveProfile(selectedProfile.getId());
				setRootAndRefreshFilesList();
				profileAdapter.notifyDataSetChanged();
				profileDrawer.closeDrawer(findViewById(R.id.left_drawer));
			}
		});

		// syncState below aligns the toolbar's drawer icon with the drawer's current open or
		// closed state.
		drawerToggle = new ActionBarDrawerToggle(this, profileDrawer, R.string.drawer_open, R.string.drawer_close);

		// Set the drawer toggle as the DrawerListener
		profileDrawer.setDrawerListener(drawerToggle);

		drawerToggle.syncState();
		profileDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		final SwitchCompat subtitlesSwitch = (SwitchCompat) findViewById(R.id.SubtitlesSwitch);
		subtitlesSwitch.setChecked(getPreferencesHelper().isOnlyWithoutSubtitles());
		// The switch stores the only-without-subtitles filter that the listing task applies, then
		// lists again so the filter takes effect.
		subtitlesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				getPreferencesHelper().setOnlyWithoutSubtitles(isChecked);
				refreshFilesList();
				profileDrawer.closeDrawer(findViewById(R.id.left_drawer));
			}
		});

		// On first run only, shows the welcome dialog when one exists and schedules the profiles.
		if (versionHelper.firstRun())
		{
			try
			{
				AlertDialog welcomeMessageDialog = versionHelper.getWelcomeMessageDialog();
				
				if (welcomeMessageDialog != null)
				{
					welcomeMessageDialog.show();
				}
			}
			catch (IOException e)
			{
				notifManager.sendErrorMessage(e.getMessage(), e);
			}

			getPreferencesHelper().scheduleProfiles();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Runtime permissions exist from Android M on; the request is made when either storage
			// permission is missing.
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_WRITE_STORAGE);
			}
		}
	}

	/**
	 * Only the first result is checked, which is the write permission, the first one requested;
	 * granting it lists the files again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE: {
				if (grantResults.length == 0 || grantResults[0] !=
						PackageManager.PERMISSION_GRANTED) {

					Toast.makeText(this, R.string.please_grant_the_access, Toast.LENGTH_LONG).show();

				} else {
					refreshFilesList();
				}
				return;
			}
		}
	}

	/** Preserving state for lifecycle changes **/
	@Override
	protected void onSaveInstanceState(Bundle out)
	{
		// Only the path part of the directory's URI is saved; onCreate turns it back into a
		// directory through getDirectoryWithParent.
		super.onSaveInstanceState(out);

		if (currentDirectory != null)
			out.putString("currentDir", currentDirectory.toURI().getPath());
	}

	/**
	 * Coming back to the activity closes the drawer, reloads the profile list and root, then lists
	 * again.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		profileDrawer.closeDrawer(findViewById(R.id.left_drawer));

		profileAdapter.clear();
		for (Profile p : getPreferencesHelper().getAllProfiles().values())
			profileAdapter.add(p);

		setRootAndRefreshFilesList();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The notification popup is closed here so it does not outlive the visible activity.
		notifManager.closePopupWindow();

		// Cancels the listing task if the activity is no more visible
		if (listingTask != null)
		{
			// Cancelling with interruption stops the background listing; its onCancelled then
			// stops the refresh spinner.
			listingTask.cancel(true);
			listingTask = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		notifManager.shutdown(); // Shutting down notifications
		
		// The root is released last, once nothing else here will list it.
		if (rootDirectory != null)
			rootDirectory.release();
	}

	/**
	 * Back moves up one folder until the root is reached; at the root it falls through to default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res;

		// A listing with goToParentDirectory true moves currentDirectory to its parent inside the
		// background task.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentDirectory != null && !currentDirectory.equals(rootDirectory))
		{
			refreshFilesList(true);
			res = true;
		}
		else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// After the menu is inflated and the purchase action hidden, the first file listing is
		// started from here rather than from onCreate.
		getMenuInflater().inflate(R.menu.main_menu, menu);

		menu.findItem(R.id.ActionPurchase).setVisible(false);

		// Load the files at startup
		setRootAndRefreshFilesList();

		return true;
	}

	/**
	 * Handles the toolbar actions; the drawer toggle gets the first chance so the home icon opens
	 * the profile drawer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = true;

		if (drawerToggle.onOptionsItemSelected(item))
		{
			res = true;
		}
		else if (item.getItemId() == R.id.ActionDownloadAll)
		{
			// Only one batch at a time: a second Download all while currentFilesOnBatch is set
			// only shows an info message.
			if (currentFilesOnBatch == null)
			{
				// A copy: a later listing refills currentFiles with other wrappers.
				currentFilesOnBatch = new ArrayList<>(currentFiles);
				// The batch works on currentFiles itself, while currentFilesOnBatch keeps the
				// snapshot that listings search for running wrappers.
				SubtitleBatch batch = new SubtitleBatch(getMightySubsApplication(), this, currentFiles);

				if (batch.execute(true) > 0)
					adapter.notifyDataSetChanged();
			}
			else notifManager.sendInfoMessage(R.string.batch_already_in_progress);
		}
		else if (item.getItemId() == R.id.ActionNotifications)
		{
			notifManager.showAllMessagesDialog();
		}
		else if (item.getItemId() == R.id.ActionSettings)
		{
			Intent i = new Intent();
			// The settings activity is named from the application's package plus
			// ".activity.MightySubsPrefs", and CLEAR_TOP reuses an existing instance of it.
			i.setClassName(MainActivity.this,
			               new StringBuilder(getMightySubsApplication().getClass().getPackage().getName()).append(".activity.MightySubsPrefs").toString());
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else if (item.getItemId() == R.id.ActionAbout)
		{
			if (infoDialog != null)
			{
				infoDialog.show();

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(infoDialog.getWindow().getAttributes());
				// Width is set to 95% of the display after show(); a 1080 px wide display gives
				// 1026 px, with height wrapping the content.
				lp.width = (display.getWidth() * 95) / 100;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

				infoDialog.getWindow().setAttributes(lp);
			}
		}
		else if (item.getItemId() == R.id.ActionFeedback)
			feedbackHelper.sendFeedback(getString(R.string.feedback_email_adress));
		else if (item.getItemId() == R.id.ActionSendLogs)
			feedbackHelper.getLogsAndSendIt(getString(R.string.feedback_email_adress), getString(R.string.logs_email_subject, versionHelper.getThisVersion()));
		else if (item.getItemId() == R.id.ActionPurchase)
		{
			// NO_HISTORY and CLEAR_WHEN_TASK_RESET keep the store page out of this app's back
			// stack.
			Intent intent = new Intent(Intent.ACTION_VIEW, getPremiumUrl());
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.ActionExit)
			finish();
		else
			res = super.onOptionsItemSelected(item);

		return res;
	}

	/**
	 * Store URI for this package name with ".premium" appended; used by the purchase action and in
	 * place of the ###PREMIUM### token on the about page.
	 */
	private Uri getPremiumUrl()
	{
		return Uri.parse("market://details?id=" + getPackageName() + ".premium");
	}

	public GuiNotificationManager getNotificationManager()
	{
		return notifManager;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The wrapper is the row the context menu was opened on.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final MightySubsFileWrapper wrapper = adapter.getItem(info.position);

		if (item.getItemId() == R.id.ActionRename)
		{
			final EditText fileName = new EditText(MainActivity.this);
			fileName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Folders show their full name; files show the name without extension, because the old
			// extension is appended back on rename.
			fileName.setText(wrapper.isADirectory() ? wrapper.getVideoFile().getFileName() : getFileHelper().getNameWithoutExtension(wrapper.getVideoFile().getFileName()));

			new AlertDialog.Builder(MainActivity.this).setTitle(wrapper.getVideoFile().getFileName()).setView(fileName)
				.setPositiveButton(R.string.button_rename, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						// Renaming runs in the background; the result only reports whether the
						// video file and every subtitle file were renamed.
						new AsyncTask<String, Void, Boolean>() {
							protected Boolean doInBackground(String... params)
							{
								Boolean res = false;
								String newFileNameWithoutExtension = params[0];
								FileHelper.Extension ext = getFileHelper().getExtension(wrapper.getVideoFile().getFileName());
								String oldFileNameWithoutExtension = getFileHelper().getNameWithoutExtension(wrapper.getVideoFile().getFileName());
								// Old name "ep1.mkv" and typed "ep2" give "ep2.mkv"; a name with
								// no known extension takes the typed text as is.
								String newFileNameWithExtension = ext != null ? new StringBuilder(newFileNameWithoutExtension).append(".").append(ext.getExt()).toString() : newFileNameWithoutExtension;
								
								// A null return means the rename failed, and the result stays
								// false.
								MightySubsFile renamedFile = wrapper.getVideoFile().renameTo(newFileNameWithExtension);

								if (renamedFile != null)
								{
									// Updating the wrapper
									wrapper.setVideoFile(renamedFile);
									boolean subtitleFilesRenamingOk = true;

									if (wrapper.hasSubtitle())
									{
										List<MightySubsFile> oldSubsFiles = new ArrayList<MightySubsFile>(wrapper.getSubtitleFiles()); // Shallow copy
										// Subtitles are cleared, then added back one by one as
										// each rename succeeds; the first failure stops the loop,
										// leaving only the renamed ones attached.
										wrapper.clearSubtitles();

										for (MightySubsFile subtitleFile : oldSubsFiles)
										{
											String subsExt = getFileHelper().getStringExtension(subtitleFile.getFileName());
											// A subtitle whose base name equals the old video
											// base, such as "ep1.srt" for "ep1.mkv", gets no
											// secondary extension; otherwise, as for "ep1.en.srt",
											// it is read from the name.
											String secondaryExt = getFileHelper().getNameWithoutExtension(subtitleFile.getFileName()).equals(oldFileNameWithoutExtension) ? "" : getFileHelper().getSecondaryStringExtension(subtitleFile.getFileName());
											// Each subtitle keeps its own extensions after the new
											// base name. With secondary extension "en" and
											// extension "srt", base "ep2" gives "ep2.en.srt". With
											// no secondary extension (named after the old base
											// alone) it gives "ep2.srt".
											renamedFile = subtitleFile.renameTo(new StringBuilder(newFileNameWithoutExtension).append(secondaryExt.isEmpty() ? "." : "." + secondaryExt + ".").append(subsExt).toString());

											if (renamedFile != null)
												wrapper.addSubtitle(renamedFile);
											else
											{
												subtitleFilesRenamingOk = false;
												break;
											}
										}
									}

									if (subtitleFilesRenamingOk)
										res = true;
								}

								return res;
							}

							@Override
							protected void onPostExecute(Boolean result)
							{
								// The rows are redrawn only on success, since the wrapper already
								// holds the new file names.
								if (result)
								{
									adapter.notifyDataSetChanged();
									notifManager.sendInfoMessage(R.string.renaming_file_ok);
								}
								else notifManager.sendErrorMessage(wrapper.isADirectory() ? R.string.error_renaming_folder : R.string.error_renaming_file);
							}
						}.execute(fileName.getText().toString());
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{}
				}).create().show();
		}
		else if (item.getItemId() == R.id.ActionDeleteSubtitle)
		{
			// Counted before deleting so the plural message reports how many files were removed.
			final int nbFiles = wrapper.getSubtitleFiles().size();

			new AsyncTask<Void, Void, Boolean>() {
				protected Boolean doInBackground(Void... params)
				{
					boolean isOk = true;
					
					for (MightySubsFile f : wrapper.getSubtitleFiles())
					{
						// Any failed deletion makes the result false, but the loop still tries the
						// remaining files.
						if (!wrapper.hasSubtitle() || !f.deleteFile())
							isOk = false;
					}
					
					return isOk;
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					if (result)
					{
						// Subtitles are detached from the wrapper only when every deletion
						// succeeded.
						wrapper.clearSubtitles();
						adapter.notifyDataSetChanged();
						notifManager.sendInfoMessage(getResources().getQuantityString(R.plurals.deleting_file_ok, nbFiles, nbFiles));					
					}
					else
					{
						notifManager.sendErrorMessage(R.string.error_deleting_file);
					}
				}
			}.execute();
		}
		else if (item.getItemId() == R.id.ActionViewSubtitle)
		{
			openSubtitleFile(wrapper);
		}
		else if (item.getItemId() == R.id.ActionDownloadSubtitle)
		{
			SubtitleBatch batch = new SubtitleBatch(getMightySubsApplication(), this, wrapper);

			if (batch.execute() > 0)
				adapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.ActionManuallyDownloadSubtitle)
		{
			// Manual choice is refused once the daily download threshold is reached.
			if (!getPreferencesHelper().isDailyDownloadThresholdReached())
			{
				try
				{
					// Metadata is read from the video file; InvalidShowNameException is shown to
					// the user instead of starting the choice task.
					VideoFileMetadata meta = getFileHelper().getMetadata(wrapper.getVideoFile());
					new SubtitlesChoiceAsyncTask(getMightySubsApplication(), this, wrapper, meta, null, getPreferencesHelper().getActiveLanguages()).execute();
				}
				catch (InvalidShowNameException e)
				{
					notifManager.sendErrorMessage(e.getMessage());
				}
			}
			else
				notifManager.sendWarningMessage(R.string.download_threshold_reached);

		}
		else if (item.getItemId() == R.id.ActionDownloadMissingSubtitle)
		{
			// Each language already present in a subtitle's extension is removed from langs, so
			// the batch only fetches the others; subtitle files whose extension gives no language
			// are removed from the wrapper's list.
			List<Language> langs = getPreferencesHelper().getActiveLanguages();

			for (Iterator<MightySubsFile> subsFileIt = wrapper.getSubtitleFiles().iterator(); subsFileIt.hasNext();)
			{
				MightySubsFile file = subsFileIt.next();
				Language lg = getFileHelper().getLanguageFromExtension(file.getFileName());

				if (lg != null)
					langs.remove(lg);
				else subsFileIt.remove();
			}

			SubtitleBatch batch = new SubtitleBatch(getMightySubsApplication(), this, wrapper, langs);

			if (batch.execute() > 0)
				adapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.ActionRecursiveDownload || item.getItemId() == R.id.ActionRecursiveDownloadWithCleaning)
		{
			// Recursive downloads are refused while any batch runs, and do nothing for a
			// non-folder.
			if (currentFilesOnBatch != null)
			{
				notifManager.sendWarningMessage(R.string.batch_already_in_progress);
			}
			else if (wrapper.isADirectory())
			{
				new AsyncTask<MightySubsFile, Void, List<MightySubsFileWrapper>>() {

					@Override
					protected void onPreExecute()
					{
						notifManager.sendInfoMessage(R.string.recursive_download_started);
					}

					@Override
					protected List<MightySubsFileWrapper> doInBackground(MightySubsFile... params)
					{
						List<MightySubsFileWrapper> files = null;

						try
						{
							// The cleaning variant passes true as the second argument; a
							// MightySubsFileException reports an error and leaves the result null.
							files = getFileHelper().getVideoFilesWithoutSubtitles(params[0], (item.getItemId() == R.id.ActionRecursiveDownloadWithCleaning) ? true : false, null);
						}
						catch (MightySubsFileException e)
						{
							handleMightySubsFileException(e);
						}

						return files;
					}

					protected void onPostExecute(List<MightySubsFileWrapper> result)
					{
						// A null result means the scan failed, so no batch is started.
						if (result != null)
						{
							SubtitleBatch batch;
							// Set before the batch starts, so listings during it reuse these
							// wrappers and further batches are refused.
							currentFilesOnBatch = result;
							batch = new SubtitleBatch(getMightySubsApplication(), MainActivity.this, result);
							batch.execute(true);
						}
					}

				}.execute(wrapper.getVideoFile());
			}
		}
		else if (item.getItemId() == R.id.ActionShiftSubtitle)
		{
			// Without the shifting feature only a toast is shown.
			if (getMightySubsApplication().isSubtitlesShiftingEnabled())
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View shiftSubtitlesView = inflater.inflate(R.layout.shift_subtitles, null);

				final SeekBar sb = (SeekBar) shiftSubtitlesView.findViewById(R.id.ShiftSubtitlesBar);
				final TextView tv = (TextView) shiftSubtitlesView.findViewById(R.id.ShiftSubtitlesText);

				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						long realProgress = (progress - 200) * 100; // Progress is centred on 200, in 100 ms steps

						// Thousands are grouped with a space; progress 215 shows "+1 500 ms", 190
						// shows "-1 000 ms", and 200 shows "0 ms" with no sign.
						DecimalFormat df = new DecimalFormat("#,###");
						DecimalFormatSymbols symbols = new DecimalFormatSymbols();
						symbols.setGroupingSeparator(' ');
						df.setDecimalFormatSymbols(symbols);

						tv.setText(new StringBuilder(realProgress > 0 ? "+" : "").append(df.format(realProgress)).append(" ms").toString());
					}
				});

				new AlertDialog.Builder(this).setView(shiftSubtitlesView).setTitle(wrapper.getVideoFile().getFileName()).setMessage(R.string.shift_subtitles_message)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							// The shift passed to the task uses the same centred conversion, in
							// milliseconds.
							new SubtitlesShiftingAsyncTask(MainActivity.this, wrapper).execute((sb.getProgress() - 200) * 100);
						}
					}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{}
					}).show();
			}
			else
			{
				Toast.makeText(this, R.string.premium_option, Toast.LENGTH_LONG).show();
			}
		}
		else // Unknown item, we assume it is a fetcher
		{
			// Fetcher items were added with the fetcher's id, so the id finds the fetcher; any
			// other unmatched id reports an unknown fetcher.
			SubsFetcher fetcher = getPreferencesHelper().getAllSubtitlesFetchers().get(item.getItemId());

			if (fetcher != null)
			{
				SubtitleBatch batch = new SubtitleBatch(getMightySubsApplication(), this, wrapper, fetcher);

				if (batch.execute() > 0)
					adapter.notifyDataSetChanged();
			}
			else
			{
				notifManager.sendErrorMessage(R.string.unknown_fetcher);
			}
		}

		return true;
	}

	/**
	 * Sets the toolbar as action bar, gives its title a custom font and color, and shrinks the
	 * title until it fits.
	 */
	private void customizeActionBar()
	{
		final TextView titleTv;

		Toolbar toolbar = (Toolbar) findViewById(R.id.TheActionBar);
		setSupportActionBar(toolbar);
		titleTv = getActionBarTextView(toolbar);

		//title
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "adventure.ttf");
		titleTv.setTypeface(typeFace);
		titleTv.setTextColor(getResources().getColor(R.color.item_text_focused));

		getSupportActionBar().setIcon(R.drawable.transparent);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//set default title size
		titleTv.setTextSize(30);
		// The listener stays registered, so every layout pass checks the title again.
		final ViewTreeObserver vto = titleTv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// Mirrors the title text size; each layout pass that finds the title ellipsized lowers
			// it by one, 30 then 29 and so on, until it fits.
			private int mTitlePoliceSize = 30;

			@Override
			public void onGlobalLayout()
			{
				// Shrinks the title until it is no longer ellipsized
				if (isTitleEllipsized(titleTv))
				{
					// The title stays invisible while it is being shrunk and is shown again once
					// it fits.
					titleTv.setVisibility(View.INVISIBLE);
					titleTv.setTextSize(--mTitlePoliceSize);
				}
				else
				{
					titleTv.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Reports whether the last laid-out line is ellipsized; a view not yet laid out has no layout
	 * and counts as not ellipsized.
	 */
	private boolean isTitleEllipsized(TextView textView)
	{
		boolean res = false;

		Layout layout = textView.getLayout();

		if (layout != null)
		{
			int n = layout.getLineCount();

			if (n > 0 && layout.getEllipsisCount(n - 1) > 0)
			{
				res = true;
			}
		}

		return res;
	}

	/**
	 * Reads the Toolbar's private mTitleTextView field by reflection; any failure is logged and
	 * null is returned.
	 */
	private TextView getActionBarTextView(Toolbar toolbar)
	{
		TextView result = null;

		try
		{
			Field titleTvField = toolbar.getClass().getDeclaredField("mTitleTextView");
			titleTvField.setAccessible(true);
			result = ((TextView) titleTvField.get(toolbar));

		}
		catch (Exception e)
		{
			Log.e("MightySubs", e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Picks the subtitle to show, asking for the language when there are several, then gets a
	 * local File in the background and opens it in onPostExecute.
	 */
	private void openSubtitleFile(final MightySubsFileWrapper targetFileWrapper)
	{
		final AsyncTask<MightySubsFile, Void, File> task = new AsyncTask<MightySubsFile, Void, File>() {
			@Override
			protected File doInBackground(MightySubsFile... params)
			{
				File res = null;

				try
				{
					// LOCAL profiles already hold a local file; the other listed types copy the
					// subtitle into the cache first; any other type leaves res null, so nothing is
					// opened.
					switch (getPreferencesHelper().getActiveProfile().getType())
					{
						case LOCAL:
							res = (LocalFile) params[0];
							break;
						case LOCAL_EXTERNAL:
						case SAMBA:
						case FTP:
							res = getFileHelper().copyToCache(params[0]);
							break;
					}
				}
				catch (Exception e)
				{
					notifManager.sendErrorMessage(R.string.error_reading_subtitle, e);
				}

				return res;
			}

			@Override
			protected void onPostExecute(File result)
			{
				if (result != null)
					getFileHelper().viewFile(result);
			}

		};

		// Labels are built in the same order as the subtitle files, so the chosen index picks the
		// matching file.
		if (targetFileWrapper.getSubtitleFiles().size() > 1)
		{
			List<String> langs = new ArrayList<String>();

			for (MightySubsFile f : targetFileWrapper.getSubtitleFiles())
			{
				Language lg = getFileHelper().getLanguageFromExtension(f.getFileName());
				langs.add(lg != null ? lg.getLabel() : getString(R.string.label_undefined));
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.select_dialog_singlechoice, langs);

			new AlertDialog.Builder(this).setTitle(R.string.subtitles_lang_chooser).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// The task is created once per call and each AsyncTask runs only once, so the
					// dialog is dismissed before executing it.
					task.execute(targetFileWrapper.getSubtitleFiles().get(which));
				}
			}).show();
		}
		else task.execute(targetFileWrapper.getSubtitleFiles().get(0));
	}

	/**
	 * Reloads the active profile's root and lists it; a missing active profile ends the activity.
	 */
	private void setRootAndRefreshFilesList()
	{
		try
		{
			Profile activeProfile = getPreferencesHelper().getActiveProfile();

			if (activeProfile == null)
			{
				Toast.makeText(this, R.string.profile_fatal_error, Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				MightySubsFile rootFromPrefs = activeProfile.getRootDirectory();

				// Only a changed root clears the list, releases the old root, resets
				// currentDirectory to the new root and cancels a pending listing.
				if (!rootFromPrefs.equals(rootDirectory))
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					
					if (rootDirectory != null)
						rootDirectory.release(); // Release the old directory if not the same

					currentDirectory = rootFromPrefs;
					rootDirectory = rootFromPrefs;
					setPathHeader(currentDirectory.getPath());

					//Cancelling file listing on profile change
					if (listingTask != null)
					{
						// The cancel outcome and task status are only logged.
						boolean res = listingTask.cancel(true);
						Log.d("MightySubs", res ? "ListingTask cancelled" : "ListingTask not cancelled");
						Log.d("MightySubs", "ListingTask status : " + listingTask.getStatus());
					}
				}

				setProfileHeader();

				// Covers an unchanged root with no current directory, as after a failed restore in
				// onCreate.
				if (currentDirectory == null)
					currentDirectory = rootFromPrefs;

				refreshFilesList();
			}
		}
		catch (MightySubsFileException e)
		{
			handleMightySubsFileException(e);
		}
	}

	/**
	 * Derives dirDepth from the path below the root, starting one character before the root path's
	 * end.
	 */
	private void setDirDepth()
	{
		String currentDirPathWithoutRootPrefix = currentDirectory.getPath().substring(rootDirectory.getPath().length() - 1, currentDirectory.getPath().length());
		// With root path "/r/": current "/r/" leaves "/" and depth 1; "/r/a" leaves "/a", which
		// splits into "" and "a", depth 2; "/r/a/b" gives depth 3.
		dirDepth = currentDirPathWithoutRootPrefix.equals("/") ? 1 : currentDirPathWithoutRootPrefix.split("/").length;
		Log.d("MightySubs", "Current dir depth : " + dirDepth);
	}

	/** Refresh the current files list **/
	private void refreshFilesList()
	{
		refreshFilesList(false);
	}

	/**
	 * Builds a new listing task on each call; whether it runs depends on the wifi check at the
	 * end.
	 */
	private void refreshFilesList(boolean goToParentDirectory)
	{
		// Stored in listingTask so onStop and a profile change can cancel it.
		listingTask = new AsyncTask<Boolean, Void, List<MightySubsFileWrapper>>() {

			@Override
			protected void onCancelled()
			{
				// Stops the spinner so a cancelled listing does not leave it running.
				swipeLayout.setRefreshing(false);
			}

			@Override
			protected void onPreExecute()
			{
				swipeLayout.setRefreshing(true);
			}

			@Override
			protected List<MightySubsFileWrapper> doInBackground(Boolean... goToParentDirectory)
			{
				List<MightySubsFileWrapper> res = null;

				try
				{
					// The previous directory is kept so a failed listing can put currentDirectory
					// back. The finally block always clears it, whether the listing succeeds or
					// fails. The root is checked here too: a second Back, pressed before the first
					// move, finds the root reached.
					if (goToParentDirectory[0] && !currentDirectory.equals(rootDirectory))
					{
						oldCurrentDirectory = currentDirectory;
						currentDirectory = currentDirectory.getParentDirectory();
					}

					// Subtitle files stay in this list so getSubtitleFile below can match them to
					// videos, even though they are not shown.
					List<MightySubsFile> files = getFileHelper().getAllFiles(currentDirectory);
					res = new ArrayList<>();

					for (MightySubsFile f : files)
					{
						// Do not add a subtitle file in the browser
						if (!getFileHelper().isASubtitleFile(f))
						{
							MightySubsFileWrapper wrapper;
							List<MightySubsFile> subtitles = null;

							if (!f.isADirectory())
							{
								subtitles = getFileHelper().getSubtitleFile(f, files);
							}

							// Status comes from a running task first, then embedded subtitles,
							// then the subtitle files found next to the video.
							if (getMightySubsApplication().isATaskActive(f))
								wrapper = new MightySubsFileWrapper(f, SubtitleStatus.RETRIEVING_SUBTITLE);
							else if (getFileHelper().hasEmbeddedSubtitles(f)) {
								wrapper = new MightySubsFileWrapper(f, SubtitleStatus.HAS_EMBEDDED_SUBTITLE);
							} else {
								wrapper = new MightySubsFileWrapper(f, subtitles);
							}


							// contains and indexOf use the wrapper's equals; a matching wrapper
							// from the running batch replaces the new one so its live status is
							// shown.
							if (currentFilesOnBatch != null && currentFilesOnBatch.contains(wrapper))
								wrapper = currentFilesOnBatch.get(currentFilesOnBatch.indexOf(wrapper)); // Reusing the actual status for the file

							// With the filter on, files that have subtitles are left out, but
							// folders always stay so browsing still works.
							if (wrapper.isADirectory() || !getPreferencesHelper().isOnlyWithoutSubtitles() || wrapper.hasNoSubtitle())
							{
								res.add(wrapper);
							}
						}

					}
				}
				catch (MightySubsFileException e)
				{
					// A failed listing returns null, so onPostExecute keeps the old rows, and
					// currentDirectory goes back to the previous folder.
					res = null;

					if (oldCurrentDirectory != null)
						currentDirectory = oldCurrentDirectory;

					handleMightySubsFileException(e);
				}
				finally
				{
					oldCurrentDirectory = null;
				}

				return res;
			}

			@Override
			protected void onPostExecute(List<MightySubsFileWrapper> result)
			{
				// Only a successful listing replaces the rows, path header and depth.
				swipeLayout.setRefreshing(false);

				if (result != null)
				{
					currentFiles.clear();
					currentFiles.addAll(result);

					setPathHeader(currentDirectory.getPath());

					setDirDepth();

					adapter.notifyDataSetChanged();
					// The stored row for this path is restored, or row 0 when there is none; Back
					// to a parent thus returns to the row saved when leaving it.
					lv.setSelection(scrollPositions.get(currentDirectory.getPath()) != null ? scrollPositions.get(currentDirectory.getPath()) : 0);
				}
			}

		};

		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Local profiles list regardless of wifi; remote ones without wifi follow the profile's
		// wifiOnly value: null asks, false lists anyway, true refuses.
		if (wifi.isWifiEnabled() || getPreferencesHelper().getActiveProfile().getType() == ProfileType.LOCAL || getPreferencesHelper().getActiveProfile().getType() == ProfileType.LOCAL_EXTERNAL)
			listingTask.execute(goToParentDirectory);
		else
		{
			if (getPreferencesHelper().getActiveProfile().getWifiOnly() == null)
			{
				new AlertDialogRememberingBuilder(this)
					.setTitle("Wifi is not enabled")
					.setMessage("Do you want to continue anyway ?")
					.setRememberMyChoiceText(R.string.generic_remember)
					.setOnClickRememberListener(R.string.button_yes, R.string.button_no, new AlertDialogRememberingBuilder.OnClickRememberListener() {
						@Override
						public void onClick(int which, boolean rememberMyChoice)
						{
							if (rememberMyChoice)
							{
								Profile activeProfile = getPreferencesHelper().getActiveProfile();
								// A remembered "No" stores wifiOnly true and a remembered "Yes"
								// stores false, so the dialog is not shown again.
								activeProfile.setWifiOnly(which == DialogInterface.BUTTON_NEGATIVE);
								getPreferencesHelper().saveProfile(activeProfile);
							}

							if (which == DialogInterface.BUTTON_POSITIVE)
								listingTask.execute(goToParentDirectory);
							else
							{
								swipeLayout.setRefreshing(false);
								// The unexecuted task is dropped together with the spinner.
								listingTask = null;
								notifManager.sendWarningMessage("Your wifi is not enabled, please enable it");
							}
						}
					}).show();
			}
			else if (!getPreferencesHelper().getActiveProfile().getWifiOnly())
				listingTask.execute(goToParentDirectory);
			else
			{
				swipeLayout.setRefreshing(false);
				listingTask = null;
				notifManager.sendWarningMessage("Your wifi is not enabled, please enable it");
			}				
		}
	}

	/**
	 * Picks the message by exception subclass: authentication, not found (with the exception
	 * message) or a generic listing error.
	 */
	private void handleMightySubsFileException(MightySubsFileException e)
	{
		String error;

		if (e instanceof MightySubsFileAuthException)
			error = getString(R.string.error_auth_listing_files);
		else if (e instanceof MightySubsFileNotFoundException)
			error = getString(R.string.error_not_found_listing_files, e.getMessage());
		else
			error = getString(R.string.error_listing_files);

		notifManager.sendErrorMessage(error, e);
	}

	private void setPathHeader(String path)
	{
		TextView currentPath = (TextView) findViewById(R.id.CurrentPath);
		currentPath.setText(path);
	}

	/**
	 * The type line includes the formatted scheduled time only when the active profile has one.
	 */
	private void setProfileHeader()
	{
		TextView currentProfileType = (TextView) findViewById(R.id.CurrentProfileType);
		TextView currentProfileName = (TextView) findViewById(R.id.CurrentProfileName);

		if (getPreferencesHelper().getActiveProfile().getScheduledTime() != null)
			currentProfileType.setText(getString(R.string.profile_header_type_time, getPreferencesHelper().getActiveProfile().getMediaType()
				.getLabel(), getPreferencesHelper().getActiveProfile().getFormattedScheduledTime(this)));
		else
			currentProfileType.setText(getString(R.string.profile_header_type, getPreferencesHelper().getActiveProfile().getMediaType().getLabel()));

		currentProfileName.setText(getPreferencesHelper().getActiveProfile().getName());
	}

	/**
	 * Cast is valid because the application declared for this app is a MightySubsApplication.
	 */
	public MightySubsApplication getMightySubsApplication()
	{
		return (MightySubsApplication) getApplication();
	}

	private FileHelper getFileHelper()
	{
		return getMightySubsApplication().getFileHelper();
	}

	private PreferenceHelper getPreferencesHelper()
	{
		return getMightySubsApplication().getPreferencesHelper();
	}

	/**
	 * Reads the about.html asset, replaces the ###VERSION###, ###EMAIL### and ###PREMIUM###
	 * tokens, and shows the page in a WebView inside a dialog.
	 */
	private AlertDialog getInfoDialog()
	{
		AlertDialog.Builder info;
		AlertDialog d = null;
		InputStream inputStream = null;

		try
		{
			inputStream = getAssets().open("about.html");
			//get raw contents
			String htmlContent = HttpClientFactory.streamToString(inputStream, true);
			//replace tokens
			htmlContent = htmlContent.replace("###VERSION###", versionHelper.getThisVersion()).replace("###EMAIL###", getString(R.string.feedback_email_adress))
				.replace("###PREMIUM###", getPremiumUrl().toString());

			info = new AlertDialog.Builder(this);

			WebView aboutWeb = new WebView(this);

			aboutWeb.getSettings().setDefaultTextEncodingName("UTF-8");
			aboutWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			// The asset folder is the base URL, so relative references in the page resolve to
			// bundled assets.
			aboutWeb.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);

			info.setView(aboutWeb);

			info.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					// Fermeture de l'AlertDialog
				}
			});

			d = info.create();
		}
		catch (IOException e)
		{
			// On a read failure the error is reported and null is returned.
			notifManager.sendErrorMessage(e.getMessage(), e);
		}
		finally
		{
			// The stream is closed on every path; a failure while closing is ignored.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return d;
	}

	/**
	 * Ends the batch state: new batches are allowed again and listings stop reusing batch
	 * wrappers.
	 */
	public void clearFilesOnBatch()
	{
		Log.d("MightySubs", "Clearing files for the batch");
		
		currentFilesOnBatch = null;
	}

	/**
	 * Redraws the rows from the current wrappers; does nothing before onCreate has created the
	 * adapter.
	 */
	public void refreshAdapter()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Helper class to manage the proper display of files and directories in the list
	 *
	 */
	private class MightySubsFileAdapter extends ArrayAdapter<MightySubsFileWrapper>
	{
		public MightySubsFileAdapter(Context c, int itemId, int textViewId, List<MightySubsFileWrapper> listFiles)
		{
			super(c, itemId, textViewId, listFiles);
		}

		/**
		 * Fills a row: folder or video icon, and for videos the size and a subtitle icon and label
		 * chosen from the wrapper's status.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The base adapter recycles convertView and fills the FileName text view, whose text
			// is set again below.
			View view = super.getView(position, convertView, parent);

			final MightySubsFileWrapper file = getItem(position);

			ImageView fileTypeImage = (ImageView) view.findViewById(R.id.FileType);
			LinearLayout videoFileInfos = (LinearLayout) view.findViewById(R.id.VideoFileInfos);

			if (file.isADirectory())
			{
				fileTypeImage.setImageResource(R.drawable.folder);
				// Rows are recycled, so the video details are hidden for folders and shown again
				// for files.
				videoFileInfos.setVisibility(View.GONE);
			}
			else
			{
				ImageView subtitlesLogo = (ImageView) view.findViewById(R.id.SubtitlesIcon);
				TextView subtitlesStatus = (TextView) view.findViewById(R.id.SubtitlesLabel);
				TextView fileSize = (TextView) view.findViewById(R.id.VideoFileSize);

				videoFileInfos.setVisibility(View.VISIBLE);
				fileTypeImage.setImageResource(R.drawable.video);
				fileSize.setText(file.getVideoFileSize());

				switch (file.getSubtitleStatus()) {
					case NO_SUBTITLE:
						subtitlesLogo.setImageResource(R.drawable.subtitles_ko);
						subtitlesStatus.setText(R.string.subtitles_ko);
						break;

					case RETRIEVING_SUBTITLE:
						subtitlesLogo.setImageResource(R.drawable.subtitles_loading);
						subtitlesStatus.setText(R.string.subtitles_loading);
						break;

					case TREATING_SUBTITLE:
						subtitlesLogo.setImageResource(R.drawable.subtitles_shifting);
						subtitlesStatus.setText(R.string.subtitles_shifting);
						break;

					case HAS_SUBTITLE: {
						subtitlesLogo.setImageResource(R.drawable.subtitles_ok);
						// Starts true and stays true only while every subtitle has no recognised
						// language.
						boolean allSubtitlesAreUndef = true;
						StringBuffer langs = new StringBuffer();
						
						for (MightySubsFile sub : file.getSubtitleFiles())
						{
							Language lg = getFileHelper().getLanguageFromExtension(sub.getFileName());

							if (langs.length() > 0)
								langs.append(", ");

							// The label lists each subtitle's upper-cased three-letter code, or
							// "UNDEF"; one recognised and one unrecognised give "XXX, UNDEF",
							// where XXX is that code.
							allSubtitlesAreUndef = allSubtitlesAreUndef && lg == null;
							langs.append(lg != null ? lg.getCode3().toUpperCase() : "UNDEF");
						}
						
						// When every subtitle is undefined the plain subtitles_ok text is used;
						// otherwise multiple_subtitles_ok gets the language list.
						subtitlesStatus.setText(getString(allSubtitlesAreUndef ? R.string.subtitles_ok : R.string.multiple_subtitles_ok, langs.toString()));
						break;
					}

					case HAS_EMBEDDED_SUBTITLE:
						subtitlesLogo.setImageResource(R.drawable.subtitles_ok);
						subtitlesStatus.setText(R.string.subtitles_embedded);
						break;

					default:
						break;
				}
			}

			TextView fileName = (TextView) view.findViewById(R.id.FileName);
			// Set last so folders and files both show the wrapped file's name.
			fileName.setText(file.getVideoFile().getFileName());

			return view;
		}
	}
}
