/*
 * Shows one device's screen: a header, live status (online dot, last contact, battery, temperature
 * and humidity or flood/rain state) and history charts with period pickers. createInstance puts
 * the id into the arguments, onCreate loads the saved device, and onCreateView binds the layout
 * that device chooses, shows its saved values and requests the first statistics. Polling runs on
 * mHandler: refreshDeviceDataRunnable asks ApiProxy for status, and setDeviceInfo renders it and
 * posts the next poll after REFRESH_TIMEOUT. Statistics replies reach showDeviceStatistics, and
 * isRunning and mActivity stop work once the view is gone.
 */
package com.weldalia.shellynb.fragments;

import android.app.DatePickerDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.ChartPeriodChoiceAdapter;
import com.weldalia.shellynb.helpers.MPCustomMarkerView;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.weldalia.shellynb.utils.Utils.convertTimeZone;
import static com.weldalia.shellynb.utils.Utils.formatDate;
import static com.weldalia.shellynb.utils.Utils.logData;
import static java.util.Calendar.getInstance;
import static java.util.Locale.UK;

public class DeviceInfoFragment extends Fragment {
    /**
     * Bundle key under which createInstance stores the device id that onCreate reads back.
     */
    private static final String ARG_DEVICE_ID = "deviceID";
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the fragment; both runnables are scheduled and cancelled on it, and removeCallbacks finds
     * them because they are held in fields.
     */
    private final Handler mHandler = new Handler();
    /**
     * Assigned in onCreateView and null before then, which is why stopRefreshing wraps its use in
     * a try and setRefreshingRunnable checks for null.
     */
    public  SwipeRefreshLayout swipeRefreshLayout;
    private MainActivity mActivity;
    private View mView;
    private TextView mDeviceName;
    private TextView mNotEnoughData;
    private TextView mDeviceDescription, mDeviceBatteryLevel;
    private TextView tvFlood, tvLastConnection;
    private TextView tvDeviceHumidity, tvDeviceTemperatureUnit, tvDeviceTemperatureValue;
    private TextView mDeviceRoom;
    private ImageView mDeviceBatteryIcon;
    private ImageView mDeviceIcon;
    private ImageView mDeviceOnline;
    private ImageView ivAlarm, ivFlood;
    /**
     * Loaded from Preferences in onCreate and reloaded by setDeviceInfo on each status; its use
     * case picks which status fields are shown and its category goes with every statistics
     * request.
     */
    private ShellyDevice mDevice;
    private String mDeviceID;
    /**
     * The top row picks the period kind, with values from R.array.chartChoiceValues; the bottom
     * row offers concrete ranges for that kind and is rebuilt by chartPeriodSelected.
     */
    private GridView chartPeriodSelector, chartSubPeriodSelector;
    /**
     * The sub-period adapter is replaced on every period choice; its items are either a period
     * keyword or a "from:to" pair of epoch milliseconds that chartSubPeriodSelected splits.
     */
    private ChartPeriodChoiceAdapter chartPeriodChoiceAdapter, chartSubPeriodChoiceAdapter;
    /**
     * Loaded from assets in onCreateView only when the activity is present; otherwise robotoThin
     * stays null and is passed as the charts' no-data typeface.
     */
    private Typeface robotoThin, robotoLight;
    private View mStatusHolder;
    /**
     * Set by setDeviceInfo from the status "_updated" field; null when that field is absent or
     * unparsable, which blanks the last-connection text and switches the flood message to its
     * undated form.
     */
    private Date lastConnection;
    private LineChart mpChartTemperature;
    private LineChart mpChartHumidity;

    /**
     * True from the end of onCreateView until onDestroyView; polls and statistics results are
     * dropped while it is false.
     */
    public boolean isRunning = false;

    public DeviceInfoFragment() {
        init();
    }

    /**
     * Supplies the device id through the arguments; onCreate reads it back, and mDevice is loaded
     * only when arguments exist.
     */
    public static DeviceInfoFragment createInstance(String deviceID) {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, deviceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mDeviceID = getArguments().getString(ARG_DEVICE_ID);
            // The third argument is passed as the device type; setDeviceInfo later reloads with
            // mDevice.getType() instead.
            mDevice = Preferences.getSavedShellyDevice(getContext(), mDeviceID, "HT1NB");
            logData("DeviceInfoFragment with device " + mDeviceID + " (" + mDevice.getType()
                    + ", " + mDevice.getUseCase() + ")");
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the polling chain and clears isRunning, so a run already dequeued or a statistics
        // result arriving later returns without touching the destroyed view.
        mHandler.removeCallbacks(refreshDeviceDataRunnable);
        isRunning = false;
        super.onDestroyView();
    }

    /**
     * Swipe-to-refresh handler: cancels any pending poll and spinner, then polls at once on the
     * calling thread rather than waiting for REFRESH_TIMEOUT.
     */
    public void refreshDeviceInfo() {
        stopRefreshing();
        refreshDeviceDataRunnable.run();
    }

