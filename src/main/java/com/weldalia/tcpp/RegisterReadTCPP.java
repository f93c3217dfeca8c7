package com.weldalia.tcpp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalia.tcpp.helpers.JavaScriptInterface;
import com.weldalia.tcpp.helpers.Preferences;
import com.weldalia.tcpp.helpers.Utils;

/**
 * The privacy ("pp") or terms ("tc") page to agree to during registration, from the "load" extra.
 * It is started with startActivity, so agreeing is recorded in TCAndPP's register fields, which
 * isNewUserAgreed and onConfirmRegistration read. Declining leaves them unset.
 */
public final class RegisterReadTCPP extends AppCompatActivity {

    /**
     * Kept for agreeIfChecked, which runs later from the script callback.
     */
    private String load;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(ReadTCPP.withLanguage(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load = getIntent().getStringExtra("load");
        // No scroll or checkbox state may carry over from an earlier page.
        JavaScriptInterface.clear();
        // Cleared before the page loads, so only this page's reports count.
        final WebView view = ReadTCPP.showDocument(this, load);
        if (view == null) {
            finish();
            return;
        }

        findViewById(R.id.main_ok_btn).setOnClickListener(v -> {
            // Until the page reports it was scrolled, a tap only shows a toast and records
            // nothing.
            if (!JavaScriptInterface.isScrolled()) {
                Utils.showMyErrToast(this, getString(R.string.scroll_err));
                return;
            }
            // As in MainActivityTCPP the page is asked to send its checkboxes first; the check runs
            // once that script has finished, on what the page reported through the interface.
            view.evaluateJavascript("javascript:sendCheckBoxes()", value -> agreeIfChecked());
        });
        findViewById(R.id.main_cancel_btn).setOnClickListener(v -> finish());
    }

    private void agreeIfChecked() {
        // A second tap may arrive after the first one agreed.
        if (isFinishing()) {
            return;
        }
        if (!JavaScriptInterface.isRequiredChecked()) {
            Utils.showMyErrToast(this, getString(R.string.required_checkboxes_err));
            return;
        }
        // Anything but "pp" is the terms here, since showDocument refused every other value.
        boolean pp = "pp".equals(load);
        if (pp) {
            TCAndPP.isOnRegisterAgreedPP = true;
            // The version recorded is the stored offline one at the moment of agreeing.
            TCAndPP.isOnRegisterAgreedPPVersion = Preferences.getOfflineVersionPP(this);
            TCAndPP.checkboxesPP = JavaScriptInterface.getChecked();
        } else {
            TCAndPP.isOnRegisterAgreedTC = true;
            TCAndPP.isOnRegisterAgreedTCVersion = Preferences.getOfflineVersionTC(this);
            TCAndPP.checkboxesTC = JavaScriptInterface.getChecked();
        }
        // After the checkboxes were copied, so the next page starts from nothing.
        JavaScriptInterface.clear();
        // TCAndPP opens only the first page still to agree to, so the terms follow from here.
        if (pp && !TCAndPP.isOnRegisterAgreedTC) {
            startActivity(new Intent(this, RegisterReadTCPP.class).putExtra("load", "tc"));
        }
        // Finished also when the terms page follows, so back does not return here.
        finish();
    }
}
