/*
 * Builds a RecyclerView list of rooms from saved preferences. Each row is labelled with how many
 * of the room's devices have a type listed in devicesToLookFor. recountRooms reloads devices and
 * rooms, counts, optionally drops empty rooms and sorts by stored position. The constructor and
 * ignoreHiddenRooms call it without notifying the widget, so a refresh is left to the caller. Row
 * taps go to the listener set by setOnItemClickListener, along with the row position.
 */
package com.weldalia.shellynb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.R;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.items.ShellyRoom;
import com.weldalia.shellynb.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomViewHolder> {

    private final List<ShellyRoom> mRooms = new ArrayList<>();

    private Context mContext;
    private AdapterView.OnItemClickListener onItemClickListener;
    private List<ShellyDevice> shellyDevices;
    /**
     * When true, recountRooms keeps empty rooms even if the hideEmptyRooms preference is set.
     */
    private boolean ignoreHideEmptyRooms = false;

    public RoomAdapter(Context context) {
        mContext = context;
        recountRooms();
    }

    public void recountRooms() {
        shellyDevices = Preferences.getSavedShellyDevices(mContext);

        boolean hideEmpty = Preferences.getBoolean(mContext, "hideEmptyRooms", false);

        mRooms.clear();
        for (ShellyRoom room : Preferences.getRooms(mContext)) {
            int n = 0;
            for (ShellyDevice device : shellyDevices) {
                if (device.getRoomID() == room.getId()) {
                    // The resource array is reloaded for every device in the room. A device counts
                    // once per matching entry, so a type listed twice counts twice.
                    for (String type : mContext.getResources().getStringArray(R.array.devicesToLookFor)) {
                        if (device.getType().equals(type)) {
                            n++;
                        }
                    }
                }
            }
            // The count is stored on the room object, and onBindViewHolder reads it later.
            room.setDeviceCount(n);
            // A room is dropped only when hiding is on, not overridden, and its count is zero.
            if (!hideEmpty || ignoreHideEmptyRooms || room.getDeviceCount() > 0) {
                mRooms.add(room);
            }
        }
        // Sorts ascending by stored position; Collections.sort is stable, so rooms with equal
        // positions keep their preference order.
        Collections.sort(mRooms, (room1, room2) -> Integer.compare(room1.getPosition(), room2.getPosition()));

    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room, parent, false));
    }

    @Override
    public void onBindViewHolder(RoomViewHolder holder, int position) {
        ShellyRoom room = mRooms.get(position);
        String name = room.getName().trim();
        // A room with no counted devices is marked disabled and drawn in the normal text colour,
        // while "Kitchen (3)" would show in the primary colour.
        holder.isEnabled = room.getDeviceCount() > 0;
        holder.roomName.setText(String.format(Locale.ENGLISH, "%s (%d)", name, room.getDeviceCount()));
        holder.roomName.setTextColor(mContext.getResources().getColor(holder.isEnabled?R.color.colorPrimary:R.color.primaryTextColour));
    }

    @Override
    public int getItemCount() {
        return mRooms.size();
    }

    @Override
    public long getItemId(int position) {
        return mRooms.get(position).getId();
    }

    public ShellyRoom getItem(int position) {
        return mRooms.get(position);
    }

    /**
     * An unknown id, or the id of a room hidden by recountRooms, gives a new ShellyRoom instead of
     * null.
     */
    public ShellyRoom getItemByID(int roomID) {
        for (ShellyRoom room : mRooms) {
            if (room.getId() == roomID) {
                return room;
            }
        }
        return new ShellyRoom();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public boolean isIgnoringHiddenRooms() {
        return ignoreHideEmptyRooms;
    }

    public void ignoreHiddenRooms(boolean ignore) {
        ignoreHideEmptyRooms = ignore;
        recountRooms();
    }

    public class RoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView roomName;
        public final View mView;
        /**
         * Set on each bind from the room's device count.
         */
        public boolean isEnabled = true;

        public RoomViewHolder(View view) {
            super(view);
            mView = view;
            roomName = view.findViewById(R.id.roomName);

            mView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener gets a null parent and the room name view, and must be set before any
            // tap. getAdapterPosition can be -1 while the list is being changed.
            onItemClickListener.onItemClick(null, roomName, getAdapterPosition(), view.getId());
        }
    }
}
