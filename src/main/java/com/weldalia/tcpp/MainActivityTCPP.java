/*
 * Shows either the terms and conditions or the privacy policy page in a WebView, chosen by the
 * "load" intent extra, and returns an accept or decline result to the caller. The page's
 * JavaScript reports scroll and checkbox state through JavaScriptInterface, whose static state the
 * OK button reads before saving the accepted version for the user and posting it to the server.
 * After the privacy policy is accepted, a second instance is started for the terms when the user's
 * stored terms version is older than the offline one, and that result is passed back as this
 * activity's own. A lost connection covers the screen with a dialog until it returns.
 */
package com.weldalia.tcpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.weldalia.tcpp.helpers.JavaScriptInterface;
import com.weldalia.tcpp.helpers.LocaleHelper;
import com.weldalia.tcpp.helpers.MyLogger;
import com.weldalia.tcpp.helpers.Preferences;
import com.weldalia.tcpp.helpers.Utils;
import com.weldalia.tcpp.helpers.VolleySingleton;
import com.weldalia.tcpp.interfaces.IHasInternetConnection;
import com.weldalia.tcpp.receivers.InternetConnectionStateChangeReceiver;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class MainActivityTCPP extends AppCompatActivity implements IHasInternetConnection {

    //url for sending user ok
    private static final String reportLink = "userAgreed";

    /**
     * Request code for the chained terms activity; onActivityResult reacts only to this code.
     */
    private static final int TC_REQUEST_CODE = 777;
    /**
     * 0 until a page is loaded, 1 while the terms are shown, 2 for the privacy policy; the OK
     * handler branches on this value.
     */
    private int tcOrPpShowing;
    private WebView webView;
    private Button cancel;
    private Button ok;
    private TextView title;
    private AlertDialog alertDialog;
    private InternetConnectionStateChangeReceiver internetConnectionStateChangeReceiver;

    @Override
    protected void attachBaseContext(Context context){
        // Runs before onCreate, so the configured language is applied to the base context before
        // any resources are read; with no custom language the context is used unchanged.
        String language = TCAndPP.isIsCustomLanguage() ? TCAndPP.language : "";
        if (!language.isEmpty()){
            super.attachBaseContext(LocaleHelper.wrap(context, language));
        }else{
            super.attachBaseContext(context);

        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activitty_tcpp);//inits the layout for this activity
        //init the action bar
        if (getSupportActionBar() != null) {
            // The bar is coloured and then hidden; the configured colour strings must be in a form
            // Color.parseColor accepts or this line throws.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(TCAndPP.colorBorderAndClose)));
            //hide the action bar
            try {
                getSupportActionBar().hide();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        //init the custom language in case it was requested
        if (TCAndPP.isIsCustomLanguage()){
            Utils.changeLanguage(this);
        }

        //the title for the Activity
        title = findViewById(R.id.main_title);
        title.setBackgroundDrawable(new ColorDrawable(Color.parseColor(TCAndPP.colorBorderAndClose)));
        title.setTextColor(Color.parseColor(TCAndPP.colorBorderAndCloseText));

        //the webView container
        webView = findViewById(R.id.main_webview);

        // The loading text stays visible until onPageFinished hides it.
        findViewById(R.id.main_text_loading).setVisibility(View.VISIBLE);

        //register receiver to update information regarding internet connection
        InternetConnectionStateChangeReceiver.subscribe(this);
        internetConnectionStateChangeReceiver = new InternetConnectionStateChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(internetConnectionStateChangeReceiver, filter);

        String show = getIntent().getStringExtra("load");

        // finish only schedules the close, so the rest of onCreate still runs and the buttons are
        // still set up.
        if (show == null){
            setResult(RESULT_CANCELED);
            finish();
        }
        // A page is loaded only when its stored link is not the "ERR null" marker and is longer
        // than six characters. For any other non-null value, including "tc" or "pp" with an
        // unusable link, the last branch returns RESULT_OK, so a missing page is reported as
        // accepted.
        if (show != null && show.equals("tc") && !Preferences.getLinkTC(getApplicationContext()).equals("ERR null") && Preferences.getLinkTC(getApplicationContext()).length() > 6 ){
            loadWebView(Preferences.getLinkTC(getApplicationContext()));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.Terms_Conditions);
            }
            title.setText(R.string.Terms_Conditions);
            tcOrPpShowing = 1;
            MyLogger.logInfo("TC loaded " + Preferences.getLinkTC(getApplicationContext()));
        } else if (show != null && show.equals("pp") &&
                !Preferences.getLinkPP(getApplicationContext()).equals("ERR null") && Preferences.getLinkPP(getApplicationContext()).length() > 6){
            loadWebView(Preferences.getLinkPP(getApplicationContext()));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.Privacy_Policy);
            }
            title.setText(R.string.Privacy_Policy);
            tcOrPpShowing = 2;
            MyLogger.logInfo("PP loaded");
        }
        else if (show != null){
            setResult(RESULT_OK);
            finish();
        }

        //the ok button
        ok = findViewById(R.id.main_ok_btn);
        ok.setBackgroundColor(Color.parseColor(TCAndPP.colorAgree));
        ok.setTextColor(Color.parseColor(TCAndPP.colorAgreeText));
        ok.setOnClickListener(v -> {
            // Acceptance first needs JavaScriptInterface to report the page as scrolled.
            if (!JavaScriptInterface.isScrolled()){
                Utils.showMyErrToast(v.getContext(), getString(R.string.scroll_err));
                return;
            }
            // call the checkbox method in the source file for web
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Calls the page's sendCheckBoxes again before the required-checkbox check;
                // evaluateJavascript exists from KitKat on, older versions get a javascript: URL.
                webView.evaluateJavascript("javascript:sendCheckBoxes()", null);
            } else {
                webView.loadUrl("javascript:sendCheckBoxes()");
            }

            try {
                // A fixed 400 ms pause on this thread between the script call and reading
                // isRequiredChecked.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!JavaScriptInterface.isRequiredChecked()){
                Utils.showMyErrToast(v.getContext(), getString(R.string.required_checkboxes_err));
                return;
            }

            // Privacy path: the user's stored privacy version becomes the offline version, and the
            // agreement is posted only when a username is set.
            if (tcOrPpShowing == 2){
                //PP
                Preferences.updateUserVersionPP(v.getContext(), TCAndPP.getUsername(), Preferences.getOfflineVersionPP(v.getContext()));
                //submit the agree to the server
                if (TCAndPP.getUsername() != null && !TCAndPP.getUsername().isEmpty())
                    sendInfoToServer(1);
                // Example: with a stored terms version of 1 and an offline terms version of 2, 1 <
                // 2 so a terms activity is started; with both at 2 this activity finishes with
                // RESULT_OK.
                if (Preferences.getUserVersionTC(MainActivityTCPP.this, TCAndPP.getUsername()) < Preferences.getOfflineVersionTC(MainActivityTCPP.this)){
                    //now show the TC
                    Intent intent = new Intent(MainActivityTCPP.this, MainActivityTCPP.class);
                    intent.putExtra("load", "tc");
                    MyLogger.logInfo("Loading TC online mode");
                    // This activity stays open; onActivityResult finishes it with the terms
                    // result.
                    startActivityForResult(intent, TC_REQUEST_CODE);
                }else{
                    //allow login
                    setResult(RESULT_OK);
                    finish();
                }
            }else if (tcOrPpShowing == 1){
                //TC
                Preferences.updateUserVersionTC(v.getContext(), TCAndPP.getUsername(), Preferences.getOfflineVersionTC(v.getContext()));
                //submit that the user has agreed
                if (TCAndPP.getUsername() != null && !TCAndPP.getUsername().isEmpty())
                    sendInfoToServer(2);
                //allow login
                setResult(RESULT_OK);
                finish();
            } else{
                // Reached when no page was loaded, so nothing is saved or sent.
                MyLogger.logErr("Main activity: can't update shared prefs version!");
            }
            // Runs only when both checks passed, after whichever branch ran, so the bridge state
            // is reset for the next page; an early return keeps it.
            JavaScriptInterface.clear();
        });

        //the cancel button
        cancel = findViewById(R.id.main_cancel_btn);
        cancel.setBackgroundColor(Color.parseColor(TCAndPP.colorDecline));
        cancel.setTextColor(Color.parseColor(TCAndPP.colorDeclineText));

        cancel.setOnClickListener(v -> {
            // the default setResult is RESULT_CANCEL
            setResult(RESULT_CANCELED);
            finish();
        });

        //the alert dialog in case the user's internet connection ends suddenly
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.text_no_internet_alert));
        alertDialog.setCancelable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the chained terms result through, so the caller sees one result covering both the
        // privacy policy and the terms.
        if (requestCode == TC_REQUEST_CODE){
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }else{
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.hideKeyboard(this);
    }

    /**
     * inits the webview for the activity, activates certain functions and loads the page
     * @param link - the link for the page
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView(String link) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.clearFormData();
        webView.clearSslPreferences();
        webView.computeScroll();
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportZoom(true);
        webSettings.setSupportMultipleWindows(false);
        // Pages see the fixed user agent "AndroidDev" in place of the WebView default.
        webSettings.setUserAgentString("AndroidDev");
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Overridden further down by the hardware layer; only the last setLayerType call stays in
        // effect.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setLongClickable(false);
        //clear cache
        webView.clearCache(true);

        //clear back history
        webView.clearHistory();

        //clear the x-scroll
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);


        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The page reaches the bridge as window.Android; its calls set the static state the OK
        // button reads.
        webView.addJavascriptInterface(new JavaScriptInterface(), "Android");


        webView.loadUrl(link);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Once loaded, the page is asked for its checkbox state so the bridge holds a
                // value before any click.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:sendCheckBoxes()", null);
                } else {
                    webView.loadUrl("javascript:sendCheckBoxes()");
                }
                // Hides the loading text shown in onCreate.
                findViewById(R.id.main_text_loading).setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links open in an outside app through ACTION_VIEW, and returning
                // true keeps the WebView from following them; other schemes load in place. The
                // first page, loaded by loadUrl, does not pass through here.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //un-register the receiver for internet connection
        InternetConnectionStateChangeReceiver.unsubscribe(this);
        // Pairs with registerReceiver in onCreate, which runs on every creation.
        unregisterReceiver(internetConnectionStateChangeReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back acts like the decline button and returns RESULT_CANCELED.
        cancel.performClick();
    }

    /**
     * Called every time the connection state changes while the app is running to check if the connection was stopped
     * and inform the user about it
     * @param connected state of the connection
     */
    @Override
    public void hasConnection(boolean connected) {
        // The dialog is shown only if hidden and dismissed only if showing, so repeated events
        // with the same state change nothing.
        if (!connected){
            //no internet connection at this point
            MyLogger.logInfo("MainActivity: Connection lost, alert started ");
            //show the alert dialog
            if (!alertDialog.isShowing())
                alertDialog.show();

        }else{
            MyLogger.logInfo("MainActivity: Connected");
            //if there is an alet displayed
            if (alertDialog.isShowing())
                //remove it from the screen
                alertDialog.dismiss();
        }
    }

    /**
     * send POST request to the server with the unique ID of the user and the user name
     * @param ppOrTc if 1 - PP; if 2 - TC
     */

    private void sendInfoToServer(final int ppOrTc){
        // The base URL comes from resources and "userAgreed" is added on the end. The reply is
        // only logged, so a failed report does not undo the version saved locally. The checkbox
        // state is read now, since the click clears it before the request is sent.
        final String checked = JavaScriptInterface.getChecked();
        StringRequest myReq = new StringRequest(Request.Method.POST, getResources().getString(R.string.base_url)+ reportLink,
                response -> MyLogger.logInfo("Send data response:" + response),
                error -> MyLogger.logErr("Error volley response: " + error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // String concatenation turns a null username into the text "null" rather than a
                // null value.
                params.put("user_name", "" + TCAndPP.getPlainUsername());
                // 1 sends the privacy policy id; any other value sends the terms id.
                params.put("id", ppOrTc == 1 ? Preferences.getIdPP(MainActivityTCPP.this) : Preferences.getIdTC(MainActivityTCPP.this));
                params.put("data", checked);
                MyLogger.logInfo(params.toString());
                return params;
            }
        };

        // Queued on the shared singleton; the click handler does not wait for the reply.
        VolleySingleton.getInstance(this).addToRequestQueue(myReq);
    }
}
