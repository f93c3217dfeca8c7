/*
 * Feeds a grid of day check boxes, one per entry of names, and keeps the checked days as strings
 * of 1-based day numbers parsed from a space-separated string such as "1 3 5". Each check box
 * change rewrites that array and, if a listener is set, passes the sorted array to it.
 */
package com.weldalia.shellynb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldalia.shellynb.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeekDayAdapter extends BaseAdapter {
    private final Context mContext;
    private String[] items;
    private String[] names;
    private OnDaysChangeListener onDaysChangeListener;

    public WeekDayAdapter(Context context, String selectedItems, String[] names) {
        super();
        this.mContext = context;
        // An empty or blank string leaves a single empty entry, which matches no day.
        this.items = selectedItems.trim().split(" ");
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public String getItem(int i) {
        return names[i];
    }

    @Override
    public long getItemId(int i) {
        return names[i].hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        View dayView = LayoutInflater.from(mContext).inflate(R.layout.item_weekday,null);

        TextView label = dayView.findViewById(R.id.label);
        label.setText(names[i]);

        ((CheckBox)dayView.findViewById(R.id.check)).setChecked(isDayChecked(i));
        // The tag carries the row index for the shared listener, and the check state above is set
        // before this listener exists, so filling a row never calls setDayEnabled.
        dayView.findViewById(R.id.check)
                .setTag(i);
        ((CheckBox)dayView.findViewById(R.id.check))
                .setOnCheckedChangeListener((cb, checked) -> setDayEnabled((Integer)cb.getTag(), checked));

        return dayView;
    }

    /**
     * Works on a copy of the array. Index 2 maps to "3", which is added or removed only when
     * needed, so repeated calls leave no duplicates. The result is sorted as strings, which orders
     * single-digit days by number.
     */
    public void setDayEnabled(int day, boolean checked){
        List<String> items = new ArrayList<>(Arrays.asList(this.items));
        String dayValue = String.valueOf(day+1);
        if(!checked){
            if(items.contains(dayValue)){
                items.remove(String.valueOf(day+1));
            }
        }else{
            if(!items.contains(dayValue)){
                items.add(dayValue);
            }
        }
        this.items = items.toArray(new String[0]);
        Arrays.sort(this.items);
        if(onDaysChangeListener != null){
            onDaysChangeListener.onDaysChanged(getSelectedItems());
        }
    }

    public boolean isDayChecked(int day){
        for(String item : items){
            if(String.valueOf(day+1).equals(item)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the internal array, sorted; a later setDayEnabled replaces that array, so an array
     * returned earlier does not see the change.
     */
    public String[] getSelectedItems() {
        Arrays.sort(this.items);
        return this.items;
    }

    public OnDaysChangeListener getOnDaysChangeListener() {
        return onDaysChangeListener;
    }

    public void setOnDaysChangeListener(OnDaysChangeListener onDaysChangeListener) {
        this.onDaysChangeListener = onDaysChangeListener;
    }

    public interface OnDaysChangeListener{
        void onDaysChanged(String[] days);
    }
}
