/*
 * Builds the profile screen as one list of SettingsItem rows in a SettingsItemsAdapter, and offers
 * a password panel for deleting the account. Toggles write to Preferences, and some also call
 * ApiProxy. Account deletion goes from the red button to a confirm dialog, then
 * showDeleteProfileConfirmation swaps the list for the password panel, then btnDeleteProfile runs
 * checkPasswordForDeleteProfile, which logs in and then deletes. The host activity can call
 * goBackIfAvailable to close that panel on back. onCreateView assigns every view the other methods
 * use, so it must run before them.
 */
package com.weldalia.shellynb.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.FCM.FCMUtils;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.SettingsItemsAdapter;
import com.weldalia.shellynb.items.SettingsItem;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;
import com.weldalia.tcpp.TCAndPP;

public class ProfileFragment extends Fragment {
	
	private MainActivity mActivity;
	
	private View deleteProfile, btnDeleteProfile;
	private EditText etPassword;
	
	/**
	 * Created lazily on the first getInstance call; every later call returns that same fragment,
	 * so onCreateView may run on it more than once.
	 */
	private static ProfileFragment instance;
	public static ProfileFragment getInstance() {
		if(instance == null)
			instance = new ProfileFragment();
		
		return instance;
	}

	private View mView;

	private RecyclerView settingsList;

	private SettingsItemsAdapter mAdapter;

	private Handler mHandler=new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast throws ClassCastException if the fragment is hosted by any activity other than
		// MainActivity.
		mActivity = (MainActivity) getActivity();

		mView = inflater.inflate(R.layout.fragment_profile, container, false);

		deleteProfile = mView.findViewById(R.id.deleteProfile);
		btnDeleteProfile = mView.findViewById(R.id.btnDoDeleteProfile);
		btnDeleteProfile.setOnClickListener(view -> checkPasswordForDeleteProfile());
		etPassword = mView.findViewById(R.id.etPassword);
		
		Context context = mView.getContext();

		settingsList = mView.findViewById(R.id.list);

		// A fresh adapter per view creation means the rows below are added once to an empty list
		// rather than appended to the rows of an earlier view.
		mAdapter = new SettingsItemsAdapter();

		//GENERAL SETTINGS
		SettingsItem generalSettingsHeader = new SettingsItem().setItemTitle(getString(R.string.title_General_settings)).setItemType(SettingsItemsAdapter.ProfileItemViewType.HEADER);

		// The flag shows the stored "userLanguage".
		SettingsItem changeLanguageItem = new SettingsItem()
				.setItemType(SettingsItemsAdapter.ProfileItemViewType.IMAGE)
				.setItemTitle(getString(R.string.label_App_language))
				.setItemDescription(getString(R.string.label_App_language_description))
				.setImageResource(Utils.getFlagForLanguage(mActivity, Preferences.getString(mActivity, "userLanguage"))).setLastItem(true);
		// Nothing is stored until the callback given to ApiProxy.setUserLanguage runs; then the
		// code stores the language, refreshes the flag, switches the locale and recreates the
		// activity so every string reloads in the new language.
		changeLanguageItem.setOnClickListener(view -> {
			Utils.selectLanguage(mActivity, languageCode -> {
				ApiProxy.setUserLanguage(mActivity, languageCode, () -> {
					Preferences.put(mActivity, "userLanguage", languageCode);
					changeLanguageItem.setImageResource(Utils.getFlagForLanguage(mActivity, Preferences.getString(mActivity, "userLanguage")));
					// Posting through settingsList queues the refresh on the list's message queue
					// instead of running it inside the callback.
					settingsList.post(() -> mAdapter.notifyDataSetChanged());
					Utils.changeLanguage(mActivity, languageCode);
					mActivity.recreate();
				}, null);
			});
		});
		
