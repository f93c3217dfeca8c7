/*
 * Shows a fixed list of strings as rows and highlights each row whose text equals the selected
 * value: primary colour, bold, on a tinted background. Selection changes only through
 * setSelectedValue, not on tap. A tap is reported through a listener held in a static field, so
 * the last listener set on any instance receives taps from every instance.
 */
package com.weldalia.shellynb.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.R;

import java.util.Arrays;
import java.util.List;

public class StringValuesAdapter extends RecyclerView.Adapter<StringValuesAdapter.StringValueViewHolder> {

    private final Context mContext;
    /**
     * Static, so one listener is shared by every adapter instance; it must be set before the first
     * tap because onClick calls it without a null check.
     */
    private static AdapterView.OnItemClickListener onItemClickListener;

    private final List<String> mValues;

    private String selectedValue;
    private int selectedIndex = -1;

    public StringValuesAdapter(Context context, String[] data) {
        this.mContext = context;
        // Arrays.asList keeps the list fixed in size and backed by the given array.
        mValues = Arrays.asList(data);
    }

    @Override
    public StringValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StringValueViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_room, parent, false));
    }

    @Override
    public void onBindViewHolder(StringValueViewHolder holder, int position) {
        String item = mValues.get(position);
        holder.roomName.setText(item);

        // Comparison is by string equality, so every row equal to selectedValue is highlighted,
        // not only the one at selectedIndex.
        boolean selected = item != null && item.equals(selectedValue);
        holder.roomName.setTextColor(
                mContext.getResources().getColor(
                        selected ? R.color.colorPrimary : R.color.primaryTextColour));
        holder.roomName.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.mView.setBackgroundColor(
                mContext.getResources().getColor(
                        selected ? R.color.primaryTextColourTransparent : R.color.transparent));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the string's hashCode, so equal strings share an id.
        return mValues.get(position).hashCode();
    }

    public String getItem(int position) {
        return mValues.get(position);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener adapterItemClickListener) {
        onItemClickListener = adapterItemClickListener;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    /**
     * indexOf gives the first matching position, or -1 when the value is absent; rows are not
     * redrawn here, so the caller must notify the adapter.
     */
    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
        this.selectedIndex = mValues.indexOf(selectedValue);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public static class StringValueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final View mView;
        public final TextView roomName;

        public StringValueViewHolder(View view) {
            super(view);
            mView = view;
            roomName = view.findViewById(R.id.roomName);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the tap with a null parent, the text view, the adapter position and the row
            // view's id as the id argument.
            onItemClickListener.onItemClick(null, roomName, getAdapterPosition(), view.getId());
        }
    }
}
