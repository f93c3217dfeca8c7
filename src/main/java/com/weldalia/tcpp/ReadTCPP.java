package com.weldalia.tcpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalia.tcpp.helpers.JavaScriptInterface;
import com.weldalia.tcpp.helpers.LocaleHelper;
import com.weldalia.tcpp.helpers.Preferences;
import com.weldalia.tcpp.helpers.Utils;

/**
 * Read-only view of the last agreed terms ("tc") or privacy ("pp") text, from the "load" extra.
 * There is nothing to agree to: the cancel button closes it.
 */
public final class ReadTCPP extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context context) {
        // attachBaseContext runs before onCreate, so the language is in place before any resources
        // or layout are read.
        super.attachBaseContext(withLanguage(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown "load" extra closes the screen without showing anything.
        if (showDocument(this, getIntent().getStringExtra("load")) == null) {
            finish();
            return;
        }
        // showDocument styles both buttons; only cancel is used here.
        findViewById(R.id.main_ok_btn).setVisibility(View.GONE);
        findViewById(R.id.main_cancel_btn).setOnClickListener(v -> finish());
    }

    /**
     * The base context with TCAndPP's custom language, when one is set, as in MainActivityTCPP.
     */
    static Context withLanguage(Context base) {
        // Without a custom language, or with an empty one, the base context is returned as it is.
        String language = TCAndPP.isIsCustomLanguage() ? TCAndPP.language : "";
        return language.isEmpty() ? base : LocaleHelper.wrap(base, language);
    }

    /**
     * Shared with RegisterReadTCPP: shows the activity_main_activitty_tcpp layout with the title and
     * colours of the "tc" or "pp" document, and loads its stored link into the WebView, or its
     * stored content when there is no link. The page reaches JavaScriptInterface as "Android".
     * Returns the WebView, or null (with no layout set) for any other load value.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static WebView showDocument(AppCompatActivity activity, String load) {
        boolean tc = "tc".equals(load);
        if (!tc && !"pp".equals(load)) {
            return null;
        }
        if (TCAndPP.isIsCustomLanguage()) {
            // Must run before setContentView so the layout's strings come out in the stored
            // language.
            Utils.changeLanguage(activity);
        }
        activity.setContentView(R.layout.activity_main_activitty_tcpp);
        // The theme may provide no action bar.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }

        TextView title = activity.findViewById(R.id.main_title);
        title.setText(tc ? R.string.Terms_Conditions : R.string.Privacy_Policy);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
        // colour field must hold a colour such as "#RRGGBB".
        title.setBackgroundColor(Color.parseColor(TCAndPP.colorBorderAndClose));
        title.setTextColor(Color.parseColor(TCAndPP.colorBorderAndCloseText));
        Button ok = activity.findViewById(R.id.main_ok_btn);
        ok.setBackgroundColor(Color.parseColor(TCAndPP.colorAgree));
        ok.setTextColor(Color.parseColor(TCAndPP.colorAgreeText));
        Button cancel = activity.findViewById(R.id.main_cancel_btn);
        cancel.setBackgroundColor(Color.parseColor(TCAndPP.colorDecline));
        cancel.setTextColor(Color.parseColor(TCAndPP.colorDeclineText));

        final View loading = activity.findViewById(R.id.main_text_loading);
        // Stays visible until onPageFinished hides it.
        loading.setVisibility(View.VISIBLE);

        WebView view = activity.findViewById(R.id.main_webview);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString("AndroidDev");
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // With overview mode and a wide viewport, the page starts zoomed out to its full width.
        view.setInitialScale(1);
        // The page's scripts reach this object by the name "Android".
        view.addJavascriptInterface(new JavaScriptInterface(), "Android");
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // The page reports its first checkbox state, as in MainActivityTCPP.
                webView.evaluateJavascript("javascript:sendCheckBoxes()", null);
                loading.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Links open outside, so only the document itself is shown here.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // A matched link leaves the WebView; returning true stops it loading here.
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Other schemes, and null, are left to the WebView.
                return false;
            }
        });

        String link = tc ? Preferences.getLinkTC(activity) : Preferences.getLinkPP(activity);
        // The link is used only when it is set and longer than 6 characters; otherwise the stored
        // content is shown.
        if (!link.equals(Preferences.EMPTY) && link.length() > 6) {
            view.loadUrl(link);
        } else {
            String content = tc ? Preferences.getOfflineTC(activity) : Preferences.getOfflinePP(activity);
            // Missing content shows an empty page.
            view.loadDataWithBaseURL(null, content.equals(Preferences.EMPTY) ? "" : content, "text/html", "UTF-8", null);
        }
        return view;
    }
}