		SettingsItem hideEmptyRooms = new SettingsItem()
				.setItemType(SettingsItemsAdapter.ProfileItemViewType.TOGGLE)
				.setItemTitle(getString(R.string.label_Hide_empty_rooms))
				.setItemDescription(getString(R.string.label_Hide_empty_rooms_description))
				.setChecked(Preferences.getBoolean(context, "hideEmptyRooms", false))
				.setLastItem(true);
		// Stored locally only; no server call is made for this setting.
		hideEmptyRooms.setOnCheckedChangeListener((buttonView, isChecked) -> Preferences.put(context, "hideEmptyRooms", isChecked));
		mAdapter.addItem(generalSettingsHeader);
		mAdapter.addItem(changeLanguageItem);
		mAdapter.addItem(hideEmptyRooms);
		// END GENERAL SETTINGS

		// NOTIFICATIONS SETTINGS
		SettingsItem notificationsHeader = new SettingsItem().setItemTitle(getString(R.string.title_Notifications)).setItemType(SettingsItemsAdapter.ProfileItemViewType.HEADER);

		SettingsItem pushNotifications = new SettingsItem()
				.setItemTitle(getString(R.string.label_Receive_push_notifications))
				.setItemDescription(getString(R.string.label_Push_notifications_setting_description))
				.setItemType(SettingsItemsAdapter.ProfileItemViewType.TOGGLE)
				.setItemIcon(R.drawable.icon_notifications)
				.setChecked(Preferences.getBoolean(context, "pushNotifON", false));
		// The preference is written first; the ApiProxy call that follows is given only the
		// context, not the new value.
		pushNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Preferences.put(context, "pushNotifON", isChecked);

