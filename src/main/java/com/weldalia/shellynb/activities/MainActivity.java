/*
 * The activity hosts one fragment container and swaps the home, event log, profile, device info,
 * device settings, add-device, alarm list and alarm screens inside it. On start, onCreate sets up
 * shared helpers, registers an ApiProxy listener, then either logs in with stored credentials or
 * opens LoginActivity. A successful login calls setMainLayout, which requests user settings;
 * userSettingsArrived then requests interface data, and userInterfaceDataArrived finally shows the
 * home screen. Every later API result reaches a fragment only if that fragment exists and reports
 * isRunning. Other parts of the app send commands through a broadcast receiver that is registered
 * only between onResume and onPause.
 */
package com.weldalia.shellynb.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.FCM.FCMUtils;
import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.adapters.RoomAdapter;
import com.weldalia.shellynb.adapters.StringValuesAdapter;
import com.weldalia.shellynb.fragments.AddDeviceFragment;
import com.weldalia.shellynb.fragments.AlarmListFragment;
import com.weldalia.shellynb.fragments.DeviceAlarmFragment;
import com.weldalia.shellynb.fragments.DeviceInfoFragment;
import com.weldalia.shellynb.fragments.DeviceSettingsFragment;
import com.weldalia.shellynb.fragments.EventLogFragment;
import com.weldalia.shellynb.fragments.HomeFragment;
import com.weldalia.shellynb.fragments.ProfileFragment;
import com.weldalia.shellynb.helpers.BaseActivity;
import com.weldalia.shellynb.helpers.LocaleHelper;
import com.weldalia.shellynb.items.ShellyAlarm;
import com.weldalia.shellynb.items.ShellyRoom;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;
import com.weldalia.shellynb.volley.MyVolley;
import com.weldalia.tcpp.TCAndPP;
import com.android.volley.Response;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public static fields live as long as the class is loaded, not per activity instance, so
 * values like lastSelectedRoomID and mSelectedMainMenuItem survive a recreate().
 */
public class MainActivity extends BaseActivity {
	/**
	 * Set in onCreate by masking the application flags with FLAG_DEBUGGABLE, and passed on to
	 * TCAndPP.
	 */
	public static boolean isDebuggable = false;
	public static String packageName;
	/**
	 * Built in onCreate from the OS release and SDK level.
	 */
	public static String userAgent;
	/**
	 * True from onStart until onDestroy; onStop does not clear it.
	 */
	public static boolean isRunning = false;
	public static boolean isPaused = false;
	/**
	 * One-shot flag: the next onResume hides the loading overlay and resets it to false.
	 */
	public static boolean hideLoadingOnResume = false;
	/**
	 * Room id from the last pick in showRoomList; showAddDeviceFragment uses it to preselect the
	 * new device's room. Starts at 0 before any pick.
	 */
	public static int lastSelectedRoomID = 0;

	/**
	 * Action matched by mCommandReceiver; a sender must use this action and add a "type" string
	 * extra, or the broadcast is ignored.
	 */
	public static String cmdReceiverAction = "aMainActivityCommandReceiver";

	private BottomNavigationView bottomNavigationView;
	private RecyclerView roomList;
	private RoomAdapter roomAdapter;
	private TextView tvChooseRoom;
	private View headerBackButton;
	private View headerMenuButton;
	private View headerAddDeviceButton;

	/**
	 * Dim overlay behind the room popup. onBackPressed treats its visibility as "popup open", and
	 * tapping it closes the popup.
	 */
	private View roomListBackground;

	/**
	 * At most one text dialog is kept; showTextInput dismisses any open one before building a new
	 * one.
	 */
	private Dialog textInputDialog;
	private InputMethodManager inputMethodManager;

	/**
	 * The three tab fragments are created once per activity and reused on every tab switch. The
	 * detail fragments below are rebuilt on each show, and the fields keep the latest instance so
	 * callbacks and onBackPressed can check isRunning.
	 */
	private final HomeFragment mHomeFragment = new HomeFragment();
	private final EventLogFragment mEventLogFragment = EventLogFragment.getInstance();
	private final ProfileFragment mProfileFragment = ProfileFragment.getInstance();
	private DeviceInfoFragment mDeviceInfoFragment;
	private DeviceSettingsFragment mDeviceSettingsFragment;
	private AddDeviceFragment mAddDeviceFragment;
	private AlarmListFragment mAlarmListFragment;
	private DeviceAlarmFragment mDeviceAlarmFragment;
	/**
	 * Arms the double-press exit; a Handler resets it after 2000 ms.
	 */
	private boolean backPressedOnce = false;
	private final Handler mHandler = new Handler();

	/**
	 * Fragment and tag to return to when a "showDeviceInfo" command carried a "cameFrom" tag.
	 * onBackPressed restores them, and any bottom-navigation selection clears them.
	 */
	private Fragment goBackToFragment = null;
	private String goBackToFragmentWithThisTag = "";

	/**
	 * Shared animations configured in onCreate: the fades run 250 ms and the strobe 400 ms.
	 */
	public static AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	public static AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	public static AlphaAnimation strobe = new AlphaAnimation(1.0f, 0.0f);

	/**
	 * Menu item id of the current tab. onBackPressed uses it to return to the home tab before
	 * allowing an exit.
	 */
	public static int mSelectedMainMenuItem = R.id.mmHome;