    public void stopRefreshing() {
        // Any exception is swallowed, including the NullPointerException from swipeRefreshLayout
        // before onCreateView assigns it; the two removeCallbacks calls come first, so they still
        // take effect in that case.
        try {
            mHandler.removeCallbacks(refreshDeviceDataRunnable);
            mHandler.removeCallbacks(setRefreshingRunnable);
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the spinner only after WAIT_BEFORE_SET_REFRESHING; setDeviceInfo and a handled
     * statistics reply remove the pending runnable, so a quick reply cancels it before it appears.
     * Removing before posting keeps a single pending copy.
     */
    public void queueRefreshing() {
        mHandler.removeCallbacks(setRefreshingRunnable);
        mHandler.postDelayed(setRefreshingRunnable, Constants.WAIT_BEFORE_SET_REFRESHING);
    }

    /**
     * Passed to ApiProxy.getDeviceStatus as its callback: hides the spinner, cancels pending runs
     * and schedules the next poll after REFRESH_TIMEOUT, so only one poll sits in the queue.
     */
    public void enqueueGetDeviceStatus() {
        stopRefreshing();
        mHandler.postDelayed(refreshDeviceDataRunnable, Constants.REFRESH_TIMEOUT);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity; the field is null when the fragment is
        // detached, and later methods check it before working.
        mActivity = (MainActivity) getActivity();

        // The layout depends on the device, so some views below may be absent; the ones guarded by
        // null checks are optional.
        mView = inflater.inflate(mDevice.getDeviceViewLayoutID(), container, false);

        swipeRefreshLayout = mView.findViewById(R.id.swr);
        swipeRefreshLayout.setOnRefreshListener(this::refreshDeviceInfo);
        swipeRefreshLayout.setColorSchemeColors(inflater.getContext().getResources().getColor(R.color.colorPrimary));

        mDeviceName = mView.findViewById(R.id.deviceName);
        mNotEnoughData = mView.findViewById(R.id.tvNotEnoughData);
        mDeviceDescription = mView.findViewById(R.id.deviceDescription);
        mDeviceRoom = mView.findViewById(R.id.deviceRoom);
        mDeviceBatteryLevel = mView.findViewById(R.id.tvBatteryPercentage);
        mDeviceBatteryIcon = mView.findViewById(R.id.ivBatteryIcon);
        mDeviceIcon = mView.findViewById(R.id.deviceIcon);
        mDeviceOnline = mView.findViewById(R.id.deviceOnlineStatus);
        mStatusHolder = mView.findViewById(R.id.statusHolder);
        ivAlarm = mView.findViewById(R.id.ivAlarm);
        // The alarm button exists only in some layouts; a tap hands the device id to the
        // activity's alarm list.
        if (ivAlarm != null)
            ivAlarm.setOnClickListener((View view) -> mActivity.showDeviceAlarmList(mDeviceID));

        tvFlood = mView.findViewById(R.id.tvFlood);
        ivFlood = mView.findViewById(R.id.ivFlood);

        tvLastConnection = mView.findViewById(R.id.tvLastConnection);

        tvDeviceHumidity = mView.findViewById(R.id.tvHumidity);
        tvDeviceTemperatureUnit = mView.findViewById(R.id.tvTempUnit);
        tvDeviceTemperatureValue = mView.findViewById(R.id.tvDeviceTemperature);

        mpChartTemperature = mView.findViewById(R.id.mpChartTemperature);
        // An empty no-data text keeps the chart blank until showDeviceStatistics fills or hides
        // it.
        if (mpChartTemperature != null)
            mpChartTemperature.setNoDataText("");

        mpChartHumidity = mView.findViewById(R.id.mpChartHumidity);
        if (mpChartHumidity != null)
            mpChartHumidity.setNoDataText("");

        chartPeriodSelector = mView.findViewById(R.id.chartPeriodSelector);
        chartSubPeriodSelector = mView.findViewById(R.id.chartSubPeriodSelector);
        // chartSubPeriodSelector is used without a check inside this block, so a layout that has
        // the period row must also have the sub-period row.
        if (chartPeriodSelector != null && mActivity != null) {
            // Labels are copied from the typed array into plain strings so the array can be
            // recycled at once; they pair by index with R.array.chartChoiceValues.
            TypedArray taChoiceLabels = mActivity.getResources().obtainTypedArray(R.array.chartChoiceValueLabels);
            String[] stringsChoiceLabels = new String[taChoiceLabels.length()];
            for (int i = 0; i < taChoiceLabels.length(); i++) {
                stringsChoiceLabels[i] = taChoiceLabels.getString(i);
            }
            taChoiceLabels.recycle();

            chartPeriodChoiceAdapter = new ChartPeriodChoiceAdapter(mActivity,
                    mActivity.getResources().getStringArray(R.array.chartChoiceValues), stringsChoiceLabels);
            chartPeriodSelector.setAdapter(chartPeriodChoiceAdapter);
            chartPeriodSelector.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                    chartPeriodSelected(position));
            chartSubPeriodSelector.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                    chartSubPeriodSelected(position));
            // Selecting the first choice builds the sub-period row and sends the first statistics
            // request, so the charts load without any user action.
            chartPeriodSelected(0);
        }
        if (mActivity != null) {
            robotoThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/roboto-thin.ttf");
            robotoLight = Typeface.createFromAsset(mActivity.getAssets(), "fonts/roboto-light.ttf");
            // The unit view acts as the test for a layout with sensor text; the value and humidity
            // views are then styled without their own checks.
            if (tvDeviceTemperatureUnit != null) {
                tvDeviceTemperatureUnit.setTypeface(robotoLight);
                tvDeviceTemperatureValue.setTypeface(robotoLight);
                tvDeviceHumidity.setTypeface(robotoLight);
            }
        }

        // Fills the header from the saved device so it shows before any network reply;
        // queueRefreshing then arms the delayed spinner, although no status poll is posted here.
        setInitialInformation();
        queueRefreshing();

        mView.findViewById(R.id.deviceHeader).startAnimation(MainActivity.fadeIn);

        // Set last, so polls and statistics handlers act only after every view field above is
        // bound.
        isRunning = true;
        return mView;
    }

