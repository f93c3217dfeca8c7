/*
 * Lists the selectable languages, one row per entry in the languageFlags resource array. Each
 * row's display name and language code come from the string arrays at the same index. The row
 * whose code equals the selected language gets a tinted background, and setSelectedLanguage
 * changes it and redraws.
 */
package com.weldalia.shellynb.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.shellynb.R;

import java.util.Arrays;
import java.util.List;

public class LanguagesAdapter extends BaseAdapter {
    private final Context mContext;

    /**
     * Kept for the adapter's life because getView reads a flag resource id from it for every row.
     */
    private final TypedArray flags;
    public final List<String> languagesEnabled;
    public final List<String> languageNames;
    private String selectedLanguage;

    public LanguagesAdapter(Context context, String selectedLang) {
        mContext = context;

        selectedLanguage = selectedLang;
        languagesEnabled = Arrays.asList(mContext.getResources().getStringArray(R.array.languagesEnabled));
        languageNames = Arrays.asList(mContext.getResources().getStringArray(R.array.languageNames));
        flags = mContext.getResources().obtainTypedArray(R.array.languageFlags);
    }

    @Override
    public int getCount() {
        // The flag array sets the row count, so languageNames and languagesEnabled need at least
        // as many entries.
        return flags.length();
    }

    @Override
    public Object getItem(int i) {
        // No item object or id is exposed; the public lists give the code and name at each
        // position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void setSelectedLanguage(String lang) {
        selectedLanguage = lang;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.item_choose_language, null);
        ImageView ivFlag = layout.findViewById(R.id.ivFlag);
        TextView tvLanguage = layout.findViewById(R.id.tvFlag);

        tvLanguage.setText(languageNames.get(i));
        if(languagesEnabled.get(i).equals(selectedLanguage)) {
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.primaryTextColourTransparent));
        } else {
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }
        // A missing flag entry yields 0 as the image resource.
        ivFlag.setImageResource(flags.getResourceId(i, 0));

        return layout;
    }
}
