/*
 * Shows an event log as a grid list that refreshes itself on a timer, fetching entries through
 * ApiProxy.getEventLog. One Handler runs two delayed runnables: one turns on the swipe spinner
 * only if a fetch is still pending after a short wait, and the other fetches again. stopRefreshing
 * cancels both, while showEventLog displays a JSONArray and schedules the next fetch. The refresh
 * methods use views assigned in onCreateView, so that method must have run first.
 */
package com.weldalia.shellynb.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.EventLogAdapter;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Utils;

import org.json.JSONArray;

public class EventLogFragment extends Fragment {
    public boolean isRunning = false;
    private RecyclerView recyclerView;

    private View mEventLogEmpty;

    public SwipeRefreshLayout swipeRefreshLayout;

    public EventLogAdapter mAdapter;

    private boolean logFirstShow = true;

    /**
     * Lazily created on the first getInstance call and then returned on every later call.
     */
    private static EventLogFragment instance;

    private final Handler mHandler = new Handler();

    /**
     * Does nothing if the activity is gone, the app is paused or the spinner is already showing;
     * otherwise it arms the delayed spinner and requests the log, with stopRefreshing as the
     * callback.
     */
    private final Runnable refreshEventLogRunnable = () -> {
        if (getActivity() != null && !MainActivity.isPaused) {
            if (swipeRefreshLayout.isRefreshing()) {
                return;
            }
            queueRefreshing();
            ApiProxy.getEventLog(getActivity(), EventLogFragment.this::stopRefreshing);
        }
    };

    private final Runnable setRefreshingRunnable = () -> {
        // The null check covers a post that runs before onCreateView has assigned the layout.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static EventLogFragment getInstance() {
        if (instance == null) {
            instance = new EventLogFragment();
        }

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void stopRefreshing() {
        // Any exception here is ignored, such as a null swipeRefreshLayout before the view exists.
        try {
            mHandler.removeCallbacks(refreshEventLogRunnable);
            mHandler.removeCallbacks(setRefreshingRunnable);
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
        }
    }

    public void reloadEventLog() {
        // A pull-to-refresh gesture has already turned the spinner on, and clearing it first keeps
        // the runnable's isRefreshing check from returning early.
        stopRefreshing();
        refreshEventLogRunnable.run();
    }

    public void queueRefreshing() {

        // Removing the pending post first restarts the delay instead of stacking several spinner
        // posts.
        mHandler.removeCallbacks(setRefreshingRunnable);
        mHandler.postDelayed(setRefreshingRunnable, Constants.WAIT_BEFORE_SET_REFRESHING);
    }

    public void enqueueReloadEventLog() {
        stopRefreshing();
        mHandler.postDelayed(refreshEventLogRunnable, Constants.REFRESH_TIMEOUT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_log, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swr);
        swipeRefreshLayout.setOnRefreshListener(this::reloadEventLog);
        swipeRefreshLayout.setColorSchemeColors(inflater.getContext().getResources().getColor(R.color.colorPrimary));

        mEventLogEmpty = view.findViewById(R.id.eventLogEmpty);

        recyclerView = view.findViewById(R.id.list);
        setUpColumnCount();

        mAdapter = new EventLogAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        // Cleared again in onDestroyView.
        isRunning = true;

        // Starts the first fetch as soon as the view exists.
        queueRefreshing();
        ApiProxy.getEventLog(getActivity(), this::stopRefreshing);

        return view;
    }

    @Override
    public void onDestroyView() {
        isRunning = false;
        super.onDestroyView();
    }

    public void setUpColumnCount() {
        // A phone in portrait gets 1 column, a phone in landscape 2, and a tablet in landscape 2 +
        // 1 = 3.
        int columnCount = 1;
        if(getActivity() != null) {
            if(getActivity().getResources().getBoolean(R.bool.isTablet))
                columnCount = 2;

            int deviceRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

            // One extra column in landscape
            if (deviceRotation == Surface.ROTATION_90 || deviceRotation == Surface.ROTATION_270)
                columnCount = columnCount + 1;
        }

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));

    }

    public void showEventLog(JSONArray logEvents) {

        // Results have arrived, so a spinner that is still pending must not appear.
        mHandler.removeCallbacks(setRefreshingRunnable);
        if(logEvents != null) {
            mAdapter.setItems(logEvents);

            // The fade-in plays only for the first non-null result.
            if (logFirstShow) {
                logFirstShow = false;
                recyclerView.startAnimation(MainActivity.fadeIn);
            }
        }
        else
            Utils.logData("EVENT LOG IS NULL!!!");

        // Visibility follows the adapter count, so on a null result any items shown earlier stay
        // visible.
        mEventLogEmpty.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(mAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);

        swipeRefreshLayout.setRefreshing(false);

        // Removing before posting keeps a single pending refresh, which continues the timed cycle.
        mHandler.removeCallbacks(refreshEventLogRunnable);
        mHandler.postDelayed(refreshEventLogRunnable, Constants.REFRESH_TIMEOUT);
    }
}