    /**
     * Requests statistics for one sub-period cell. A "from:to" value such as "1000:2000" splits
     * into two parts and asks for that millisecond range; a single word such as "month" is sent as
     * the period keyword.
     */
    private void chartSubPeriodSelected(int position) {
        logData("SubPeriod selected: " + chartSubPeriodChoiceAdapter.getItem(position));

        chartSubPeriodChoiceAdapter.setSelectedItem(position);
        String currentSelectedChartPeriod = chartSubPeriodChoiceAdapter.getItem(position);

        String[] strTimes = currentSelectedChartPeriod.split(":");
        if (strTimes.length == 2) {
            long tFrom = Long.parseLong(strTimes[0]);
            long tTo = Long.parseLong(strTimes[1]);
            logData("Asking for stats from " + strTimes[0] + " - " + formatDate(tFrom));
            logData("Asking for stats to   " + strTimes[1] + " - " + formatDate(tTo));
            // The spinner is armed before the request, so a slow reply shows it and a quick one
            // cancels it.
            queueRefreshing();
            ApiProxy.getDeviceStatistics(mActivity, mDevice.getCategory(), mDeviceID, tFrom, tTo);
        } else {
            queueRefreshing();
            ApiProxy.getDeviceStatistics(mActivity, mDevice.getCategory(), mDeviceID, strTimes[0]);
        }
    }

    /**
     * Rebuilds the sub-period row for the chosen period kind and requests its statistics. For
     * month, day and week the last cell holds the keyword, is labelled Now and starts selected;
     * earlier cells hold past ranges as "from:to" epoch milliseconds, oldest at index 0.
     */
    private void chartPeriodSelected(int position) {
        logData("Chart Period Selected: " + chartPeriodChoiceAdapter.getItem(position));

        chartPeriodChoiceAdapter.setSelectedItem(position);
        String currentSelectedChartPeriod = chartPeriodChoiceAdapter.getItem(position);
        // cal starts at the current instant, so every range built below keeps the current time of
        // day.
        Calendar cal = getInstance();

        String[] stringsChoiceValues;
        String[] stringsChoiceLabels;

        switch (currentSelectedChartPeriod) {
            case "month":
                stringsChoiceLabels = new String[7];
                stringsChoiceValues = new String[7];
                // Moves to the first of the current month and then to its last day; the loop needs
                // cal to be inside the current month when it starts.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                stringsChoiceLabels[6] = getString(R.string.label_Now);
                cal.add(Calendar.MONTH, 1);
                cal.add(Calendar.DATE, -1);
                stringsChoiceValues[6] = "month";
                // Each pass steps back one month: going to the 1st and subtracting two days lands
                // in the previous month, its 1st gives tFrom, and adding a month and subtracting a
                // day gives its last day as tTo. Called in March, index 5 becomes February 1 to
                // the end of February and index 0 becomes September 1 to 30.
                for (int i = 5; i >= 0; i--) {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.DATE, -2);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    long tFrom = cal.getTimeInMillis();
                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.DATE, -1);
                    long tTo = cal.getTimeInMillis();
                    // The label is the short month name, with a two-digit year added when the
                    // range lies in a different year than now; cal is at tTo here, which is in the
                    // same month as tFrom.
                    stringsChoiceLabels[i] = formatDate(tFrom, "MMM" + (cal.get(Calendar.YEAR) != getInstance().get(Calendar.YEAR) ? "`yy" : ""));
                    stringsChoiceValues[i] = tFrom + ":" + tTo;
                }
                break;
            case "day":
                stringsChoiceLabels = new String[7];
                stringsChoiceValues = new String[7];
                stringsChoiceValues[6] = "day";
                stringsChoiceLabels[6] = getString(R.string.label_Now);
                // Index 5 is yesterday and index 0 is six days ago; each value has the same
                // instant on both sides of the colon.
                for (int i = 5; i >= 0; i--) {
                    cal.add(Calendar.DATE, -1);
                    stringsChoiceValues[i] = cal.getTimeInMillis() + ":" + cal.getTimeInMillis();
                    stringsChoiceLabels[i] = formatDate(cal.getTimeInMillis(), "MMM d");
                }
                break;
            case "week":
                stringsChoiceLabels = new String[5];
                stringsChoiceValues = new String[5];
                stringsChoiceValues[4] = "week";
                stringsChoiceLabels[4] = getString(R.string.label_Now);
                Calendar weekCal = getInstance();
                // Walks back day by day to this week's Monday, taking zero steps on a Monday;
                // tFrom is that Monday and tTo the following Sunday, both at the current time of
                // day.
                while (weekCal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    logData("Skipping date " + formatDate(weekCal.getTimeInMillis()));
                    weekCal.add(Calendar.DATE, -1);
                }
                long tFrom = weekCal.getTimeInMillis();
                weekCal.add(Calendar.DATE, 6);
                long tTo = weekCal.getTimeInMillis();