	/**
	 * ApiProxy calls these methods when results arrive. Each one forwards only to a fragment that
	 * is non-null and isRunning, so a result for a screen the user has already left is dropped.
	 */
	private final ApiProxy.ApiProxyEventListener apiProxyEventListener = new ApiProxy.ApiProxyEventListener() {
		@Override
		public void noNetwork(Runnable callback) {
			// The first dialog action runs the callback supplied by ApiProxy; the second closes
			// the activity.
			Utils.showAlertDialog(MainActivity.this,
					getString(R.string.label_Error),
					getString(R.string.error_No_internet),
					callback,
					() -> finish());
		}
		@Override
		public void tokenReceived() {
			Utils.logData("TOKEN RECEIVED!!!");
			// Rerunning setMainLayout restarts the chain of user settings, then interface data,
			// then the home screen.
			setMainLayout();
		}

		@Override
		public void tokenExpired() {
			// Both expiry paths wipe stored data before showing login, so onCreate cannot retry
			// with the old credentials.
			Utils.clearAllData(MainActivity.this);
			startLoginActivity();
		}

		@Override
		public void refreshTokenExpired() {
			Utils.clearAllData(MainActivity.this);
			startLoginActivity();
		}

		@Override
		public void statusJsonReceived(JSONObject statusJson) {
			Utils.logData("ALL DEVICES STATUS RECEIVED!!!");
			if ((mHomeFragment != null) && mHomeFragment.isRunning)
				mHomeFragment.updateShellyDevices(statusJson);

			// Hidden whether or not home is visible, so the overlay shown by onCreate or
			// setMainLayout does not stay on screen.
			Utils.hideLoading(MainActivity.this);
		}

		@Override
		public void eventLogArrived(JSONArray eventLog) {
			Utils.logData("EVENT LOG ARRIVED!!! "+eventLog.length()+" entries");

			if ((mEventLogFragment != null) && mEventLogFragment.isRunning)
				mEventLogFragment.showEventLog(eventLog);
		}

		@Override
		public void deviceStatusArrived(String deviceID, JSONObject deviceStatus) {
			Utils.logData("DEVICE STATUS RECEIVED!!!");
			if ((mDeviceInfoFragment != null) && mDeviceInfoFragment.isRunning)
				mDeviceInfoFragment.setDeviceInfo(deviceStatus);

			if ((mHomeFragment != null) && mHomeFragment.isRunning)
				mHomeFragment.updateShellyDevice(deviceID, deviceStatus);

			Utils.hideLoading(MainActivity.this);
		}

		@Override
		public void deviceSettingsArrived(String deviceID, JSONObject deviceSettings) {
			Utils.logData("DEVICE SETTINGS ARRIVED!!!");
			// When the settings screen is not visible, the device info screen for that device
			// opens instead.
			if ((mDeviceSettingsFragment != null) && mDeviceSettingsFragment.isRunning) {
				Utils.logData("mDIF is already running. Telling it the settings are here");
				mDeviceSettingsFragment.showDeviceSettings(deviceSettings);
			} else {
				Utils.logData("Need to pull a new instance of mDIF");
				showDeviceInfoFragment(deviceID);
			}
		}

		@Override
		public void deviceStatisticsArrived(String deviceID, JSONObject statistics) {
			Utils.logData("STATISTICS ARRIVED FOR DEVICE " + deviceID);
			if ((mDeviceInfoFragment != null) && mDeviceInfoFragment.isRunning)
				mDeviceInfoFragment.showDeviceStatistics(deviceID, statistics);
		}

		@Override
		public void userSettingsArrived(JSONObject userSettings) {
			Utils.logData("USER SETTINGS ARRIVED");
			if (Preferences.getBoolean(MainActivity.this, "userLanguageDiffers", false)) {
				Utils.logData("Different language. Recreating...");
				// The flag is removed before recreate(). After the restart, attachBaseContext
				// applies the new language and the next settings arrival takes the else branch
				// instead of recreating again.
				Preferences.remove(MainActivity.this, "userLanguageDiffers");
				Utils.changeLanguage(getApplicationContext(), Preferences.getString(MainActivity.this,"userLanguage"));
				recreate();
			} else {
				// Success comes back through userInterfaceDataArrived. The failure callback shows
				// ApiProxy.lastApiResponse as the error text.
				ApiProxy.getInterfaceData(MainActivity.this, () -> {
					Utils.showAlertDialog(MainActivity.this,
					getString(R.string.label_Error),
							ApiProxy.lastApiResponse, null, null);
				});
			}
		}

		@Override
		public void userInterfaceDataArrived() {
			Utils.logData("USER INTERFACE DATA ARRIVED");
			// If the fragment manager is already destroyed, for example when the callback arrives
			// after onDestroy, the home screen is not committed and the loading overlay stays.
			// commitAllowingStateLoss lets the commit proceed even after state has been saved, at
			// the cost of the change not being restored.
			bottomNavigationView.setSelectedItemId(R.id.mmHome);
			FragmentManager fm = getSupportFragmentManager();
			if (!fm.isDestroyed()) {
				fm.beginTransaction().replace(R.id.mainFragmentHolder, mHomeFragment,"mHF").commitAllowingStateLoss();
				Utils.hideLoading(MainActivity.this);
			}
		}
	};


