/*
 * Backs a list widget of chart period choices. Each key in items is paired with the display text
 * at the same index in names, and one index is tracked as selected. getView draws the selected row
 * in the primary colour with its underline activated. setSelectedItem changes that index and asks
 * the widget to redraw, and getSelectedItem maps the index back to its key.
 */
package com.weldalia.shellynb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldalia.shellynb.R;

public class ChartPeriodChoiceAdapter extends BaseAdapter {
    private final Context mContext;

    private final String[] items;
    /**
     * Read at the same positions as items, so it needs at least as many entries; only items sets
     * the row count.
     */
    private final String[] names;

    /**
     * Starts at the first row and must stay within the range of items, since getSelectedItem
     * indexes items with it directly.
     */
    private int selectedItem = 0;

    public ChartPeriodChoiceAdapter(Context context, String[] items, String[] names) {
        this.mContext = context;

        this.items = items;
        this.names = names;

    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the key's hash, so equal keys give equal ids.
        return items[position].hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_chart_period_choice, null);

        TextView label = view.findViewById(R.id.label);

        label.setText(names[position]);
        label.setTextColor(mContext.getResources().getColor(position==selectedItem?R.color.colorPrimary:R.color.primaryTextColour));

        view.findViewById(R.id.underline).setActivated(position == selectedItem);

        return view;
    }

    public void setSelectedItem(int item) {
        this.selectedItem = item;
        this.notifyDataSetChanged();
    }

    public String getSelectedItem() {
        return items[selectedItem];
    }

    public int getSelectedItemIndex() {
        return selectedItem;
    }
}