                // Subtracts a fixed 7 × 24 h = 604,800,000 ms before storing, so index 3 is last
                // week and index 0 is four weeks back, labelled like "Mar 3-9"; the product fits
                // in an int. The current week is reached only through the "week" keyword in cell
                // 4.
                for (int i = 3; i >= 0; i--) {
                    tTo -= 7 * 24 * 60 * 60 * 1000;
                    tFrom -= 7 * 24 * 60 * 60 * 1000;
                    stringsChoiceValues[i] = tFrom + ":" + tTo;
                    stringsChoiceLabels[i] = formatDate(tFrom, "MMM d") + "-" + formatDate(tTo, "d");
                }
                break;
            case "custom":
            default:
                // Custom and unknown choices leave the sub-period row empty; the range comes from
                // the date dialogs below instead.
                stringsChoiceValues = new String[0];
                stringsChoiceLabels = new String[0];
                break;
        }

        // The column count equals the number of cells, so all cells share one line.
        chartSubPeriodChoiceAdapter = new ChartPeriodChoiceAdapter(mActivity, stringsChoiceValues, stringsChoiceLabels);
        if (stringsChoiceLabels.length > 0)
            chartSubPeriodChoiceAdapter.setSelectedItem(stringsChoiceLabels.length - 1);

        chartSubPeriodSelector.setNumColumns(stringsChoiceValues.length);
        chartSubPeriodSelector.setAdapter(chartSubPeriodChoiceAdapter);
        // Custom asks for the start date and saves it under lcdF, then asks for the end date under
        // lcdT, and only then requests that range; each dialog opens on the last saved date, or on
        // today if none is saved. Dismissing a dialog without confirming stops the chain, so no
        // request is sent.
        if ("custom".equals(currentSelectedChartPeriod)) {
            final Calendar currentDateTime = getInstance();
            askForCustomDate(Preferences.getLong(mActivity, "lcdF", currentDateTime.getTimeInMillis()), "lcdF", () ->
                    askForCustomDate(Preferences.getLong(mActivity, "lcdT", currentDateTime.getTimeInMillis()), "lcdT", () -> {
                        // Reads both dates back from Preferences, since askForCustomDate stores
                        // each pick there before it runs its continuation.
                        long tF = Preferences.getLong(mActivity, "lcdF", 0);
                        long tT = Preferences.getLong(mActivity, "lcdT", 0);
                        logData("Asking for stats from " + tF + " to " + tT);
                        queueRefreshing();
                        ApiProxy.getDeviceStatistics(mActivity, mDevice.getCategory(), mDeviceID, tF, tT);
                    }));

        } else {
            // Non-custom periods request by keyword, which matches the selected Now cell.
            ApiProxy.getDeviceStatistics(mActivity, mDevice.getCategory(), mDeviceID, currentSelectedChartPeriod);
        }
    }

    /**
     * Shows a date picker opened on timestamp and limited to dates up to now. On confirm, the
     * picked year, month and day replace those in timestamp while its time of day is kept; the
     * result is stored under timeKey and onFinishRunnable runs. Nothing happens without an
     * activity.
     */
    private void askForCustomDate(long timestamp, final String timeKey, final Runnable onFinishRunnable) {
        if (mActivity == null) return;
        Calendar dateTime = getInstance();
        dateTime.setTimeInMillis(timestamp);
        DatePickerDialog dp = new DatePickerDialog(mActivity, (DatePicker view, int year, int month, int dayOfMonth) -> {
            logData("Selected date: " + year + "-" + month + "-" + dayOfMonth);
            dateTime.set(Calendar.YEAR, year);
            // DatePicker and Calendar both count months from 0, so the value passes through
            // unchanged.
            dateTime.set(Calendar.MONTH, month);
            dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Preferences.put(mActivity, timeKey, dateTime.getTimeInMillis());
            onFinishRunnable.run();
        }, dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
        // The upper bound keeps picked dates out of the future; the lower bound is fixed.
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.getDatePicker().setMinDate(1451606400000L); /* 1-Jan-2016 */
        dp.create();
        dp.show();
    }

    private void init() {
    }

    /**
     * Shows what the saved device already knows before any status arrives: name, room (or a
     * placeholder when the room name is empty), description, icon, and temperature and humidity
     * from the stored sensor values. The battery text is cleared until setDeviceInfo supplies a
     * level.
     */
    private void setInitialInformation() {
        mDeviceName.setText(mDevice.getName());
        mDeviceRoom.setText(mDevice.getRoomName().length() > 0 ? mDevice.getRoomName() : getString(R.string.label_Not_in_any_room));
        mDeviceDescription.setText(mDevice.getDescription());
        mDeviceIcon.setImageResource(mDevice.getDeviceIcon());
        if (mDevice.getSensorValues().has("temperature"))
            extractAndShowTemperature(mDevice.getSensorValues().optJSONObject("temperature"));
        if (mDevice.getSensorValues().has("humidity"))
            extractAndShowHumidity(mDevice.getSensorValues().optJSONObject("humidity"));
        // ivFlood is used without a check here, so a device in rain mode needs a layout that
        // contains the flood icon.
        if (mDevice.isInRainMode()) ivFlood.setImageResource(R.drawable.icon_rain);
        mStatusHolder.startAnimation(MainActivity.fadeIn);
        mDeviceBatteryLevel.setText("");
    }

    /**
     * Shows a temperature object only when its is_valid flag is true and otherwise hides both
     * temperature views. The value comes from a key made of "t" plus the user's unit string, or
     * from "value" when that key is missing.
     */
    private void extractAndShowTemperature(JSONObject tmp) {
        if (tmp != null && tmp.optBoolean("is_valid")) {
            String userTU = mDevice.getTemperatureUnitsFromSettings();
            float temp = (float) tmp.optDouble("value");
            if (tmp.has("t" + userTU)) {
                temp = (float) tmp.optDouble("t" + userTU);
            }
            String previousValue = tvDeviceTemperatureValue.getText().toString();
            // One decimal is shown only for a nonzero tenths digit: 21.5 gives 215 % 10 = 5, so
            // the pattern is "%.01f" and the text "21.5°" plus the unit; 21.0 gives 0, so "%.00f"
            // yields "21°" plus the unit. The UK locale fixes the decimal separator as a dot.
            String newValue = String.format(UK, "%.0" + (temp * 10 % 10 != 0 ? "1" : "0") + "f°%s", temp, userTU);
            tvDeviceTemperatureValue.setText(newValue);
            // Fades in only when an already shown value changes, so the first fill and unchanged
            // polls are not animated.
            if (!previousValue.equals(newValue) && !previousValue.trim().isEmpty()) {
                tvDeviceTemperatureValue.startAnimation(MainActivity.fadeIn);
                tvDeviceTemperatureUnit.startAnimation(MainActivity.fadeIn);
            }
        } else {
            tvDeviceTemperatureValue.setVisibility(GONE);
            tvDeviceTemperatureUnit.setVisibility(GONE);
        }
    }

    private void extractAndShowHumidity(JSONObject hum) {
        if (hum != null && hum.optBoolean("is_valid")) {
            String previousValue = tvDeviceHumidity.getText().toString();
            // Integer percent: value 47 becomes "47%", because %% yields the literal sign.
            String newValue = String.format(UK, "%d%%", hum.optInt("value"));
            tvDeviceHumidity.setText(newValue);
            if (!newValue.equals(previousValue) && !previousValue.trim().isEmpty())
                tvDeviceHumidity.startAnimation(MainActivity.fadeIn);
        } else {
            tvDeviceHumidity.setVisibility(GONE);
        }
    }

    /**
     * Renders one status object: online dot, last-connection time, battery, then the fields for
     * the device's use case, and finally schedules the next poll. The pending spinner is removed
     * first, so a reply inside its delay cancels it.
     */
    public void setDeviceInfo(JSONObject deviceStatus) {
        mHandler.removeCallbacks(setRefreshingRunnable);

        if (mActivity == null) return;

        boolean isOnline = deviceStatus.optBoolean("online");
        mDeviceOnline.setEnabled(isOnline);
        mDeviceOnline.setActivated(true);

        // Reloads the saved device so that rain mode and temperature units match what is stored
        // now; the type is carried over from the current copy.
        mDevice = Preferences.getSavedShellyDevice(mActivity, mDeviceID, mDevice.getType());

        // Display format for the last-connection text, separate from the input pattern used for
        // parsing.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
        lastConnection = null;
        // _updated is parsed as a UTC "yyyy-MM-dd HH:mm:ss" string and shifted to the user's
        // stored time zone (UTC when unset); a parse failure is logged and leaves lastConnection
        // null.
        if (deviceStatus.has("_updated")) {
            if (deviceStatus.optString("_updated").length() > 0) {
                try {
                    lastConnection = convertTimeZone(deviceStatus.optString("_updated"),
                            "yyyy-MM-dd HH:mm:ss", "UTC",
                            Preferences.getString(mActivity, "userTimezone", "UTC")).getTime();
                } catch (Exception ex) {
                    logData("Failed to parse date '" + deviceStatus.optString("_updated") + "': " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        // The time zone name shown is read from Preferences without a default, unlike the
        // conversion above.
        tvLastConnection.setText(lastConnection != null ? getString(R.string.label_Last_connection_time,
                sdf.format(lastConnection), Preferences.getString(mActivity, "userTimezone")) : "");

        // An offline device makes the status dot strobe until a later status reports it online.
        if (!isOnline)
            mDeviceOnline.startAnimation(MainActivity.strobe);
        else
            mDeviceOnline.clearAnimation();

        JSONObject bat = deviceStatus.optJSONObject("bat");
        if (bat != null) {
            mDeviceBatteryLevel.setText(String.format(UK, "%d%%", bat.optInt("value")));
            // A level at or below BATTERY_WARNING_LOW_LEVEL tints the icon and text with the alarm
            // colour and strobes both; a higher level undoes all four changes, so a recovered
            // battery looks normal again.
            if (bat.optInt("value") <= Constants.BATTERY_WARNING_LOW_LEVEL) {
                mDeviceBatteryIcon.setColorFilter(ContextCompat.getColor(mActivity, R.color.floodAlarmImageTint));
                mDeviceBatteryLevel.setTextColor(ContextCompat.getColor(mActivity, R.color.floodAlarmImageTint));
                mDeviceBatteryIcon.startAnimation(MainActivity.strobe);
                mDeviceBatteryLevel.startAnimation(MainActivity.strobe);
            } else {
                mDeviceBatteryIcon.clearColorFilter();
                mDeviceBatteryLevel.setTextColor(ContextCompat.getColor(mActivity, R.color.primaryTextColour));
                mDeviceBatteryIcon.clearAnimation();
                mDeviceBatteryLevel.clearAnimation();
            }
        } else {
            // A status without a bat object hides the whole battery block.
            mView.findViewById(R.id.rlBatteryInfo).setVisibility(GONE);
        }

        // Only the HTSENSOR and FLOOD use cases change the sensor views; any other use case leaves
        // them as they are.
        switch (mDevice.getUseCase()) {
            case "HTSENSOR":
                extractAndShowHumidity(deviceStatus.optJSONObject("hum"));
                extractAndShowTemperature(deviceStatus.optJSONObject("tmp"));
                break;
            case "FLOOD":
                // In normal mode a flood tints the icon with the alarm colour, strobes it and
                // names the last-connection time when known; in rain mode the rain icon is tinted
                // with the alarm or primary colour and the text reports rain, with no animation.
                boolean isFlood = deviceStatus.optBoolean("flood");
                logData("FLOOD? " + isFlood + ", RAIN_MODE? " + mDevice.isInRainMode());
                if (!mDevice.isInRainMode()) {
                    ivFlood.setImageResource(R.drawable.no_flood);
                    if (isFlood) {
                        ivFlood.setColorFilter(ContextCompat.getColor(mActivity, R.color.floodAlarmImageTint), PorterDuff.Mode.SRC_IN);
                        ivFlood.startAnimation(MainActivity.strobe);
                        tvFlood.setText(lastConnection == null ? getString(R.string.label_Flood_detected_) : getString(R.string.label_Flood_detected_on_date,
                                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(lastConnection)));
                    } else {
                        ivFlood.setColorFilter(null);
                        ivFlood.clearAnimation();
                        tvFlood.setText(R.string.label_No_flood);
                    }
                } else {
                    ivFlood.setImageResource(R.drawable.icon_rain);
                    ivFlood.setColorFilter(ContextCompat.getColor(mActivity,
                                    isFlood ? R.color.floodAlarmImageTint : R.color.colorPrimary),
                            PorterDuff.Mode.SRC_IN);
                    tvFlood.setText(isFlood ? R.string.label_Rain_detected : R.string.label_No_rain);
                }
                break;
        }

        // Each rendered status restarts the poll timer, so polling continues at REFRESH_TIMEOUT
        // intervals while statuses keep arriving.
        mHandler.removeCallbacks(refreshDeviceDataRunnable);
        swipeRefreshLayout.setRefreshing(false);
        mHandler.postDelayed(refreshDeviceDataRunnable, Constants.REFRESH_TIMEOUT);
    }

    /**
     * Draws the history charts for a statistics reply. A reply for another device id, with no
     * activity, or after the view is destroyed is ignored; otherwise the pending spinner is
     * cancelled, and a reply without a history array or units object changes nothing more.
     */
    public void showDeviceStatistics(String id, JSONObject result) {
        if (!id.equals(mDeviceID)) {
            return;
        }

        if (mActivity == null) {
            return;
        }

        if (!isRunning) {
            return;
        }

        mHandler.removeCallbacks(setRefreshingRunnable);

        JSONArray statArr = result.optJSONArray("history");
        if (statArr != null) {
            String timeZone = result.optString("timezone");
            String historyInterval = result.optString("history_interval");
            String valueFormatPattern;
            String userTimeZone = Preferences.getString(mActivity, "userTimezone", "UTC");

            JSONObject units = result.optJSONObject("units");
            if (units != null) {
                String tempUnits = units.optString("temperature");
                String humUnits = units.optString("humidity");

                ArrayList<Entry> valuesTemperatureMin = new ArrayList<>();
                ArrayList<Entry> valuesTemperatureMax = new ArrayList<>();
                ArrayList<Entry> valuesHumidity = new ArrayList<>();

                // Each item's datetime is converted from the reply's time zone to the user's and
                // used as the x value in epoch milliseconds. Items marked unavailable still get a
                // point with value 0, so every timestamp keeps its place; entries that are not
                // objects are skipped. The third Entry argument tags the point with its timestamp
                // and series.
                for (int i = 0; i < statArr.length(); i++) {
                    JSONObject stat = statArr.optJSONObject(i);
                    if (stat != null) {
                        Calendar cal = convertTimeZone(stat.optString("datetime"), "yyyy-MM-dd HH:mm:ss",
                                timeZone, userTimeZone);
                        long tStamp = cal.getTimeInMillis();
                        if (stat.optBoolean("available")) {
                            valuesTemperatureMin.add(new Entry(tStamp, (float) stat.optDouble("min_temperature"), tStamp + ":minT"));
                            valuesTemperatureMax.add(new Entry(tStamp, (float) stat.optDouble("max_temperature"), tStamp + ":maxT"));
                            valuesHumidity.add(new Entry(tStamp, (float) stat.optDouble("humidity"), tStamp + ":hum"));
                        } else {
                            valuesTemperatureMin.add(new Entry(tStamp, 0f, tStamp + ":minT"));
                            valuesTemperatureMax.add(new Entry(tStamp, 0f, tStamp + ":maxT"));
                            valuesHumidity.add(new Entry(tStamp, 0f, tStamp + ":hum"));
                        }
                    }
                }

                logData("Device history count: " + valuesTemperatureMin.size());
                // Fewer than two points cannot form a line, so the charts are hidden and the
                // not-enough-data text is shown; the return leaves the charts' earlier data in
                // place.
                if (valuesTemperatureMin.size() > 1) {
                    mpChartHumidity.setVisibility(VISIBLE);
                    mpChartTemperature.setVisibility(VISIBLE);
                    chartPeriodSelector.setVisibility(VISIBLE);
                    chartSubPeriodSelector.setVisibility(VISIBLE);
                    mNotEnoughData.setVisibility(GONE);
                } else {
                    mpChartHumidity.setVisibility(GONE);
                    mpChartTemperature.setVisibility(GONE);
                    mNotEnoughData.setVisibility(VISIBLE);
                    return;
                }
                final float granularity;
                // Picks axis spacing and date pattern from the reply's history_interval: month
                // gives granularity 24 × 30 = 720 and "MMM, yyyy", hour gives 1 and "HH:mm", and
                // day or anything else gives 24 and "MMM dd".
                switch (historyInterval) {
                    case "month":
                        granularity = 24 * 30;
                        valueFormatPattern = "MMM, yyyy";
                        break;
                    case "hour":
                        granularity = 1f;
                        valueFormatPattern = "HH:mm";
                        break;
                    case "day":
                    default:
                        granularity = 24f;
                        valueFormatPattern = "MMM dd";
                        break;
                }

                // The temperature chart is set up only when the reply's units include temperature;
                // otherwise it is hidden, even though it was made visible above.
                if (units.has("temperature")) {
                    mpChartTemperature.getDescription().setEnabled(false);
                    mpChartTemperature.getLegend().setXEntrySpace(10f);
                    mpChartTemperature.getLegend().setYEntrySpace(10f);
                    mpChartTemperature.getLegend().setEnabled(false);
                    mpChartTemperature.setDoubleTapToZoomEnabled(false);
                    mpChartTemperature.setPinchZoom(false);
                    mpChartTemperature.setTouchEnabled(true);
                    mpChartTemperature.setScaleEnabled(false);
                    mpChartTemperature.setHardwareAccelerationEnabled(true);
                    mpChartTemperature.setNoDataText("Data pending...");
                    // The no-data text is drawn in a transparent colour, so an empty chart shows
                    // nothing.
                    mpChartTemperature.setNoDataTextColor(mActivity.getResources().getColor(R.color.transparent));
                    mpChartTemperature.setNoDataTextTypeface(robotoThin);

                    XAxis xAxis = mpChartTemperature.getXAxis();
                    xAxis.setDrawGridLines(false);
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setCenterAxisLabels(true);
                    xAxis.setLabelRotationAngle(0f);
                    xAxis.setTextSize(11f);
                    xAxis.setCenterAxisLabels(false);
                    xAxis.setGranularity(granularity);
                    // Casts the float x value back to epoch milliseconds and formats it with the
                    // pattern chosen above, in the device's default locale; each formatter owns
                    // its own SimpleDateFormat.
                    xAxis.setValueFormatter(new ValueFormatter() {
                        private final SimpleDateFormat mFormat = new SimpleDateFormat(valueFormatPattern, Locale.getDefault());

                        @Override
                        public String getFormattedValue(float value) {
                            return mFormat.format(new Date((long) value));
                        }
                    });
                    xAxis.setTextColor(mActivity.getResources().getColor(R.color.primaryTextColourDark));

                    mpChartTemperature.getAxisRight().setEnabled(false);

                    YAxis leftAxis = mpChartTemperature.getAxisLeft();
                    leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setTextSize(11f);
                    leftAxis.setTextColor(mActivity.getResources().getColor(R.color.primaryTextColourDark));

                    // The minimum and maximum series share the left axis; both are filled at alpha
                    // 65 of 255 and drawn as gently curved lines without circles or value labels,
                    // and they differ only in colour.
                    LineDataSet minTemperatureSet = new LineDataSet(valuesTemperatureMin, getString(R.string.label_Minimum_temperature));
                    minTemperatureSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    minTemperatureSet.setColor(mActivity.getResources().getColor(R.color.colorPrimaryLight));
                    minTemperatureSet.setValueTextColor(mActivity.getResources().getColor(R.color.colorPrimaryLight));
                    minTemperatureSet.setLineWidth(1.5f);
                    minTemperatureSet.setDrawCircles(false);
                    minTemperatureSet.setDrawValues(false);
                    minTemperatureSet.setFillAlpha(65);
                    minTemperatureSet.setDrawFilled(true);
                    minTemperatureSet.setFillColor(mActivity.getResources().getColor(R.color.colorPrimaryLight));
                    minTemperatureSet.setHighLightColor(mActivity.getResources().getColor(R.color.colorPrimaryLight));
                    minTemperatureSet.setDrawCircleHole(false);
                    minTemperatureSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    minTemperatureSet.setCubicIntensity(0.05f);

                    LineDataSet maxTemperatureSet = new LineDataSet(valuesTemperatureMax, getString(R.string.label_Maximum_temperature));
                    maxTemperatureSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    maxTemperatureSet.setColor(mActivity.getResources().getColor(R.color.floodAlarmImageTint));
                    maxTemperatureSet.setValueTextColor(mActivity.getResources().getColor(R.color.floodAlarmImageTint));
                    maxTemperatureSet.setLineWidth(1.5f);
                    maxTemperatureSet.setDrawCircles(false);
                    maxTemperatureSet.setDrawValues(false);
                    maxTemperatureSet.setFillAlpha(65);
                    maxTemperatureSet.setDrawFilled(true);
                    maxTemperatureSet.setFillColor(mActivity.getResources().getColor(R.color.floodAlarmImageTint));
                    maxTemperatureSet.setHighLightColor(mActivity.getResources().getColor(R.color.floodAlarmImageTint));
                    maxTemperatureSet.setDrawCircleHole(false);
                    maxTemperatureSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    maxTemperatureSet.setCubicIntensity(0.05f);

                    // The marker shows the touched point with the unit suffix and uses the same
                    // date pattern as the axis.
                    MPCustomMarkerView mv = new MPCustomMarkerView(getContext(), R.layout.custom_marker_view);
                    mv.setValueSuffix("°" + tempUnits);
                    mv.setDateFormat(valueFormatPattern);
                    mv.setChartView(mpChartTemperature);
                    mpChartTemperature.setMarker(mv);

                    // Both temperature series go into one LineData; invalidate then redraws the
                    // chart with it.
                    LineData data = new LineData(maxTemperatureSet, minTemperatureSet);
                    data.setValueTextColor(Color.WHITE);
                    data.setValueTextSize(9f);

                    mpChartTemperature.setData(data);
                    mpChartTemperature.invalidate();
                } else {
                    mpChartTemperature.setVisibility(GONE);
                }

                // Humidity follows the same steps with one primary-coloured series and a marker
                // suffixed by the reply's humidity unit; its left axis keeps the default label
                // position.
                if (units.has("humidity")) {
                    mpChartHumidity.getDescription().setEnabled(false);
                    mpChartHumidity.getLegend().setXEntrySpace(10f);
                    mpChartHumidity.getLegend().setYEntrySpace(10f);
                    mpChartHumidity.getLegend().setEnabled(false);
                    mpChartHumidity.setDoubleTapToZoomEnabled(false);
                    mpChartHumidity.setPinchZoom(false);
                    mpChartHumidity.setTouchEnabled(true);
                    mpChartHumidity.setScaleEnabled(false);
                    mpChartHumidity.setHardwareAccelerationEnabled(true);
                    mpChartHumidity.setNoDataText("Data pending...");
                    mpChartHumidity.setNoDataTextColor(mActivity.getResources().getColor(R.color.transparent));
                    mpChartHumidity.setNoDataTextTypeface(robotoThin);

                    XAxis xAxis = mpChartHumidity.getXAxis();
                    xAxis.setDrawGridLines(false);
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setCenterAxisLabels(false);
                    xAxis.setTextSize(11f);
                    xAxis.setCenterAxisLabels(false);
                    xAxis.setGranularity(granularity);
                    xAxis.setValueFormatter(new ValueFormatter() {
                        private final SimpleDateFormat mFormat = new SimpleDateFormat(valueFormatPattern, Locale.getDefault());

                        @Override
                        public String getFormattedValue(float value) {
                            return mFormat.format(new Date((long) value));
                        }
                    });
                    xAxis.setTextColor(mActivity.getResources().getColor(R.color.primaryTextColourDark));

                    mpChartHumidity.getAxisRight().setEnabled(false);

                    YAxis leftAxis = mpChartHumidity.getAxisLeft();
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setTextSize(12f);
                    leftAxis.setTextColor(mActivity.getResources().getColor(R.color.primaryTextColourDark));

                    LineDataSet humiditySet = new LineDataSet(valuesHumidity, getString(R.string.label_Humidity));
                    humiditySet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    humiditySet.setCubicIntensity(.05f);
                    humiditySet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    humiditySet.setColor(mActivity.getResources().getColor(R.color.colorPrimary));
                    humiditySet.setValueTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
                    humiditySet.setLineWidth(1.5f);
                    humiditySet.setDrawCircles(false);
                    humiditySet.setDrawValues(false);
                    humiditySet.setFillAlpha(65);
                    humiditySet.setDrawFilled(true);
                    humiditySet.setFillColor(mActivity.getResources().getColor(R.color.colorPrimary));
                    humiditySet.setHighLightColor(mActivity.getResources().getColor(R.color.colorPrimary));
                    humiditySet.setDrawCircleHole(false);

                    MPCustomMarkerView mv = new MPCustomMarkerView(getContext(), R.layout.custom_marker_view);
                    mv.setValueSuffix(humUnits);
                    mv.setChartView(mpChartHumidity);
                    mv.setDateFormat(valueFormatPattern);
                    mpChartHumidity.setMarker(mv);

                    LineData data = new LineData(humiditySet);
                    data.setValueTextColor(Color.WHITE);
                    data.setValueTextSize(9f);

                    mpChartHumidity.setData(data);
                    mpChartHumidity.invalidate();
                } else {
                    mpChartHumidity.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * One poll: the spinner is armed and the status is requested. Nothing runs while the activity
     * is paused or detached, or once the view is gone, and the chain then stops until something
     * posts it again.
     */
    private final Runnable refreshDeviceDataRunnable = () -> {
        if (mActivity == null || !isRunning) return;
        if (MainActivity.isPaused) return;

        queueRefreshing();
        // enqueueGetDeviceStatus is handed over as the callback; it and setDeviceInfo each post
        // the next run after REFRESH_TIMEOUT, removing pending copies first so runs do not stack.
        ApiProxy.getDeviceStatus(mActivity, mDeviceID, this::enqueueGetDeviceStatus);
    };

    /**
     * Only shows the spinner; stopRefreshing and setDeviceInfo hide it. The null check covers a
     * run that fires before onCreateView has bound the layout.
     */
    private final Runnable setRefreshingRunnable = () -> {
        if(swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
    };
}
