/*
 * Holds the state of one row in a settings list: its text, icon, colours, a checked and enabled
 * pair, a numeric value with its range, step, offset and label format, a string value, and the
 * listeners the row hands out. Every setter except setValueForOff returns the same instance, so a
 * row is built by chaining calls on a freshly constructed item. The item type selects the row's
 * layout kind, and setting it to HEADER also flags the item as last. The getters return the stored
 * values unchanged, and the only rule the class applies itself is that header flag.
 */
package com.weldalia.shellynb.items;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.adapters.SettingsItemsAdapter;
import com.weldalia.shellynb.adapters.WeekDayAdapter;

public class SettingsItem {
    private String itemTitle;
    /**
     * Empty rather than null, so a row that never gets a description still yields a usable string.
     */
    private String itemDescription = "";
    /**
     * Empty by default, like the description and the string value.
     */
    private String settingName = "";
    private int itemIcon;
    private int id;
    /**
     * Set automatically when the type becomes HEADER; otherwise false until setLastItem is called.
     */
    private boolean lastItem;
    private boolean checked;
    private boolean enabled;
    /**
     * Starts false in the constructor, so by default a click on the row toggles it.
     */
    private boolean doNotToggleOnClick;
    private boolean resettable;

    private String stringValue = "";
    /**
     * Has no default in the constructor and stays null until setItemType is called.
     */
    private SettingsItemsAdapter.ProfileItemViewType itemType;
    private int imageResource;
    /**
     * With the constructor defaults the value runs from 0 to 10 in steps of 0.5, which is 20 steps
     * and 21 possible values.
     */
    private float maxValue;
    private float minValue;
    private float stepValue;
    private float value;
    private float valueOffset;
    /**
     * Starts at Constants.ABSOLUTE_ZERO, the same as value, so a fresh item's value equals its off
     * value until one of them is changed.
     */
    private float valueForOff;
    private View.OnClickListener mOnClick;
    private View.OnClickListener mOnResetClick;
    /**
     * Stored separately from the row click listener and the reset click listener; each item
     * carries its own set of listeners.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private int buttonResource;
    private int titleTextColour;
    private int descriptionTextColour;

    /**
     * Null until setWeekDayAdapter is called.
     */
    private WeekDayAdapter weekDayAdapter;



    /**
     * A String.format pattern for the numeric value with one decimal place, so 2.5 shows as "2.5"
     * and 3 as "3.0".
     */
    private String valueLabelFormat = "%.01f";
    private SettingsItemsAdapter.OnPlusMinusClickedListener onPlusMinusClickedListener;

    // Constructor
    public SettingsItem() {
        // Set default values
        this.buttonResource = R.drawable.button_primary;
        // These hold colour resource ids, not colour values, and both title and description start
        // on the same primary text colour.
        this.descriptionTextColour = R.color.primaryTextColour;
        this.titleTextColour = R.color.primaryTextColour;
        this.minValue = 0;
        this.maxValue = 10;
        this.stepValue = 0.5f;
        this.valueOffset = 0;
        // Value and off value share the same starting constant.
        this.valueForOff = Constants.ABSOLUTE_ZERO;
        this.value = Constants.ABSOLUTE_ZERO;
        this.checked = false;
        // Rows start enabled and unchecked; callers must disable them explicitly.
        this.enabled = true;
        this.doNotToggleOnClick = false;
        this.resettable = false;

    }

    public SettingsItemsAdapter.ProfileItemViewType getItemType() {
        return itemType;
    }

    public SettingsItem setItemType(SettingsItemsAdapter.ProfileItemViewType itemType) {
        this.itemType = itemType;
        // A header always ends its group, so it is marked as last. Switching the type away from
        // HEADER later does not clear the flag; only setLastItem(false) does.
        if(itemType == SettingsItemsAdapter.ProfileItemViewType.HEADER) setLastItem(true);
        return this;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public SettingsItem setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
        return this;
    }

    public int getItemIcon() {
        return itemIcon;
    }

    public SettingsItem setItemIcon(int itemIcon) {
        this.itemIcon = itemIcon;
        return this;
    }

    public int getId() {
        return id;
    }

    public SettingsItem setId(int id) {
        this.id = id;
        return this;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public SettingsItem setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
        return this;
    }

