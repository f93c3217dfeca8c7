/*
 * Shows the home dashboard: a grid of saved devices, optionally filtered to one room, with a room
 * picker that can also create, rename and delete rooms through ApiProxy. The selected room id in
 * roomToShowDevicesFrom drives most of the screen: selectRoom and resetSelectedRoom rebuild the
 * grid adapter, save or clear the selection, update the header and start polling again. Device
 * status is polled on mHandler, and each finished fetch schedules the next one after
 * REFRESH_TIMEOUT. The public updateShellyDevices applies a status object to the saved devices and
 * schedules the next poll in the same way. The room editor shares the list's dimmed background,
 * and the tag of roomRename decides whether the editor adds or renames a room.
 */
package com.weldalia.shellynb.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.DashboardItemsAdapter;
import com.weldalia.shellynb.adapters.RoomAdapter;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.items.ShellyRoom;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class HomeFragment extends Fragment {
	private TextView roomSelector;
	/**
	 * roomReset and roomRename change icon and click action with the screen state: roomReset
	 * either opens the list or clears the selection, and roomRename adds, renames or deletes.
	 * roomReset2 is shown only while the list is open.
	 */
	private ImageView roomReset, roomReset2, roomRename;
	private EditText etRenameRoom;
	public RecyclerView roomList;
	private View roomListBackground;
	private GridView devicesGrid;
	public DashboardItemsAdapter deviceGridAdapter;
	private MainActivity mActivity;

	private View introHolder;
	private ImageView introImage;

	private TextView introText;

	public SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * True from onCreate until onDestroy; the polling runnable does nothing once it is false.
	 */
	public boolean isRunning = false;
	/**
	 * Id of the room whose devices are shown; 0 or less means all rooms. onCreateView restores it
	 * from the selectedRoom preference.
	 */
	public int roomToShowDevicesFrom = 0;

	private RoomAdapter roomAdapter;

	/**
	 * Every poll and spinner runnable is posted to and removed from this one handler, so a single
	 * removeCallbacks call can cancel any pending cycle.
	 */
	private final Handler mHandler = new Handler();
	private InputMethodManager inputMethodManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRunning = true;
	}
	
	@Override
	public void onDestroy() {
		Utils.logData("ON DESTROY!!!1");
		// Drops a pending poll so it cannot fire after the fragment is gone.
		mHandler.removeCallbacks(refreshDevicesDataRunnable);
		isRunning = false;
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		Utils.logData("ON DESTROY VIEW!");
		super.onDestroyView();
	}

	/**
	 * Polling loop for device status. It skips a cycle while the activity is paused, the fragment
	 * is destroyed or a pull-to-refresh is already running, and in that case it does not re-post
	 * itself, so polling stops until something else schedules it again.
	 */
	private final Runnable refreshDevicesDataRunnable = () -> {
		if (mActivity != null && isRunning) {
			// A pull-to-refresh already shows the spinner, so this check would skip the cycle;
			// refreshDevicesInfo clears the spinner first so that a manual pull still fetches.
			if (!MainActivity.isPaused && !swipeRefreshLayout.isRefreshing()) {
				queueRefreshing();
				// The completion callback hides the spinner and schedules the next cycle through
				// enqueueDeviceUpdate, which keeps the loop going.
				ApiProxy.getAllDeviceStatus(mActivity, null, () -> {
					stopRefreshing();
					enqueueDeviceUpdate();
				});
			}
		}
	};

	/**
	 * queueRefreshing posts this with a delay, so the spinner appears only when a fetch takes
	 * longer than WAIT_BEFORE_SET_REFRESHING. stopRefreshing cancels it if the fetch finishes
	 * first.
	 */
	private final Runnable setRefreshingRunnable = () -> {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
	};

	/**
	 * Cancels both the pending poll and the pending spinner, then hides the spinner. Any
	 * exception, such as one from a null swipeRefreshLayout, is swallowed.
	 */
	public void stopRefreshing() {
		try {
			mHandler.removeCallbacks(refreshDevicesDataRunnable);
			mHandler.removeCallbacks(setRefreshingRunnable);
			swipeRefreshLayout.setRefreshing(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts a poll now. stopRefreshing first drops any scheduled cycle, so two loops never run
	 * side by side.
	 */
	public void refreshDevicesInfo() {
		stopRefreshing();
		refreshDevicesDataRunnable.run();
	}

	public void queueRefreshing() {
		// Removing before posting keeps only one delayed spinner pending, and each call restarts
		// the delay.
		mHandler.removeCallbacks(setRefreshingRunnable);
		mHandler.postDelayed(setRefreshingRunnable, Constants.WAIT_BEFORE_SET_REFRESHING);
	}

	public void enqueueDeviceUpdate() {
		// Cancelling before posting keeps at most one poll pending.
		stopRefreshing();
		mHandler.postDelayed(refreshDevicesDataRunnable, Constants.REFRESH_TIMEOUT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host activity to be MainActivity; any other host throws
		// ClassCastException.
		mActivity = (MainActivity) getActivity();
		inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		roomSelector = rootView.findViewById(R.id.roomSelector);
		roomSelector.setOnClickListener((v) -> toggleRoomList());

		roomReset = rootView.findViewById(R.id.roomReset);
		roomReset2 = rootView.findViewById(R.id.roomReset2);
		roomRename = rootView.findViewById(R.id.roomRename);
		roomRename.setOnClickListener((l) -> openRoomEditor());
		// The tag tells the editor's GO action whether to create or rename. It stays add until
		// selectRoom or openRoomEditor sets it to ren.
		roomRename.setTag("add");

		etRenameRoom = rootView.findViewById(R.id.etRenameRoom);
		etRenameRoom.setOnEditorActionListener((textView, actionID, keyEvent) -> {
			// Only the GO action is consumed, and the text is trimmed before use. Other actions
			// return false and are left to the framework.
			if (actionID == EditorInfo.IME_ACTION_GO) {
				Utils.logData("Saving room " + textView.getText().toString());
				switch ((String) roomRename.getTag()) {
					case "add":
						doAddRoom(textView.getText().toString().trim());
						break;
					case "ren":
						doRenameRoom(textView.getText().toString().trim());
						break;
				}
				closeRoomEditor();
				return true;
			}
			return false;
		});

		roomList = rootView.findViewById(R.id.roomList);
		roomAdapter = new RoomAdapter(this.getContext());
		roomAdapter.ignoreHiddenRooms(Preferences.getSavedShellyDevicesCount(mActivity) == 0);
		roomSelector.setText(getString(R.string.label_Rooms__d_, roomAdapter.getItemCount()));
		roomList.setAdapter(roomAdapter);

		// Read here but checked by the selectRoom call below, which falls back to all rooms if the
		// id is invalid.
		roomToShowDevicesFrom = Preferences.getInt(mActivity, "selectedRoom", 0);
		roomAdapter.setOnItemClickListener((parent, view, pos, id) -> {
			Utils.logData("Room selected: " + roomAdapter.getItem(pos).getName());
			selectRoom((int) roomAdapter.getItemId(pos));
		});

		roomListBackground = rootView.findViewById(R.id.roomListBackground);
		roomListBackground.setOnClickListener((v) -> toggleRoomList());

		swipeRefreshLayout = rootView.findViewById(R.id.swr);
		// A pull calls refreshDevicesInfo, which restarts the polling loop immediately.
		swipeRefreshLayout.setOnRefreshListener(HomeFragment.this::refreshDevicesInfo);
		swipeRefreshLayout.setColorSchemeColors(inflater.getContext().getResources().getColor(R.color.colorPrimary));

		devicesGrid = rootView.findViewById(R.id.list);

		introImage = rootView.findViewById(R.id.introImage);
		introHolder = rootView.findViewById(R.id.introHolder);
		introText = rootView.findViewById(R.id.introText);

		// Needs devicesGrid, which is assigned just above.
		setUpItemCount();

		// Both selectRoom and resetSelectedRoom build the grid adapter and start polling, so
		// deviceGridAdapter exists before updateIntroText or updateShellyDevices read it.
		selectRoom(roomToShowDevicesFrom);
		devicesGrid.startAnimation(MainActivity.fadeIn);

		// Queues the delayed spinner for the poll that was just started.
		queueRefreshing();

		return rootView;
	}

	/**
	 * Undoes one level of UI per back press, in this order: the open editor, then the open room
	 * list, then the room selection. Returns false only when none of them applies, which leaves
	 * the back press to the caller.
	 */
	public boolean goBackIfAvailable(Activity activity) {
		if (etRenameRoom.getVisibility() == View.VISIBLE) {
			Utils.logData("etRenameRoom is visible!");
			closeRoomEditor(activity);
			return true;
		} else if (roomListBackground.getVisibility() == View.VISIBLE) {
			Utils.logData("room list is visible");
			hideRoomList(activity);
			return true;
		} else if (roomToShowDevicesFrom > 0) {
			resetSelectedRoom();
			return true;
		}
		return false;
	}

	final void closeRoomEditor() {
		closeRoomEditor(mActivity);
	}

	private void closeRoomEditor(Activity activity) {
		// Restores the default open action, because openRoomEditor may have replaced it with
		// delete.
		roomRename.setOnClickListener((l) -> openRoomEditor());
		if (etRenameRoom.getVisibility() == View.VISIBLE) {
			Utils.logData("Canceling room rename");

			inputMethodManager.hideSoftInputFromWindow(etRenameRoom.getWindowToken(), 0);

			Utils.animateElementWithCallback(activity, roomListBackground, R.anim.fade_out, () -> {
				etRenameRoom.setVisibility(View.GONE);
				roomListBackground.setVisibility(View.GONE);
				// loadDevices is false, so the header and icons are restored without rebuilding
				// the grid or starting a poll.
				selectRoom(roomToShowDevicesFrom, false);
			}, false);
		}
	}

	private void openRoomEditor() {
		if (mActivity == null) {
			return;
		}

		hideRoomList();

		// With a room selected the editor renames it. Otherwise it proposes a name formatted with
		// the room count plus one, so 3 rooms give 4.
		if (roomToShowDevicesFrom > 0) {
			ShellyRoom selectedRoom = roomAdapter.getItemByID(roomToShowDevicesFrom);
			etRenameRoom.setText(selectedRoom.getName());
			Utils.logData("Will rename room " + selectedRoom.getName());
		} else {
			etRenameRoom.setText(getString(R.string.label_New_room_d, roomAdapter.getItemCount() + 1));
			Utils.logData("Will create a new room");
		}

		roomRename.setTag(roomToShowDevicesFrom > 0 ? "ren" : "add");

		etRenameRoom.setVisibility(View.VISIBLE);

		roomListBackground.setVisibility(View.VISIBLE);
		Utils.animateElement(mActivity, roomListBackground, R.anim.fade_in);

		Utils.animateElementWithCallback(mActivity, roomRename, R.anim.fade_out, () -> {
			// The icon comes back as a trash can only when renaming a room with no devices, which
			// is the only way delete is offered. Otherwise it stays hidden while the editor is
			// open.
			if ("ren".equals(roomRename.getTag()) && roomAdapter.getItemByID(roomToShowDevicesFrom).getDeviceCount() == 0) {
				roomRename.setImageResource(R.drawable.icon_trash);
				roomRename.setOnClickListener((v) -> confirmDeleteRoom(roomToShowDevicesFrom));
				Utils.animateElement(mActivity, roomRename, R.anim.fade_in);
			} else {
				roomRename.setVisibility(View.INVISIBLE);
			}
		}, false);

		Utils.animateElementWithCallback(mActivity, etRenameRoom, R.anim.fade_in, () -> {
			roomReset.setImageResource(R.drawable.icon_x);
			roomReset.setOnClickListener((v) -> closeRoomEditor());
			etRenameRoom.requestFocus();
			// Close the editor once the soft keyboard gets hidden
			inputMethodManager.showSoftInput(etRenameRoom, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(mHandler) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == InputMethodManager.RESULT_HIDDEN) {
						closeRoomEditor();
					}
					super.onReceiveResult(resultCode, resultData);
				}
			});
		}, false);
	}

	/**
	 * An unchanged name makes no request. The local copy is renamed before the server call, and
	 * the rename is persisted and propagated to every device in the room only on success. A
	 * failure gives the local copy its old name back.
	 */
	private void doRenameRoom(String newRoomName) {
		if (!newRoomName.equals(roomAdapter.getItemByID(roomToShowDevicesFrom).getName())) {
			Utils.logData("Renaming room to '" + newRoomName + "'");

			Utils.showLoading(mActivity);
			ShellyRoom room = roomAdapter.getItemByID(roomToShowDevicesFrom);
			String oldRoomName = room.getName();
			room.setName(newRoomName);

			ApiProxy.saveRoomData(mActivity, roomToShowDevicesFrom, room, () -> {
				Preferences.updateRoom(mActivity, room);
				roomAdapter.notifyDataSetChanged();
				deviceGridAdapter.notifyDataSetChanged();
				// The header shows the name and the device count. Locale.ENGLISH keeps the digits
				// in ASCII whatever the device locale is.
				roomSelector.setText(String.format(Locale.ENGLISH, "%s (%d)", room.getName(), room.getDeviceCount()));

				// Each saved device in the room stores its own copy of the room name, so each one
				// is rewritten, saved and pushed to the grid.
				for (ShellyDevice device : Preferences.getSavedShellyDevices(mActivity, room.getId())) {
					device.setRoomName(room.getName());
					Preferences.updateShellyDevice(mActivity, device);
					deviceGridAdapter.updateItem(device.getId(), device);
				}
					
				Toast.makeText(mActivity, R.string.label_Room_renamed, Toast.LENGTH_SHORT).show();
				Utils.hideLoading(mActivity);
			}, () -> {
				room.setName(oldRoomName);
				roomSelector.setText(String.format(Locale.ENGLISH, "%s (%d)", room.getName(), room.getDeviceCount()));
				Utils.hideLoading(mActivity);
			});
		} else {
			Utils.logData("No changes to room name '" + newRoomName + "'");
			Utils.hideLoading(mActivity);
		}
	}

	private void doAddRoom(String newRoomName) {
		Utils.logData("Creating room ");

		Utils.showLoading(mActivity);

		// On success the editor closes and the room from room_data is stored locally. Device
		// counts are then recomputed and the room_id returned by the server becomes the selection.
		ApiProxy.createRoom(mActivity, newRoomName, (data) -> {
			Utils.logData("Room created: " + data.toString());
			closeRoomEditor();
			// Clears the saved hideEmptyRooms preference before the rooms are recounted.
			Preferences.remove(mActivity, "hideEmptyRooms");

			ShellyRoom room = new ShellyRoom(data.optJSONObject("room_data"));
			Preferences.updateRoom(mActivity, room);

			mActivity.recountRoomDevices();
			roomAdapter.recountRooms();
			// Posting to roomList makes the adapter refresh run on the view's UI queue.
			roomList.post(() -> roomAdapter.notifyDataSetChanged());
			selectRoom(data.optInt("room_id"));
		}, () -> {
			Utils.hideLoading(mActivity);
		});
	}

	private void confirmDeleteRoom(int roomID) {
		// An id of 0 or less means no room is selected, so the editor just closes.
		if (roomID > 0) {
			ShellyRoom room = roomAdapter.getItemByID(roomID);
			// The deletion runs only after the user confirms; the cancel action does nothing.
			Utils.showAlertDialog(mActivity, getString(R.string.title_Delete_room), getString(R.string.label_Delete_room_confirmation, room.getName()), () -> {
				Utils.logData("Deleting room " + room.toString());
				ApiProxy.deleteRoom(String.valueOf(roomID), (roomData) -> {
					Utils.logData("Room deleted");
					closeRoomEditor();

					Preferences.deleteRoom(mActivity, roomID);

					roomAdapter.recountRooms();
					roomList.post(() -> roomAdapter.notifyDataSetChanged());
					// Falls back to all rooms because the selected room no longer exists.
					selectRoom(0, true);

					mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.label_Room_deleted, Toast.LENGTH_SHORT).show());
				}, () -> {
					Utils.showAlertDialog(mActivity, getString(R.string.title_Delete_room), getString(R.string.error_Deleting_room), () -> closeRoomEditor(), null);
				});
			}, () -> {});
		} else {
			closeRoomEditor(mActivity);
		}
	}

	private void selectRoom(int roomID) {
		selectRoom(roomID, true);
	}

	/**
	 * An invalid id falls back to resetSelectedRoom: either 0 or less, or one whose looked-up room
	 * has id 0. That reset also clears the fields assigned below before the id check.
	 */
	private void selectRoom(int roomID, boolean loadDevices) {
		if (mActivity == null) {
			return;
		}
		if (roomID <= 0) {
			resetSelectedRoom();
			return;
		}
		MainActivity.lastSelectedRoomID = roomID;
		roomToShowDevicesFrom = roomID;
		roomRename.setImageResource(R.drawable.icon_rename);
		roomRename.setVisibility(View.VISIBLE);
		roomRename.startAnimation(MainActivity.fadeIn);
		roomRename.setTag("ren");

		ShellyRoom selectedRoom = roomAdapter.getItemByID(roomID);
		if (selectedRoom.getId() == 0) {
			resetSelectedRoom();
			return;
		}

		// Only an id that passed the check is saved, so the next onCreateView restores a room that
		// existed.
		Preferences.put(mActivity, "selectedRoom", roomToShowDevicesFrom);

		roomSelector.setText(String.format(Locale.ENGLISH, "%s (%d)", selectedRoom.getName(), selectedRoom.getDeviceCount()));
		roomSelector.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));

		roomReset.setImageResource(R.drawable.icon_x);
		roomReset.setOnClickListener((l) -> resetSelectedRoom());
		hideRoomList();

		mActivity.setMainHeaderButtons(false, false, roomAdapter.getItemCount() == 0);
		// With loadDevices true the grid is rebuilt for the room and a poll starts at once.
		if (loadDevices) {
			setUpRoomsForDevices();
			devicesGrid.startAnimation(MainActivity.fadeIn);
			refreshDevicesInfo();
		}

		updateIntroText();
	}

	private void resetSelectedRoom() {
		if (mActivity == null) {
			return;
		}
		// Clears the selection in three places: this field, the shared MainActivity id and the
		// preference. The next launch therefore starts on all rooms.
		roomToShowDevicesFrom = 0;
		MainActivity.lastSelectedRoomID = 0;
		Preferences.remove(mActivity, "selectedRoom");
		roomReset.startAnimation(MainActivity.fadeIn);
		roomReset.setImageResource(R.drawable.chevron_down);
		// While no room is selected, the chevron opens the room list instead of clearing a
		// selection.
		roomReset.setOnClickListener((l) -> showRoomList());
		roomRename.setImageResource(R.drawable.add_device);
		roomRename.setVisibility(View.VISIBLE);
		roomRename.startAnimation(MainActivity.fadeIn);
		roomSelector.setText(getString(R.string.label_Rooms__d_, roomAdapter.getItemCount()));
		roomSelector.setTextColor(mActivity.getResources().getColor(R.color.primaryTextColour));
		mActivity.setMainHeaderButtons(false, false, roomAdapter.getItemCount() == 0);
		setUpRoomsForDevices();
		hideRoomList();
		devicesGrid.startAnimation(MainActivity.fadeIn);
		refreshDevicesInfo();

		updateIntroText();
	}

	private void setUpRoomsForDevices() {
		// Builds a new adapter from the saved devices on every call. With room 5 selected, only
		// devices whose room id is 5 remain; with 0, all devices are shown.
		List<ShellyDevice> devices = Preferences.getSavedShellyDevices(mActivity);
		List<ShellyDevice> filteredDevices = new ArrayList<>();
		if (roomToShowDevicesFrom > 0) {
			for (ShellyDevice device : devices) {
				if (device.getRoomID() == roomToShowDevicesFrom) {
					filteredDevices.add(device);
				}
			}
			devices = filteredDevices;
		}

		deviceGridAdapter = new DashboardItemsAdapter(devices);
		deviceGridAdapter.setContext(getContext());
		devicesGrid.setAdapter(deviceGridAdapter);

		devicesGrid.setOnItemClickListener((adapterView, view, i, l) -> {
			if (getContext() != null) {
				// Polling stops while device details are open, and MainActivity is asked by
				// message to show them.
				stopRefreshing();
				ShellyDevice device = (ShellyDevice) deviceGridAdapter.getItem(i);
				Utils.logData("Device clicked: " + device.getId());
				Utils.tellMainActivityTo(getContext(), "showDeviceInfo", device.getId());
			}
		});
	}

	public void setUpItemCount() {
		// Columns are 2 on phones and 3 on tablets, plus one in landscape, so a landscape tablet
		// gets 4. Without an activity the grid keeps 2.
		int itemCount = 2;
		if (mActivity != null) {
			if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
				itemCount = 3;
			}

			int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				itemCount++;
			}
		}
		devicesGrid.setNumColumns(itemCount);
	}

	public void updateShellyDevice(String deviceId, JSONObject status) {
		try {
			// Wraps one status in an object keyed by the device id, which is the shape
			// updateShellyDevices expects.
			JSONObject singleDevice = new JSONObject();
			singleDevice.put(deviceId, status);
			updateShellyDevices(singleDevice);
		} catch (Exception e) {
		}
	}

	public void updateShellyDevices(JSONObject devicesStatus) {
		// Cancels the pending poll because fresh status has arrived; the end of this method
		// schedules a new one a full REFRESH_TIMEOUT later.
		mHandler.removeCallbacks(refreshDevicesDataRunnable);

		List<ShellyDevice> devices = Preferences.getSavedShellyDevices(mActivity);
		for (ShellyDevice device : devices) {
			// Devices with no entry in the status object are left untouched.
			JSONObject deviceStatus = devicesStatus.optJSONObject(device.getId());
			if (deviceStatus != null) {
				device.setStatus(deviceStatus);

				// Battery is set for every use case. Use cases other than the ones below get only
				// status and battery.
				device.setSensorValue("battery", deviceStatus.optJSONObject("bat"));

				switch (device.getUseCase()) {
					case "HTSENSOR":
					case "LEGACYSENSOR":
						JSONObject tempData = deviceStatus.optJSONObject("tmp");
						if (tempData != null) {
							// Units are read only when tmp is present, defaulting to C. The
							// temperature value is still set even when tmp is null.
							device.setTemperatureUnitsInSettings(tempData.optString("units", "C"));
						}
						device.setSensorValue("temperature", tempData);
						device.setSensorValue("lux", deviceStatus.optJSONObject("lux"));
						device.setSensorValue("motion", deviceStatus.optBoolean("motion"));
						device.setSensorValue("humidity", deviceStatus.optJSONObject("hum"));
						break;
					case "FLOOD":
						device.setSensorValue("flood", deviceStatus.optBoolean("flood"));
						// Rain mode changes only when the key is present, so a status without it
						// keeps the previous mode.
						if (deviceStatus.has("rain_sensor")) {
							device.setInRainMode(deviceStatus.optBoolean("rain_sensor"));
						}
						break;
				}

				Preferences.updateShellyDevice(mActivity, device, true);
				// Every matching device is saved, but the grid receives only the devices it
				// currently shows.
				if (roomToShowDevicesFrom <= 0 || device.getRoomID() == roomToShowDevicesFrom) {
					deviceGridAdapter.updateItem(device.getId(), device);
				}
			}
		}

		updateIntroText();
		mHandler.removeCallbacks(setRefreshingRunnable);
		swipeRefreshLayout.setRefreshing(false);
		mHandler.postDelayed(refreshDevicesDataRunnable, Constants.REFRESH_TIMEOUT);
	}

	public void hideRoomList() {
		hideRoomList(mActivity);
	}

	public void hideRoomList(Activity activity) {
		// Acts only while the list is open, so calling it again during or after hiding does
		// nothing.
		if (activity != null && roomList.getVisibility() == View.VISIBLE) {
			Utils.logData("Hiding room list");
			Utils.animateElementWithCallback(activity, roomListBackground, R.anim.fade_out, () -> roomListBackground.setVisibility(View.GONE), false);
			Utils.animateElementWithCallback(activity, roomList, R.anim.scale_up, () -> roomList.setVisibility(View.GONE), false);
			roomReset.setVisibility(View.VISIBLE);
			Utils.animateElement(activity, roomReset, R.anim.scale_in);
			roomRename.setVisibility(View.VISIBLE);
			Utils.animateElement(activity, roomRename, R.anim.scale_in);
			Utils.animateElementWithCallback(activity, roomReset2, R.anim.scale_out, () -> roomReset2.setVisibility(View.GONE), false);
		}
	}

	public void showRoomList() {
		// The list opens only when it has rooms and the shared background is not already showing
		// for the list or the editor.
		if (mActivity != null && roomListBackground.getVisibility() != View.VISIBLE && roomAdapter.getItemCount() > 0) {
			roomList.setVisibility(View.VISIBLE);
			Utils.animateElement(mActivity, roomList, R.anim.scale_down);
			roomListBackground.setVisibility(View.VISIBLE);
			Utils.animateElement(mActivity, roomListBackground, R.anim.fade_in);
			roomReset2.setVisibility(View.VISIBLE);
			Utils.animateElement(mActivity, roomReset2, R.anim.scale_in);
			Utils.animateElementWithCallback(mActivity, roomRename, R.anim.scale_out, () -> roomRename.setVisibility(View.INVISIBLE), false);
			Utils.animateElementWithCallback(mActivity, roomReset, R.anim.scale_out, () -> roomReset.setVisibility(View.INVISIBLE), false);
		}
	}

	public void toggleRoomList() {
		closeRoomEditor();
		if (roomListBackground.getVisibility() != View.VISIBLE) {
			showRoomList();
		} else {
			hideRoomList();
		}
	}

	public void updateIntroText() {
		// Reads deviceGridAdapter, so it must run after setUpRoomsForDevices. The first matching
		// case picks the message: no rooms, then no saved devices while all rooms are shown, then
		// an empty selected room. When none matches, the intro is hidden.
		boolean noDevicesAvailable = Preferences.getSavedShellyDevices(mActivity).size() == 0;
		boolean roomsAvailable = roomAdapter.getItemCount() > 0;
		boolean roomSelected = roomToShowDevicesFrom > 0;
		boolean noDevicesShown = deviceGridAdapter.getCount() == 0;

		if (!roomsAvailable) {
			introText.setText(R.string.error_No_rooms_defined);
			introImage.setImageResource(R.drawable.icon_couch);
			introHolder.setVisibility(View.VISIBLE);
		} else if (noDevicesAvailable && !roomSelected) {
			introText.setText(R.string.error_No_devices_available);
			introImage.setImageResource(R.drawable.icon_home);
			introHolder.setVisibility(View.VISIBLE);
		} else if (roomSelected && noDevicesShown) {
			introText.setText(R.string.error_No_devices_in_this_room);
			introImage.setImageResource(R.drawable.icon_kids);
			introHolder.setVisibility(View.VISIBLE);
		} else {
			introHolder.setVisibility(View.GONE);
		}
	}
}