				ApiProxy.setUserPushNotifications(context, null, null);
			});

		SettingsItem mailNotifications = new SettingsItem()
				.setItemTitle(getString(R.string.label_Receive_email_notifications))
				.setItemDescription(getString(R.string.label_Email_notifications_setting_description))
				.setItemType(SettingsItemsAdapter.ProfileItemViewType.TOGGLE)
				.setItemIcon(R.drawable.icon_notifications)
				.setLastItem(true)
				.setChecked(Preferences.getBoolean(context, "mailNotifON", false));
		// Same order as the push toggle: the preference is stored, then ApiProxy is called with
		// the context alone.
		mailNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Preferences.put(context, "mailNotifON", isChecked);

				ApiProxy.setUserMailNotifications(context, null, null);
			});

		mAdapter.addItem(notificationsHeader);
		mAdapter.addItem(pushNotifications);
		mAdapter.addItem(mailNotifications);
		//END NOTIFICATION SETTINGS

		mAdapter.addItem(new SettingsItem().setItemType(SettingsItemsAdapter.ProfileItemViewType.TEXT_LEFT).setItemTitle(getString(R.string.label_Logged_in_as__s, Preferences.getString(context, "username"))));

		SettingsItem privacyPolicyItem = new SettingsItem().setItemType(SettingsItemsAdapter.ProfileItemViewType.BUTTON).setItemTitle(getString(R.string.label_Privacy_policy))
				.setOnClickListener(v -> {
					Utils.logData("Showing TCANDPP");

					// The static flag is raised before the loading indicator appears and TCAndPP
					// opens the policy with the stored username and language.
					MainActivity.hideLoadingOnResume = true;
					Utils.showLoading(mActivity);
					new TCAndPP().readPP(mActivity, Preferences.getString(mActivity, "username"), Preferences.getString(mActivity, "userLanguage"));
				});
		mAdapter.addItem(privacyPolicyItem);

		SettingsItem disconnectItem = new SettingsItem().setItemTitle(getString(R.string.button_Log_out)).setItemType(SettingsItemsAdapter.ProfileItemViewType.BUTTON)
				.setOnClickListener(view -> Utils.showAlertDialog(mActivity, getString(R.string.title_Log_out), getString(R.string.label_Confirm_log_out),
						() -> {
							Utils.logData("Logging out");
							// Unregisters from Firebase messaging before Utils.logOut, while the
							// stored session is still in place; the empty lambda below is the
							// dialog's cancel action.
							FCMUtils.unregisterFirebaseUser(mActivity);
							Utils.logOut(mActivity);
						}, () -> {})).setLastItem(true);
		mAdapter.addItem(disconnectItem);

		// spacer items above the delete account button
		mAdapter.addItem(new SettingsItem().setItemType(SettingsItemsAdapter.ProfileItemViewType.TEXT_LEFT).setItemTitle("  \n  ").setItemDescription("  \n  "));
		mAdapter.addItem(new SettingsItem().setItemType(SettingsItemsAdapter.ProfileItemViewType.TEXT_LEFT).setItemTitle("  \n  ").setItemDescription("  \n  "));
		mAdapter.addItem(new SettingsItem().setItemType(SettingsItemsAdapter.ProfileItemViewType.TEXT_LEFT).setItemTitle("  \n  ").setItemDescription("  \n  ").setLastItem(true));

		SettingsItem deleteAccountItem = new SettingsItem().setItemType(SettingsItemsAdapter.ProfileItemViewType.BUTTON).setLastItem(true).setButtonResource(R.drawable.button_red).setItemTitle(getString(R.string.button_Delete_account))
				.setOnClickListener(view -> Utils.showAlertDialog(mActivity, getString(R.string.title_Delete_account), getString(R.string.label_Confirm_delete_account_part_1),
						this::showDeleteProfileConfirmation, () -> {}));
		mAdapter.addItem(deleteAccountItem);


		settingsList.setAdapter(mAdapter);
		
		settingsList.startAnimation(MainActivity.fadeIn);
		
		return mView;
	}
	
	/**
	 * Returns true and hides the panel only while the password panel is visible. Otherwise,
	 * including before onCreateView has assigned deleteProfile, it returns false so the caller
	 * handles back itself.
	 */
	public boolean goBackIfAvailable() {
		boolean actionWasPerformed = false;
		
		if(deleteProfile != null && deleteProfile.getVisibility() == View.VISIBLE) {
			actionWasPerformed = true;
			
			hideDeleteProfileConfirmation();
		}
		
		return actionWasPerformed;
	}
	
	private void showDeleteProfileConfirmation() {
		// The list is set to GONE only in the animation callback, while the panel becomes visible
		// right away, so both are drawn during the transition.
		Utils.animateElementWithCallback(mActivity, settingsList, R.anim.scale_up, () -> settingsList.setVisibility(View.GONE), false);
		deleteProfile.setVisibility(View.VISIBLE);
		deleteProfile.startAnimation(MainActivity.fadeIn);
		
		mActivity.setMainHeaderButtons(true, false, true);
	}

	private void hideDeleteProfileConfirmation() {
		// This mirrors showDeleteProfileConfirmation: the panel fades out and is hidden in the
		// callback, while the list is shown at once and scaled down.
		Utils.animateElementWithCallback(mActivity, deleteProfile, R.anim.fade_out, () -> deleteProfile.setVisibility(View.GONE), false);
		settingsList.setVisibility(View.VISIBLE);
		Utils.animateElement(mActivity, settingsList, R.anim.scale_down);
	}
	
	/**
	 * Re-authenticates with the stored username and the typed password before deleting. The panel
	 * is hidden and loading is shown before any network call.
	 */
	private void checkPasswordForDeleteProfile() {
		String username = Preferences.getString(mActivity, "username");
		String password = etPassword.getText().toString();
		
		hideDeleteProfileConfirmation();
		Utils.showLoading(mActivity);
		
		// A rejected password only hides the loading indicator; the server's error is shown.
		ApiProxy.logIn(username, password, login -> {
			// The same hideLoading action handles a failed delete. On success, local data and the
			// username are cleared before the dialog, whose confirm action logs out.
			ApiProxy.deleteAccount(mActivity, () -> {
				Utils.clearAllData(mActivity);
				Preferences.remove(mActivity, "username");
				
				Utils.showAlertDialog(mActivity, getString(R.string.title_Account_deleted), getString(R.string.label_Account_deleted),
						() -> Utils.logOut(mActivity), null);
			}, () -> Utils.hideLoading(mActivity));
		}, () -> Utils.hideLoading(mActivity));
	}
}