    public boolean isLastItem() {
        return lastItem;
    }

    public SettingsItem setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
        return this;
    };

    public View.OnClickListener getOnClickListener() {
        return mOnClick;
    }

    public SettingsItem setOnClickListener(View.OnClickListener onClickListener) {
        this.mOnClick = onClickListener;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    public SettingsItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SettingsItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public int getImageResource() {
        return imageResource;
    }

    public SettingsItem setImageResource(int imageResource) {
        this.imageResource = imageResource;
        return this;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public SettingsItem setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public float getMinValue() {
        return minValue;
    }

    public SettingsItem setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public float getStepValue() {
        return stepValue;
    }

    public SettingsItem setStepValue(float stepValue) {
        this.stepValue = stepValue;
        return this;
    }

    public float getValue() {
        return value;
    }

    public SettingsItem setValue(float value) {
        this.value = value;
        return this;
    }

    public float getValueOffset() {
        return valueOffset;
    }

    public SettingsItem setValueOffset(float valueOffset) {
        this.valueOffset = valueOffset;
        return this;
    }

    public int getButtonResource() {
        return buttonResource;
    }

    public SettingsItem setButtonResource(int buttonResource) {
        this.buttonResource = buttonResource;
        return this;
    }

    public String getSettingName() {
        return settingName;
    }

    public SettingsItem setSettingName(String settingName) {
        this.settingName = settingName;
        return this;
    }

    public SettingsItemsAdapter.OnPlusMinusClickedListener getOnPlusMinusClickedListener() {
        return onPlusMinusClickedListener;
    }

    public SettingsItem setOnPlusMinusClickedListener(SettingsItemsAdapter.OnPlusMinusClickedListener onPlusMinusClickedListener) {
        this.onPlusMinusClickedListener = onPlusMinusClickedListener;
        return this;
    }

    public String getStringValue() {
        return stringValue;
    }

    public SettingsItem setStringValue(String stringValue) {
        this.stringValue = stringValue;
        return this;
    }

    public boolean isDoNotToggleOnClick() {
        return doNotToggleOnClick;
    }

    public SettingsItem setDoNotToggleOnClick(boolean doNotToggleOnClick) {
        this.doNotToggleOnClick = doNotToggleOnClick;
        return this;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    public SettingsItem setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
        return this;
    }

    public int getDescriptionTextColour() {
        return descriptionTextColour;
    }

    public SettingsItem setDescriptionTextColour(int descriptionTextColour) {
        this.descriptionTextColour = descriptionTextColour;
        return this;
    }

    public int getTitleTextColour() {
        return titleTextColour;
    }

    public SettingsItem setTitleTextColour(int titleTextColour) {
        this.titleTextColour = titleTextColour;
        return this;
    }

    public float getValueForOff() {
        return valueForOff;
    }

    /**
     * Returns void unlike the other setters, so it must be called as a separate statement rather
     * than inside a setter chain.
     */
    public void setValueForOff(float valueForOff) {
        this.valueForOff = valueForOff;
    }

    public boolean isResettable() {
        return resettable;
    }

    /**
     * Starts false; the reset click listener below is stored independently of this flag.
     */
    public SettingsItem setResettable(boolean resettable) {
        this.resettable = resettable;
        return this;
    }

    public View.OnClickListener getOnResetClickListener() {
        return mOnResetClick;
    }

    public SettingsItem setOnResetClickListener(View.OnClickListener onResetClickListener) {
        this.mOnResetClick = onResetClickListener;
        return this;
    }

    public String getValueLabelFormat() {
        return valueLabelFormat;
    }

    /**
     * The pattern must accept a single float argument, as the default "%.01f" does.
     */
    public SettingsItem setValueLabelFormat(String valueLabelFormat) {
        this.valueLabelFormat = valueLabelFormat;
        return this;
    }

    public WeekDayAdapter getWeekDayAdapter() {
        return weekDayAdapter;
    }

    public SettingsItem setWeekDayAdapter(WeekDayAdapter weekDayAdapter) {
        this.weekDayAdapter = weekDayAdapter;
        return this;
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return this.mOnItemClickListener;
    }

    /**
     * Stored like the other listeners; the item holds it and never calls it.
     */
    public SettingsItem setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.mOnItemClickListener = itemClickListener;
        return this;
    }

}
