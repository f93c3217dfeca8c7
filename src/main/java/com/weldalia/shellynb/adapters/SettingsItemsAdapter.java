/*
 * Binds a list of SettingsItem rows into a RecyclerView, picking one row layout per item type and
 * wiring that layout's widgets back to the item. getItemViewType returns a layout resource id
 * rather than an index, and onCreateViewHolder inflates that id directly, so the two must stay in
 * step. ProfileSettingsViewHolder looks up every widget id that any row layout might hold.
 * onBindViewHolder fills the shared title, description and separator, then touches only the
 * widgets of the item's own type. User edits are written straight into the SettingsItem and also
 * passed to listeners the item carries, so callers read results from the items returned by
 * getItems.
 */
package com.weldalia.shellynb.adapters;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.items.SettingsItem;
import com.weldalia.shellynb.utils.Utils;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsItemsAdapter extends RecyclerView.Adapter<SettingsItemsAdapter.ProfileSettingsViewHolder> {

    /**
     * Backing list, owned by the adapter; it starts empty and is filled through addItem or through
     * the live list from getItems.
     */
    private final List<SettingsItem> mValues;

    /**
     * Lets a SEEKBAR item hear taps on its plus and minus buttons; it is called after the bar has
     * been moved by one step and receives the bound item.
     */
    public interface OnPlusMinusClickedListener {
        void onPlusMinusClicked(SettingsItem settingsItem);
    }

    public SettingsItemsAdapter() {
        mValues = new ArrayList<>();
    }

    /**
     * viewType is already a layout resource id from getItemViewType, so it is inflated as-is;
     * attaching with false lets the RecyclerView add the row itself.
     */
    @Override
    public ProfileSettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProfileSettingsViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(viewType, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Each type maps to a layout id; DROPDOWN and TOGGLE pick a no-description layout when the
        // description is null or empty, and TIME_INTERVAL or any other unlisted type falls to
        // item_setting.
        final SettingsItem settingsItem = mValues.get(position);
        switch (settingsItem.getItemType()) {
            case TEXT_LEFT:
                return R.layout.item_setting_text;
            case DROPDOWN:
                return (settingsItem.getItemDescription() == null || settingsItem.getItemDescription().length() == 0) ?
                        R.layout.item_setting_dropdown_no_description : R.layout.item_setting_dropdown;
            case INPUT_NUMBER:
            case INPUT_TEXT:
                return R.layout.item_setting_input_no_description;
            case HEADER:
                return R.layout.item_setting_heading;
            case TOGGLE:
                return (settingsItem.getItemDescription() == null || settingsItem.getItemDescription().length() == 0) ?
                        R.layout.item_setting_toggle_no_description : R.layout.item_setting_toggle;
            case BUTTON:
                return R.layout.item_setting_button;
            case IMAGE:
                return R.layout.item_setting_image;
            case SEEKBAR:
                return R.layout.item_setting_slide;
            case BALLOON:
                return R.layout.item_setting_balloon;
            case TEXT_RIGHT:
                return R.layout.item_setting_text_right;
            case WEEK_DAYS:
                return R.layout.item_setting_weekdays;
            default:
                return R.layout.item_setting;
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it reach the adapter with no notify
     * call, so the caller must notify.
     */
    public List<SettingsItem> getItems() {
        return mValues;
    }

    @Override
    public void onBindViewHolder(final SettingsItemsAdapter.ProfileSettingsViewHolder holder, int position) {
        // The click lambdas below read holder.mItem when tapped, so they act on whichever item is
        // bound to this holder at that moment.
        holder.mItem = mValues.get(position);

        holder.mSeparator.setVisibility(mValues.get(position).isLastItem() ? View.VISIBLE : View.GONE);

        if (holder.mDescription != null) {
            holder.mDescription.setText(mValues.get(position).getItemDescription());
            holder.mDescription.setTextColor(
                    holder.mView.getContext()
                            .getResources()
                            .getColor(holder.mItem.isEnabled() ? R.color.primaryTextColour :
                                              R.color.primaryTextColourTransparent
                            ));
            holder.mDescription.setTextColor(
                    holder.mView.getContext()
                            .getResources()
                            .getColor(holder.mItem.getDescriptionTextColour()
                            ));
        } else {
            // Layouts without a description get a detached TextView, so the click and visibility
            // calls on mDescription in the type switch have a target; it is never added to the
            // row.
            holder.mDescription = new TextView(holder.mView.getContext());
        }

        if (holder.mContentView != null) {
            holder.mContentView.setText(mValues.get(position).getItemTitle());
            holder.mContentView.setTextColor(
                    holder.mView.getContext()
                            .getResources()
                            .getColor(holder.mItem.isEnabled() ? R.color.primaryTextColour :
                                              R.color.primaryTextColourTransparent
                            ));
            // The title is hidden when null or empty, so title-less rows collapse that space.
            holder.mContentView.setVisibility(mValues.get(position).getItemTitle() == null ||
                                                      mValues.get(position).getItemTitle().length() == 0 ? View.GONE : View.VISIBLE);
            holder.mContentView.setTextColor(
                    holder.mView.getContext()
                            .getResources()
                            .getColor(holder.mItem.getTitleTextColour()
                            ));
        }

        // Captured once for the seek-bar listener below, so its progress maths uses the step and
        // offset of the item bound now.
        SettingsItem setting = holder.mItem;
        EditText value = holder.mValue;

        switch (mValues.get(position).getItemType()) {
            case TOGGLE:
                // Taps on the title, the description or the whole row all go to the item's click
                // listener with the switch as the clicked view, so one handler serves every tap
                // target.
                holder.mContentSwitch.setVisibility(View.VISIBLE);
                holder.mContentSwitch.setPadding(0, 0, 0, 0);
                holder.mContentView.setOnClickListener(view -> {
                    if (holder.mItem.getOnClickListener() != null) {
                        holder.mItem.getOnClickListener().onClick(holder.mContentSwitch);
                    }
                });
                holder.mDescription.setOnClickListener(view -> {
                    if (holder.mItem.getOnClickListener() != null) {
                        holder.mItem.getOnClickListener().onClick(holder.mContentSwitch);
                    }
                });
                holder.mView.setOnClickListener(view -> {
                    if (holder.mItem.getOnClickListener() != null) {
                        holder.mItem.getOnClickListener().onClick(holder.mContentSwitch);
                    }
                });
                // Empty labels keep the switch free of on/off text.
                holder.mContentSwitch.setLabelOff("");
                holder.mContentSwitch.setLabelOn("");
                // The state is set before the new toggle listener is attached; that listener
                // stores the new state in the item and then forwards it with a null button, so
                // receivers must rely only on the boolean.
                holder.mContentSwitch.setOn(mValues.get(position).isChecked());
                holder.mContentSwitch.setOnToggledListener((toggleableView, isOn) -> {
                    mValues.get(position).setChecked(isOn);
                    if (mValues.get(position).getOnCheckedChangeListener() != null) {
                        mValues.get(position).getOnCheckedChangeListener().onCheckedChanged(null, isOn);
                    }
                });
                break;

            case DROPDOWN:
                // The value is shown through the item's format string only when it is above the
                // off value; with an off value of 0, a value of 0 reads "--" while a value of 3 is
                // formatted.
                holder.mDropdownValue.setText(
                        holder.mItem.getValue() > holder.mItem.getValueForOff() ?
                                String.format(Locale.ENGLISH,
                                              holder.mItem.getValueLabelFormat(),
                                              holder.mItem.getValue()) : "--");
                holder.mDropdownValue.setEnabled(holder.mItem.isEnabled());
                // A disabled item gets null listeners, so taps on the title, the description or
                // the value do nothing.
                holder.mContentView.setOnClickListener(holder.mItem.isEnabled() ? holder.mItem.getOnClickListener() : null);
                holder.mDescription.setOnClickListener(holder.mItem.isEnabled() ? holder.mItem.getOnClickListener() : null);
                holder.mDropdownValue.setOnClickListener(holder.mItem.isEnabled() ? holder.mItem.getOnClickListener() : null);
                if (holder.mItem.isResettable()) {
                    // INVISIBLE rather than GONE keeps the reset icon's space in the layout; it
                    // shows only while the value is above Constants.ABSOLUTE_ZERO.
                    holder.mResetValue.setVisibility(holder.mItem.getValue() > Constants.ABSOLUTE_ZERO ? View.VISIBLE : View.INVISIBLE);
                    holder.mResetValue.setOnClickListener(view -> {
                        // Reset writes the off value back and rebinds every row, so this row's
                        // text turns to "--" (the value is no longer above the off value) before
                        // the reset listener runs.
                        holder.mItem.setValue(holder.mItem.getValueForOff());
                        notifyDataSetChanged();
                        if (holder.mItem.getOnResetClickListener() != null) {
                            holder.mItem.getOnResetClickListener().onClick(holder.mResetValue);
                        }
                    });
                }else{
                    holder.mResetValue.setVisibility(View.INVISIBLE);
                }
                break;

            case INPUT_NUMBER:
                // Sets numeric input, then falls through into INPUT_TEXT so both types share the
                // same text binding.
                holder.mValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            case INPUT_TEXT:
                holder.mValue.setText(String.valueOf(mValues.get(position).getStringValue()));
                holder.mView.setOnClickListener(view -> holder.mValue.requestFocus());
                // Every key event stores the trimmed text into the item; returning false leaves
                // the event unhandled so the EditText still processes it.
                holder.mValue.setOnKeyListener((view, keyCode, keyEvent) -> {
                    Utils.logData("onKey: "+keyCode);
                    holder.mItem.setStringValue(((EditText) view).getText().toString().trim());
                    return false;
                });
                // The IME action also saves the trimmed text, and returning false lets the
                // framework's default handling for that action still run.
                holder.mValue.setOnEditorActionListener((textView, actionId, event) -> {
                    holder.mItem.setStringValue(textView.getText().toString().trim());
                    return false;
                });
                break;

            case SEEKBAR:
                // The last bind's change listener goes first, so setting max and progress below
                // cannot write into this item with that item's step and offset.
                holder.mSeekBar.setOnSeekBarChangeListener(null);
                // The bar counts steps, not values: with maxValue 30 and step 0.5 it runs from 0
                // to 60.
                holder.mSeekBar.setMax((int) (holder.mItem.getMaxValue() / holder.mItem.getStepValue()));

                // progress = (value - valueOffset) / stepSize
                final int progress = (int) ((holder.mItem.getValue() - holder.mItem.getValueOffset()) / holder.mItem.getStepValue());
                holder.mSeekBar.setProgress(progress);
                // The label starts with one decimal place; after a change it shows String.valueOf
                // of the float instead, such as 20.0.
                holder.mValue.setText(String.format(Locale.ENGLISH, "%.01f", holder.mItem.getValue()));
                holder.mSeekBar.setEnabled(holder.mItem.isEnabled());
                holder.mSlidePlus.setEnabled(holder.mItem.isEnabled());
                holder.mSlideMinus.setEnabled(holder.mItem.isEnabled());
                // Plus and minus move the bar by one step, which goes through onProgressChanged to
                // update the item and the label, and then the item's plus/minus listener is told.
                if(holder.mItem.isEnabled()){
                    holder.mSlidePlus.setOnClickListener(view -> {
                        holder.mSeekBar.incrementProgressBy(1);
                        if (holder.mItem.getOnPlusMinusClickedListener() != null) {
                            holder.mItem.getOnPlusMinusClickedListener().onPlusMinusClicked(holder.mItem);
                        }
                    });
                    holder.mSlideMinus.setOnClickListener(view -> {
                        holder.mSeekBar.incrementProgressBy(-1);
                        if (holder.mItem.getOnPlusMinusClickedListener() != null) {
                            holder.mItem.getOnPlusMinusClickedListener().onPlusMinusClicked(holder.mItem);
                        }
                    });
                }

                holder.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Holds the value from the latest progress change for onStopTrackingTouch; it
                    // is 0 until the bar first moves after this bind.
                    float lastKnownValue = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Inverse of the progress formula: progress 30 with step 0.5 and offset 5
                        // gives 30 * 0.5 + 5 = 20.0, which is written to the item and shown in the
                        // label.
                        lastKnownValue = (progress * setting.getStepValue()) + setting.getValueOffset();
                        holder.mItem.setValue(lastKnownValue);
                        value.setText(String.valueOf(lastKnownValue));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Utils.logData("TOUCH STARTED!!");
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Utils.logData("TOUCH STOPPED at " + lastKnownValue);
                        // When a drag ends, the item's click listener is called with the value
                        // EditText; there is no null check here, so SEEKBAR items must carry an
                        // OnClickListener.
                        mValues.get(position).setValue(lastKnownValue);
                        mValues.get(position).getOnClickListener().onClick(holder.mValue);
                    }
                });
                break;

            case HEADER:
                // A header row shows only the item's title, in its own heading view.
                holder.mHeaderText.setText(holder.mItem.getItemTitle());
                if (holder.mItem.isLastItem()) {
                    holder.mSeparator.setVisibility(View.VISIBLE);
                }
                break;

            case BUTTON:
                // Button text, background and enabled state all come from the item, and the item's
                // click listener goes straight onto the button.
                holder.mButton.setVisibility(View.VISIBLE);
                holder.mButton.setText(mValues.get(position).getItemTitle());
                holder.mButton.setBackgroundResource(mValues.get(position).getButtonResource());
                holder.mButton.setOnClickListener(mValues.get(position).getOnClickListener());
                holder.mButton.setEnabled(mValues.get(position).isEnabled());
                break;

            case IMAGE:
                // The whole row, not just the image, takes the item's click listener.
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageView.setImageResource(holder.mItem.getImageResource());
                holder.mView.setOnClickListener(holder.mItem.getOnClickListener());
                break;
            case TEXT_LEFT:
            case TEXT_RIGHT:
                // Text rows hide a null or empty description so only the title shows, and the
                // whole row takes the item's click listener.
                holder.mDescription.setVisibility(mValues.get(position).getItemDescription() == null ||
                                                          mValues.get(position).getItemDescription().length() == 0 ? View.GONE : View.VISIBLE);
                holder.mView.setOnClickListener(mValues.get(position).getOnClickListener());
                break;
            case BALLOON:
                // Balloon rows show only the item's icon resource.
                holder.mIcon.setImageResource(mValues.get(position).getItemIcon());
                break;
            case WEEK_DAYS:
                // The grid is wired only when the item carries an adapter, and its item click
                // listener is set only if the item has one.
                if (holder.mItem.getWeekDayAdapter() != null) {
                    holder.mWeekDaysHolder.setAdapter(holder.mItem.getWeekDayAdapter());
                    if (holder.mItem.getOnItemClickListener() != null) {
                        Utils.logData("WeekDays has an onItemClickListener...");
                        holder.mWeekDaysHolder.setOnItemClickListener(holder.mItem.getOnItemClickListener());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Neither addItem overload notifies the RecyclerView, so after adding to an attached adapter
     * the caller must call a notify method.
     */
    public void addItem(SettingsItem item) {
        mValues.add(item);
    }

    /**
     * Inserts at index and shifts later items down; the index must lie from 0 to the current size,
     * or the list throws.
     */
    public void addItem(int index, SettingsItem item) {
        mValues.add(index, item);
    }

    /**
     * Looks up every widget id used by any row layout; ids missing from the inflated layout leave
     * their fields null, which is why binding touches only the widgets of the item's own type.
     */
    public static class ProfileSettingsViewHolder extends RecyclerView.ViewHolder {

        public SettingsItem mItem;
        public final View mView;
        public final View mSeparator;
        public TextView mHeaderText;
        public TextView mContentView;
        public final LabeledSwitch mContentSwitch;
        public TextView mDescription;
        public final Button mButton;
        public final ImageView mImageView;
        public final ImageView mIcon;
        public final EditText mValue;
        public final SeekBar mSeekBar;
        public TextView mSlideMinus;
        public TextView mSlidePlus;
        public TextView mDropdownValue;
        public final View mResetValue;
        public final GridView mWeekDaysHolder;
        public ProfileSettingsViewHolder(View view) {
            super(view);
            mView = view;
            mSeparator = view.findViewById(R.id.profileItemUnderline);
            mHeaderText = view.findViewById(R.id.profileItemHeading);
            mContentView = view.findViewById(R.id.profileItemTitle);
            mContentSwitch = view.findViewById(R.id.profileItemSwitch);
            mDescription = view.findViewById(R.id.profileItemDescription);
            mButton = view.findViewById(R.id.profileItemButton);
            mImageView = view.findViewById(R.id.profileItemImage);
            mIcon = view.findViewById(R.id.profileItemIcon);
            mSeekBar = view.findViewById(R.id.profileItemSeekBar);
            mValue = view.findViewById(R.id.profileItemValue);
            mSlideMinus = view.findViewById(R.id.seekBarMinus);
            mSlidePlus = view.findViewById(R.id.seekBarPlus);
            mDropdownValue = view.findViewById(R.id.tvOptionValue);
            mResetValue = view.findViewById(R.id.ivResetOption);
            mWeekDaysHolder = view.findViewById(R.id.weekDays);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Row kinds that getItemViewType maps to layouts; TIME_INTERVAL has no case there and so uses
     * the default layout.
     */
    public enum ProfileItemViewType {
        TEXT_LEFT,
        TEXT_RIGHT,
        TOGGLE,
        HEADER,
        BUTTON,
        IMAGE,
        SEEKBAR,
        BALLOON,
        DROPDOWN,
        INPUT_TEXT,
        INPUT_NUMBER,
        WEEK_DAYS,
        TIME_INTERVAL
    }
}