	/**
	 * The supported commands are loggedOut, showDeviceInfo, showDeviceSettings, switchPage and
	 * notificationArrived; any other type is only logged.
	 */
	private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each guard returns early: wrong action, no extras, no "type" extra, or a null type.
			if (!cmdReceiverAction.equals(intent.getAction()))
				return;

			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;

			if (!intent.hasExtra("type"))
				return;

			String type = intent.getStringExtra("type");
			if (type == null)
				return;

			Utils.logData("Received command: " + type);

			switch (type) {
				case "loggedOut":
					// Clears ApiProxy's session, then restarts the activity, so onCreate runs the
					// login decision again.
					ApiProxy.logOut();
					recreate();
					break;

				case "showDeviceInfo":
					String deviceID = intent.getStringExtra("deviceID");
					// A null or empty deviceID is ignored, and "cameFrom" is then not read either.
					if ((deviceID != null) && (deviceID.length() > 0)) {
						showDeviceInfoFragment(deviceID);

						if (intent.hasExtra("cameFrom")) {
							goBackToFragmentWithThisTag = intent.getStringExtra("cameFrom");
							Utils.logData("We came from a fragment with tag " + goBackToFragmentWithThisTag);
							// The replace in showDeviceInfoFragment was only scheduled, not yet
							// executed, so the fragment under the "cameFrom" tag is still attached
							// and findFragmentByTag can return it.
							goBackToFragment = getSupportFragmentManager().findFragmentByTag(goBackToFragmentWithThisTag);
							Utils.logData("I found this fragment: " + goBackToFragment);
						}
					}
					break;

				case "showDeviceSettings":
					showDeviceSettingsFragment(intent.getStringExtra("deviceID"));
					break;

				case "switchPage":
					// "page" holds a menu item id. setSelectedItemId triggers the navigation
					// listener, which performs the switch.
					if ((bundle != null) && (intent.hasExtra("page")))
						bottomNavigationView.setSelectedItemId(intent.getExtras().getInt("page"));
					break;

				case "notificationArrived":
					// Refreshes whichever of home or device info is visible.
					refreshCurrentFragmentInformation();
					break;

				default:
					Utils.logData("Don't know how to process action '" + type + "'");
					break;
			}
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate, so the stored language applies before any resource loads. The
		// first launch has no stored value and uses the device language; onCreate then stores
		// "en", which later launches use until it changes. An empty stored value leaves the
		// context unwrapped.
		String userLang = Preferences.getString(newBase,"userLanguage", Locale.getDefault().getLanguage());
		if (!userLang.isEmpty()) {
			super.attachBaseContext(LocaleHelper.wrap(newBase, userLang));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		packageName = getPackageName();
		isDebuggable = ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		if(!Preferences.has(this, "userLanguage"))
			Preferences.put(this, "userLanguage", "en");

		// Generated only when none is stored, so the id stays the same across launches while the
		// preference is kept.
		if (!Preferences.has(getApplicationContext(), "UUID"))
			Preferences.put(getApplicationContext(), "UUID", UUID.randomUUID().toString());

		TCAndPP.setSlug(getApplicationContext(), "shelly_generic");
		TCAndPP.setDebuggable(isDebuggable);

		// On Android 13 with SDK 33, for example, the string ends in "/Android-13/SDK-33".
		userAgent = "Shelly-NB/1.2.5-99e6245/Android-" + Build.VERSION.RELEASE + "/SDK-" + Build.VERSION.SDK_INT;

		// These helpers are initialized before the listener registration and the login call below,
		// which go through ApiProxy.
		MyVolley.init(this);
		Utils.init(this);
		ApiProxy.init(this);

		setContentView(R.layout.activity_main);

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Utils.logData("Display: " + display.toString());

		// The overlay stays until a data callback, an error path or showHomeFragment(true) hides
		// it.
		Utils.showLoading(this);

		// fillAfter keeps the final alpha after the animation ends. The strobe repeats forever in
		// reverse, so it swings between opaque and transparent every 400 ms.
		fadeIn.setDuration(250);
		fadeIn.setFillAfter(true);

		fadeOut.setDuration(250);
		fadeOut.setFillAfter(true);

		strobe.setDuration(400);
		strobe.setFillAfter(true);
		strobe.setRepeatCount(Animation.INFINITE);
		strobe.setRepeatMode(Animation.REVERSE);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		roomListBackground = findViewById(R.id.roomListBackground);
		roomListBackground.setOnClickListener(view -> hideRoomList());

		roomList = findViewById(R.id.roomList);
		// The room list view also serves as the value selector; showRoomList puts roomAdapter back
		// each time it opens.
		roomAdapter = new RoomAdapter(this);
		roomList.setAdapter(roomAdapter);
		tvChooseRoom = findViewById(R.id.tvChooseRoom);

		headerBackButton = findViewById(R.id.headerBackButton);
		// The header back button runs the same priority chain as the system back key.
		headerBackButton.setOnClickListener(view -> onBackPressed());

		headerMenuButton = findViewById(R.id.headerMenuButton);
		headerAddDeviceButton = findViewById(R.id.headerAddDeviceButton);
		// Checks camera and storage permissions first; the scanner starts either here or from
		// onRequestPermissionsResult.
		headerAddDeviceButton.setOnClickListener(view -> checkCameraPermissions());

		headerMenuButton.setOnClickListener(view -> Toast.makeText(MainActivity.this, "Not implemented yet", Toast.LENGTH_SHORT).show());

		bottomNavigationView = findViewById(R.id.bottomNavigation);
		bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				// Any tab selection drops a remembered return fragment, so a later back press
				// cannot jump back across tabs.
				goBackToFragment = null;
				goBackToFragmentWithThisTag = "";
				if (mSelectedMainMenuItem != item.getNumericShortcut()) {
					// The screen is chosen by the item's numeric shortcut character, '1' to '3'.
					// Returning true accepts the selection and false keeps the old one
					// highlighted.
					switch (item.getNumericShortcut()) {
						case '1':
							showHomeFragment();
							break;
						case '2':
							showEventLogFragment();
							break;
						case '3':
							showProfileFragment();
							break;
					}
					mSelectedMainMenuItem = item.getItemId();
					return true;
				}
				return false;
			}
		});

		// Reselecting home reloads all device statuses when home is visible, and otherwise shows
		// home. Reselecting the event log tab returns to the log when a device info fragment
		// ("mDIF") is attached, and otherwise reloads the log, stopping the refresh indicator when
		// the request completes. A third tab has no case, so reselecting it does nothing.
		bottomNavigationView.setOnNavigationItemReselectedListener(item -> {
			goBackToFragment = null;
			goBackToFragmentWithThisTag = "";
			switch (item.getNumericShortcut()) {
				case '1':
					if ((mHomeFragment != null) && mHomeFragment.isRunning) {
						mHomeFragment.queueRefreshing();
						ApiProxy.getAllDeviceStatus(MainActivity.this, null, null);
					} else {
						showHomeFragment();
					}
					break;
				case '2':
					FragmentManager fm = getSupportFragmentManager();
					if (fm.findFragmentByTag("mDIF") != null) {
					    showEventLogFragment();
					} else {
					    if (mEventLogFragment.isRunning) {
							mEventLogFragment.queueRefreshing();
							ApiProxy.getEventLog(MainActivity.this, () -> {
								mEventLogFragment.stopRefreshing();
							});
						}
					}
					break;

			}
		});

		// Registered before login so that token and data callbacks reach this instance; removed in
		// onDestroy.
		ApiProxy.addApiProxyEventListener(apiProxyEventListener);

		// Only a stored username together with a password triggers an automatic login. Failure
		// wipes the data and opens the login screen.
		if (Preferences.has(this, "username") && Preferences.has(this, "password")) {
			ApiProxy.logIn(Preferences.getString(this, "username"), Preferences.getString(this, "password"), response -> {
				setMainLayout();
			}, () -> {
				Utils.clearAllData(MainActivity.this);
				startLoginActivity();
			}, true);
		} else {
			startLoginActivity();
		}
	}

	@Override
	public void onBackPressed() {
		Utils.logData("onBackPressed");
		if (roomListBackground.getVisibility() == View.VISIBLE) {
			Utils.logData("Hiding room list");
			hideRoomList();
			return;
		}

		// Alarm list goes back to its device's info screen, and a single alarm goes back to that
		// device's alarm list.
		if ((mAlarmListFragment != null) && mAlarmListFragment.isRunning) {
			showDeviceInfoFragment(mAlarmListFragment.getDeviceID());
			return;
		}

		if ((mDeviceAlarmFragment != null) && mDeviceAlarmFragment.isRunning) {
			showDeviceAlarmList(mDeviceAlarmFragment.getDeviceID());
			return;
		}

		if ((mAddDeviceFragment != null) && mAddDeviceFragment.isRunning) {
			showHomeFragment();
			return;
		}

		if ((mHomeFragment != null) && mHomeFragment.isRunning) {
			if (mHomeFragment.goBackIfAvailable(this)) {
				Utils.logData("mHomeFragment had something to close...");
				return;
			}
		}

		// Unlike the other checks, the profile check does not test isRunning; goBackIfAvailable
		// alone decides.
		if ((mProfileFragment != null) && mProfileFragment.goBackIfAvailable()) {
			Utils.logData("mProfileFragment had something to close...");
			return;
		}

		// Settings with no back stack of its own returns to the info screen of the same device.
		if ((mDeviceSettingsFragment != null) && (mDeviceSettingsFragment.isRunning) && !mDeviceSettingsFragment.hasBackStack()) {
			Utils.logData("There's a mDeviceSettingsFragment loose...");
			showDeviceInfoFragment(mDeviceSettingsFragment.mDeviceID);
			return;
		}

		// Restores the fragment under its original tag, then clears the fields so the next press
		// falls through.
		if (goBackToFragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.mainFragmentHolder, goBackToFragment, goBackToFragmentWithThisTag)
					.commitAllowingStateLoss();
			goBackToFragment = null;
			goBackToFragmentWithThisTag = "";
			return;
		}

		if ((mDeviceInfoFragment != null) && mDeviceInfoFragment.isRunning) {
			showHomeFragment();
			return;
		}

		if (mSelectedMainMenuItem != R.id.mmHome) {
			bottomNavigationView.setSelectedItemId(R.id.mmHome);
			return;
		}

		// For example, presses at t=0 and t=1.5 s exit. Presses at t=0 and t=2.5 s only show the
		// toast again, because the Handler cleared the flag at 2 s.
		if (backPressedOnce)
			finish();
		else {
			backPressedOnce = true;
			mHandler.postDelayed(() -> backPressedOnce = false, 2000);
			Toast.makeText(this, R.string.label_Press_back_again_to_exit, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reset column numbers:
		if (mHomeFragment.isRunning) {
			mHomeFragment.setUpItemCount();
			mHomeFragment.deviceGridAdapter.notifyDataSetChanged();
		}

		if (mEventLogFragment.isRunning) {
			mEventLogFragment.setUpColumnCount();
			mEventLogFragment.mAdapter.notifyDataSetChanged();
		}
	} // end onConfigurationChanged()

	@Override
	protected void onStart() {
		super.onStart();
		Utils.logData("onStart()");
		isRunning = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.logData("onDestroy() X(");
		// Without this, ApiProxy would keep calling into the destroyed activity.
		ApiProxy.removeApiProxyEventListener(apiProxyEventListener);
		isRunning = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.logData("onResume()");
		isPaused = false;
		// Registered as not exported, so only broadcasts from the app itself arrive. This pairs
		// with unregistering in onPause, so commands are handled only while the activity is in the
		// foreground.
		ContextCompat.registerReceiver(this, mCommandReceiver, new IntentFilter(cmdReceiverAction), ContextCompat.RECEIVER_NOT_EXPORTED);

		// onPause stopped all refreshing, so the visible screens queue a fresh load here.
		if ((mDeviceInfoFragment != null) && mDeviceInfoFragment.isRunning)
			mDeviceInfoFragment.enqueueGetDeviceStatus();

		if ((mHomeFragment != null) && mHomeFragment.isRunning)
			mHomeFragment.enqueueDeviceUpdate();

		if ((mEventLogFragment != null) && mEventLogFragment.isRunning)
			mEventLogFragment.enqueueReloadEventLog();

		if (hideLoadingOnResume) {
			hideLoadingOnResume = false;
			Utils.hideLoading(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.logData("onPause()");
		isPaused = true;
		try {
			unregisterReceiver(mCommandReceiver);
		} catch (Exception e) {
			// Receiver was not registered
		}

		// Stops the fragments' refreshing while the activity is in the background.
		if (mDeviceInfoFragment != null) mDeviceInfoFragment.stopRefreshing();
		if (mHomeFragment != null) mHomeFragment.stopRefreshing();
		if (mEventLogFragment != null) mEventLogFragment.stopRefreshing();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utils.logData("onActivityResult( requestCode: "+requestCode+", resultCode: "+resultCode+", data: "+data+" )");

		// This returns null for requests that are not scans, so the login and register branches
		// are only reached then.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			if (result.getContents() != null) {
				Utils.logData("SCANNED: " + result.getContents());
				// The code must hold at least three space-separated parts: type, id and code. For
				// example, "T 255 X" gives type T, id 255 and code X. Fewer parts reopen the
				// scanner.
				String[] scannerCodeData = result.getContents().split(" ");
				if (scannerCodeData.length < 3) {
					startBarcodeScanner();
				} else if (Utils.isDeviceInteresting(this, scannerCodeData[0])) {
					String deviceType = scannerCodeData[0];
					String deviceCode = scannerCodeData[2];
					String deviceID = scannerCodeData[1];
					try {
						// A numeric id is rewritten in hex, for example "255" becomes "ff". A
						// non-numeric id is kept exactly as scanned.
						String hexDeviceID = Long.toHexString(Long.parseLong(scannerCodeData[1]));
						Utils.logData(scannerCodeData[1] + " converted to " + hexDeviceID);
						deviceID = hexDeviceID;
					} catch (Exception e) {
						Utils.logData(scannerCodeData[1] + " does not look like a LONG");
					}

					// A non-dummy saved device with this id means it is already in the account, so
					// the user is told and processing stops.
					if (!Preferences.getSavedShellyDevice(this, deviceID, "").isDummy()) {
						Utils.showAlertDialog(this,
								getString(R.string.label_Existing_device),
								getString(R.string.label_This_device_is_already_in_your_account),
								() -> {
									// Do nothing
								}, null);
						return;
					}

					Utils.logData("Will process a " + deviceType + " device with ID " + deviceID + " and code " + deviceCode);

					// Only narrowband types continue; any other recognized type gets no further
					// action.
					if (Utils.isDeviceNarrowBand(this, deviceType)) {
						Utils.logData("Okay, device is a NB. Checking if it is available...");
						Utils.showLoading(this);

						// Check with the server if the device is available:
						String finalDeviceID = deviceID;
						ApiProxy.isNBDeviceAvailable(this, deviceID,
								jsonResponse -> {
									// Only the success callback opens the add screen, and
									// showAddDeviceFragment hides loading on that path.
									if (jsonResponse.optBoolean("is_available")) {
										Utils.logData("Device is available!");
										showAddDeviceFragment(deviceType, finalDeviceID, deviceCode);
									} else {
										Utils.hideLoading(MainActivity.this);
									}
								},
								() -> {
									Utils.logData("Device " + finalDeviceID + " IS NOT AVAILABLE :(");
									Utils.hideLoading(MainActivity.this);
								});
					}
				} else {
					// An unrecognized code offers a rescan through the first action; the second
					// does nothing.
					Utils.showAlertDialog(this,
							getString(R.string.label_Not_a_shelly_code),
							getString(R.string.label_Not_a_shelly_code_description),
							() -> startBarcodeScanner(),
							() -> {
								// Do nothing
							});
				}
			}
		} else if (requestCode == Constants.REQUEST_LOG_IN) {
			// login
			if (resultCode == Activity.RESULT_OK) {
				// Login success starts the main chain. A cancel closes this activity too, and
				// other result codes are ignored.
				setMainLayout();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		} else if (requestCode == Constants.REQUEST_REGISTER) {
			// Recreates when Utils reports a locale change during registration, then still handles
			// the result below.
			if (Utils.isLocaleChanged()) {
				Utils.setLocaleChanged(false);
				recreate();
			}
			if (resultCode == Activity.RESULT_OK) {
				if (data != null){
					if (data.hasExtra("password") && data.hasExtra("email")) {
						String email = data.getStringExtra("email");
						String password = data.getStringExtra("password");

						Utils.logData("Attempting to log " + email + " in...");
						Utils.showLoading(this);
						// Logs in with the credentials returned by registration. On failure, an
						// empty server response or one starting with "{", such as a raw JSON
						// error, is replaced by the generic login-failed text.
						ApiProxy.logIn(email, password, response -> setMainLayout(), () -> {
							String errorString = ApiProxy.lastApiResponse;
							Utils.clearAllData(MainActivity.this);
							if ((errorString.length() == 0) || (errorString.startsWith("{"))) {
								errorString = getString(R.string.error_Login_failed_unknown);
							}
							Utils.showAlertDialog(MainActivity.this, "Login error", errorString, null, null);
						});
					}

				}

			}
		}
	}
	private void startLoginActivity() {
		// The result returns to onActivityResult under Constants.REQUEST_LOG_IN.
		startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), Constants.REQUEST_LOG_IN);
	}

	/**
	 * The add button shows only when neither the cog nor the hide flag is set. For example, (true,
	 * true, false) shows back and cog, while (true, false, true) shows back only.
	 */
	public void setMainHeaderButtons(boolean showBackButton, boolean showCogButton, boolean hideAddButton) {
		headerBackButton.setVisibility(((showBackButton)? View.VISIBLE:View.GONE));
		headerMenuButton.setVisibility((showCogButton? View.VISIBLE:View.GONE));
		headerAddDeviceButton.setVisibility(((showCogButton || hideAddButton)? View.GONE:View.VISIBLE));
	}

	private void setMainLayout() {
		// Starts the post-login chain: getUserSettings answers through userSettingsArrived.
		FCMUtils.registerFCM(this); // Register for Push Notifs
		setMainHeaderButtons(false, false, false);
		Utils.showLoading(this);
		// On failure, a dialog shows ApiProxy.lastApiResponse, and its second action logs out
		// through Utils.
		ApiProxy.getUserSettings(this, null,
				() -> {
					Utils.showAlertDialog(MainActivity.this,
							getString(R.string.label_Error),
							ApiProxy.lastApiResponse,
							() -> {
								System.exit(0);
							},
							() -> {
								Utils.logOut(MainActivity.this);
							});
				});
	}

	private void showHomeFragment() {
		// The no-argument form leaves the loading overlay as it is.
		showHomeFragment(false);
	}

	/**
	 * Does nothing once the fragment manager is destroyed. Otherwise it swaps in the reused home
	 * fragment under tag "mHF" and queues a refresh.
	 */
	private void showHomeFragment(boolean hideLoading) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isDestroyed())
			return;

		getSupportFragmentManager().beginTransaction().replace(R.id.mainFragmentHolder, mHomeFragment, "mHF").commitAllowingStateLoss();
		mHomeFragment.queueRefreshing();
		setMainHeaderButtons(false, false, false);

		if (hideLoading)
			Utils.hideLoading(MainActivity.this);
	}

	private void showEventLogFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isDestroyed())
			return;

		// Tag "mNF". The add button is hidden when the room adapter holds no rooms.
		fm.beginTransaction().replace(R.id.mainFragmentHolder, mEventLogFragment, "mNF").commitAllowingStateLoss();
		setMainHeaderButtons(true, false, roomAdapter.getItemCount() == 0);
	}

	private void showProfileFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isDestroyed())
			return;

		fm.beginTransaction().replace(R.id.mainFragmentHolder, mProfileFragment, "mPF").commitAllowingStateLoss();
		setMainHeaderButtons(true, false, roomAdapter.getItemCount() == 0);
	}

	public void showDeviceInfoFragment(String deviceID) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isDestroyed())
			return;

		// A new fragment is built for every call. The cog is rebound to open this device's
		// settings. The method reference binds to the new instance now, so a later reassignment of
		// the field does not change which fragment stops refreshing.
		mDeviceInfoFragment = DeviceInfoFragment.createInstance(deviceID);
		fm.beginTransaction().replace(R.id.mainFragmentHolder, mDeviceInfoFragment, "mDIF").commitAllowingStateLoss();
		setMainHeaderButtons(true, true, false);
		headerMenuButton.setOnClickListener(view -> showDeviceSettingsFragment(deviceID));
		ApiProxy.getDeviceStatus(this, deviceID, mDeviceInfoFragment::stopRefreshing);
	}

	private void showDeviceSettingsFragment(String deviceID) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isDestroyed())
			return;

		// A fresh settings fragment under tag "mDS"; it receives this activity through
		// setActivity.
		mDeviceSettingsFragment = DeviceSettingsFragment.createInstance(deviceID);
		mDeviceSettingsFragment.setActivity(this);
		setMainHeaderButtons(true, false, true);
		fm.beginTransaction().replace(R.id.mainFragmentHolder, mDeviceSettingsFragment, "mDS").commitAllowingStateLoss();
	}

	private void showAddDeviceFragment(String deviceType, String deviceID, String deviceCode) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isDestroyed())
			return;

		// The room picked last in showRoomList is preselected. Loading is hidden here because the
		// scan path in onActivityResult showed it.
		mAddDeviceFragment = AddDeviceFragment.createInstance(deviceType, deviceID, deviceCode);
		mAddDeviceFragment.setRoomForDevice(roomAdapter.getItemByID(lastSelectedRoomID));
		fm.beginTransaction().replace(R.id.mainFragmentHolder, mAddDeviceFragment, "mADF").commitAllowingStateLoss();
		setMainHeaderButtons(true, false, true);
		Utils.hideLoading(this);
	}

	public void showDeviceAlarmList(String deviceID) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isDestroyed())
			return;

		// Requests all scenes and keeps only those whose "_meta"."_nb_app_device_id" equals
		// deviceID. For example, with scenes tagged "ff" and "1a" and deviceID "ff", the list
		// holds one alarm. The list reaches the fragment only if it is still running.
		mAlarmListFragment = AlarmListFragment.createInstance(deviceID);
		fm.beginTransaction().replace(R.id.mainFragmentHolder, mAlarmListFragment, "mALF").commitAllowingStateLoss();
		setMainHeaderButtons(true, false, true);
		ApiProxy.getScenes(this, response -> {
			List<ShellyAlarm> alarms = new ArrayList<>();

			if (response.has("scene_scripts")) {
				JSONObject sceneScripts = response.optJSONObject("scene_scripts");
				if (sceneScripts != null) {
					for (Iterator<String> it = sceneScripts.keys(); it.hasNext(); ) {
						JSONObject scene = sceneScripts.optJSONObject(it.next());
						if (scene != null) {
							JSONObject scriptMeta = scene.optJSONObject("_meta");
							if (scriptMeta != null) {
								String sceneDeviceID = scriptMeta.optString("_nb_app_device_id");
								if (deviceID.equals(sceneDeviceID)) {
									alarms.add(new ShellyAlarm(scene).setDeviceID(deviceID));
								}
							}
						}
					}
				}
			}

			if (mAlarmListFragment.isRunning)
				mAlarmListFragment.setAlarmList(alarms);
		}, () -> Utils.hideLoading(this));
	}

	public void showDeviceAlarmFragment(String deviceID, ShellyAlarm alarm) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.isDestroyed())
			return;

		Utils.logData("Showing alarm " + alarm.getAlarmName());
		// The header buttons are left as the alarm list set them.
		mDeviceAlarmFragment = DeviceAlarmFragment.createInstance(deviceID);
		mDeviceAlarmFragment.setAlarm(alarm);
		fm.beginTransaction().replace(R.id.mainFragmentHolder, mDeviceAlarmFragment, "mDAF").commitAllowingStateLoss();
	}

	private void startBarcodeScanner() {
		// Scans QR codes only, with no beep and an unlocked orientation. The result comes back
		// through onActivityResult, where IntentIntegrator.parseActivityResult recognizes it.
		IntentIntegrator iin = new IntentIntegrator(this);
		iin.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		iin.setBeepEnabled(false);
		iin.setOrientationLocked(false);
		iin.setPrompt(getString(R.string.label_QRCode_scanner_prompt));
		iin.initiateScan();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults[0] is the first requested permission, CAMERA, in the array built by
		// checkCameraPermissions.
		if ((requestCode == Constants.REQUEST_BARCODE) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			startBarcodeScanner();
		}
	}

	private void checkCameraPermissions() {
		// When storage and camera are both granted, scanning starts at once. Otherwise both are
		// requested under REQUEST_BARCODE, unless the system flags a rationale for both of them,
		// in which case nothing is requested.
		String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
			Utils.logData("Camera permissions already granted.");
			startBarcodeScanner();
		} else {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this, permissions, Constants.REQUEST_BARCODE);
			} else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(this, permissions, Constants.REQUEST_BARCODE);
			}
		}
	}

	/**
	 * Opens the shared popup centered, with a fade on the overlay and a scale on the list. A click
	 * stores the room id in lastSelectedRoomID, passes the room to the callback and closes the
	 * popup. The adapter is set again because showStringValuesSelector may have swapped it.
	 */
	public void showRoomList(boolean ignoreHiddenRooms, Response.Listener<ShellyRoom> selectedItemCallback) {
		roomListBackground.setVisibility(View.VISIBLE);
		Utils.animateElement(this, roomListBackground, R.anim.fade_in);

		roomList.setVisibility(View.VISIBLE);
		Utils.animateElement(this, roomList, R.anim.scale_down);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) roomList.getLayoutParams();
		if (params == null)
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		roomList.setLayoutParams(params);

		tvChooseRoom.setText(R.string.label_Select_room_for_device);

		roomAdapter.ignoreHiddenRooms(ignoreHiddenRooms);
		roomAdapter.recountRooms();
		roomAdapter.setOnItemClickListener((view, parentView, position, id) -> {
			lastSelectedRoomID = roomAdapter.getItem(position).getId();
			selectedItemCallback.onResponse(roomAdapter.getItem(position));
			hideRoomList();
		});

		roomList.setAdapter(roomAdapter);
	}

	public void hideRoomList() {
		// The views become GONE only inside the callbacks passed to animateElementWithCallback, so
		// they stay visible while their exit animations run.
		Utils.animateElementWithCallback(this, roomList, R.anim.scale_up, () -> {
			roomList.setVisibility(View.GONE);
		}, false);
		Utils.animateElementWithCallback(this, roomListBackground, R.anim.fade_out, () -> {
			roomListBackground.setVisibility(View.GONE);
		}, false);
	}

	public void recountRoomDevices() {
		// Recounts per-room device totals, then redraws the list.
		roomAdapter.recountRooms();
		roomAdapter.notifyDataSetChanged();
	}

	public void showStringValuesSelector(float min, float max, float step, float initialSelectedValue, String title, Response.Listener<Float> callback) {
		// Reuses the room popup for numeric choices from Utils.getFloatList(min, max, step). The
		// initial value is matched as text, for example 2.5f becomes "2.5". showRoomList installs
		// a room listener with a null callback, but the title and adapter are replaced right
		// after, so this adapter's own listener handles clicks.
		StringValuesAdapter adapter = new StringValuesAdapter(getApplicationContext(), Utils.getFloatList(min, max, step));
		adapter.setSelectedValue(String.valueOf(initialSelectedValue));
		adapter.setOnItemClickListener((view, parentView, position, id) -> {
			callback.onResponse(Float.parseFloat(adapter.getItem(position)));
			hideRoomList();
		});

		showRoomList(true, null);
		tvChooseRoom.setText(title);
		roomList.setAdapter(adapter);
		// Scrolls so the item before the selection is at the top, keeping the selected value in
		// view below it.
		roomList.scrollToPosition(adapter.getSelectedIndex()-1);
	}

	public void showTextInput(String title, String initialText, Response.Listener<String> callback, Runnable ifCanceled) {
		showTextInput(title, initialText, true, callback, ifCanceled);
	}

	public void showTextInput(String title, String initialText, boolean autoshowKeyboard, Response.Listener<String> callback, Runnable ifCanceled) {
		// Any open dialog is dismissed first, so only one exists. If the layout fails to inflate,
		// the method returns without showing anything or calling back.
		if (textInputDialog != null && textInputDialog.isShowing())
			textInputDialog.dismiss();

		textInputDialog = new Dialog(MainActivity.this, R.style.ShellyDialogTheme);

		try {
			textInputDialog.setContentView(R.layout.custom_dialog_input);
		} catch (Exception e) {
			Utils.logData("Failed to inflate custom_dialog_input: " + e.getMessage());
			e.printStackTrace();
			return;
		}
		((TextView) textInputDialog.findViewById(R.id.tvTitle)).setText(title);
		final EditText input = textInputDialog.findViewById(R.id.etInput);
		input.setText(initialText);
		input.setOnEditorActionListener((view, actionId, event) -> {
		if (actionId == EditorInfo.IME_ACTION_GO) {
			// The GO key and OK both pass back the trimmed text. Clearing the dismiss listener
			// before dismissing stops ifCanceled from also running.
			callback.onResponse(input.getText().toString().trim());
			textInputDialog.setOnDismissListener(null);
			textInputDialog.dismiss();
			return true;
		}
		return false;
	});

		textInputDialog.findViewById(R.id.btnOK).setOnClickListener(v -> {
			callback.onResponse(input.getText().toString().trim());
			textInputDialog.setOnDismissListener(null);
			textInputDialog.dismiss();
		});

		textInputDialog.findViewById(R.id.btnCancel).setOnClickListener(v -> {
			// Cancel clears the dismiss listener first, so ifCanceled runs exactly once, from this
			// handler.
			textInputDialog.setOnDismissListener(null);
			textInputDialog.dismiss();
			if (ifCanceled != null)
				ifCanceled.run();
		});
		// Once shown, the input gets focus and the soft keyboard is requested.
		textInputDialog.setOnShowListener(dialog -> runOnUiThread(() -> {
			input.requestFocus();
			inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
		}));
		// Any other dismissal, such as back or an outside tap, counts as a cancel.
		textInputDialog.setOnDismissListener(dialog -> {
			if (ifCanceled != null)
				ifCanceled.run();
		});

		textInputDialog.show();
	}

	public void refreshCurrentFragmentInformation() {
		// If Home fragment is visible, refresh data:
		if ((mHomeFragment != null) && mHomeFragment.isRunning) {
			mHomeFragment.refreshDevicesInfo();
		}

		if ((mDeviceInfoFragment != null) && mDeviceInfoFragment.isRunning) {
			mDeviceInfoFragment.refreshDeviceInfo();
		}
	}
}
