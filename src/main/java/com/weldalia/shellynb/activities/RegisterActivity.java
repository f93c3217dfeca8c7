/*
 * Collects an email, a password with confirmation, a language and a time zone to create an
 * account, then returns the credentials to its caller. TCAndPP agreement gates attemptRegister,
 * which validates the input before calling ApiProxy.createAccount. Choosing a language stores it
 * under userLanguage, flags the change through Utils and recreates the screen, so
 * attachBaseContext applies the new locale. The time zone starts as the device zone and is
 * replaced if ApiProxy.detectTimezone reports one before submission.
 */
package com.weldalia.shellynb.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalia.shellynb.R;
import com.weldalia.shellynb.adapters.LanguagesAdapter;
import com.weldalia.shellynb.helpers.LocaleHelper;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;
import com.weldalia.tcpp.TCAndPP;

import java.util.Locale;
import java.util.TimeZone;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Created in onCreate and queried by attemptRegister; registration does not proceed until it
     * reports that the new user has agreed.
     */
    private TCAndPP tcAndPP;

    private EditText etUsername;
    private EditText etPassword;
    private EditText etPasswordConfirm;


    /**
     * Language code sent with the account; it starts from the saved userLanguage, or "en" when
     * none is saved.
     */
    String selectedLanguage;

    TextView tvLanguage;
    View rlLanguageSelector;
    View languages;
    LanguagesAdapter languagesAdapter;
    ListView listView;

    private ImageView mainLogo;
    /**
     * Device time zone ID until the detectTimezone callback overwrites it; whichever value is
     * present when the button is tapped is sent.
     */
    String timeZone;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Stored language, else the device language; an empty value leaves the context unwrapped.
        String userLanguage = Preferences.getString(newBase, "userLanguage", Locale.getDefault().getLanguage());
        if (!userLanguage.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, userLanguage));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // TCAndPP is started on every creation, including each recreate that follows a language
        // change.
        tcAndPP = new TCAndPP();
        tcAndPP.startTCAndPPOnStartRegister(this);
        selectedLanguage = Preferences.getString(this, "userLanguage", "en");
        setContentView( R.layout.activity_register );

        timeZone = TimeZone.getDefault().getID();
        Utils.logData("TimeZone: " + timeZone);
        // The callback's parameter shadows the field, so this.timeZone is needed to store the
        // detected zone.
        ApiProxy.detectTimezone((timeZone) -> {
            Utils.logData("Time Zone arrived: " + timeZone);
            this.timeZone = timeZone;
        });

        tvLanguage = findViewById(R.id.tvLanguage);
        tvLanguage.setText(Utils.getLanguageNameFor(this, selectedLanguage));

        languagesAdapter = new LanguagesAdapter(this, Preferences.getString(this,"userLanguage") );
        rlLanguageSelector = findViewById(R.id.rlLanguageSelector);
        listView = findViewById(R.id.lvLanguages);
        listView.setAdapter(languagesAdapter);
        // The clicked position indexes languagesEnabled (codes) and languageNames (labels) in
        // parallel. The choice is persisted and flagged with setLocaleChanged(true) before
        // recreate. The rebuilt activity reads it in attachBaseContext, and LoginActivity later
        // recreates itself as well.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            selectedLanguage = languagesAdapter.languagesEnabled.get(i);
            languagesAdapter.setSelectedLanguage(selectedLanguage);
            tvLanguage.setText(languagesAdapter.languageNames.get(i));
            Utils.animateElementWithCallback(this, rlLanguageSelector, R.anim.fade_out, () -> {
                rlLanguageSelector.setVisibility(View.GONE);
            }, false);
            Preferences.put(this, "userLanguage", selectedLanguage);
            Utils.changeLanguage(this, selectedLanguage);
            Utils.setLocaleChanged(true);
            recreate();
        });

        languages = findViewById(R.id.rlLanguages);
        // Same persist, flag and recreate sequence as the list, but the language comes from the
        // Utils.selectLanguage callback.
        languages.setOnClickListener(view -> {
            Utils.selectLanguage(this, (language) -> {
                selectedLanguage = language;
                Preferences.put(this, "userLanguage", selectedLanguage);
                Utils.changeLanguage(this, selectedLanguage);
                Utils.setLocaleChanged(true);
                recreate();
            });
        });

        findViewById(R.id.headerBackButton).setVisibility(View.VISIBLE);
        findViewById(R.id.headerBackButton).setOnClickListener(v -> {
            onBackPressed();
        });

        mainLogo = findViewById(R.id.ivLogo);
        if (getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_0) {
            mainLogo.setVisibility(View.GONE);
        }

        etUsername = findViewById(R.id.etEmail);
        etUsername.setOnFocusChangeListener((view, hasFocus) -> {
            checkFocusAndHideLogo();
        });
        etPassword = findViewById(R.id.etPassword);
        etPassword.setOnFocusChangeListener((view, hasFocus) -> {
            checkFocusAndHideLogo();
        });
        etPasswordConfirm = findViewById(R.id.etPasswordConfirm);
        etPasswordConfirm.setOnFocusChangeListener((view, hasFocus) -> {
            checkFocusAndHideLogo();
        });

        Button createAccount = findViewById(R.id.btnCreateAccount);
        // Clearing focus from all three fields runs their focus listeners, which bring the logo
        // back. The soft keyboard is closed before any validation dialog can appear.
        createAccount.setOnClickListener(v -> {
            etUsername.clearFocus();
            etPassword.clearFocus();
            etPasswordConfirm.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
            // Argument order must match the indexes read in attemptRegister: email, password,
            // confirmation, language, time zone.
            attemptRegister(etUsername.getText().toString().trim(),
                    etPassword.getText().toString().trim(),
                    etPasswordConfirm.getText().toString().trim(),
                    selectedLanguage,
                    timeZone);
        });
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the result as RESULT_CANCELED, so LoginActivity does
        // not attempt an automatic login.
        super.onBackPressed();
    }

    /**
     * Unlike the login screen, the logo is shown again whenever no field has focus, whatever the
     * rotation.
     */
    private void checkFocusAndHideLogo() {
        if ((etUsername.hasFocus() || etPassword.hasFocus() || etPasswordConfirm.hasFocus())) {
            if(mainLogo.getVisibility() == View.VISIBLE) {
                Utils.animateElementWithCallback(this, mainLogo, R.anim.scale_up, () -> {
                    mainLogo.setVisibility(View.GONE);
                }, false);
            }
        } else {
            if(mainLogo.getVisibility() != View.VISIBLE) {
                mainLogo.setVisibility(View.VISIBLE);
                Utils.animateElement(this, mainLogo, R.anim.scale_down);
            }
        }
    }

    private void attemptRegister(String... inputs) {
        // Without agreement the terms flow is launched again, and nothing is validated or sent.
        if(!tcAndPP.isNewUserAgreed()) {
            tcAndPP.startTCAndPPOnStartRegister(this);
            return;
        }
        String email = inputs[0];
        String password = inputs[1];
        String passwordConfirm = inputs[2];
        String language = inputs[3];
        String timeZone = inputs[4];
        // Validation stops at the first failure: email format, then password strength via
        // Utils.isPasswordGoodEnough, then the match with the confirmation. Each dialog focuses
        // and selects the field at fault.
        if(email.length() == 0 || !Utils.checkValidEmail(email)) {
            Utils.showAlertDialog(this, getString(R.string.label_Error), getString(R.string.error_Enter_valid_email), () -> {
                etUsername.requestFocus();
                etUsername.selectAll();
            }, null);
            return;
        }
        if(!Utils.isPasswordGoodEnough(password)) {
            Utils.showAlertDialog(this, getString(R.string.label_Error), getString(R.string.error_Password_requirements), () -> {
                etPassword.requestFocus();
                etPassword.selectAll();
            }, null);
            return;
        }
        if(!password.equals(passwordConfirm)) {
            Utils.showAlertDialog(this, getString(R.string.label_Error), getString(R.string.error_Passwords_differ), () -> {
                etPassword.requestFocus();
                etPassword.selectAll();
            }, null);
            return;
        }

        Utils.showLoading(this);
        // On success TCAndPP is told the registration is confirmed, and the email and password go
        // back as extras, which LoginActivity.onActivityResult uses to log the new user in. On
        // failure only the loading indicator is hidden.
        ApiProxy.createAccount(email, password, language, timeZone, () -> {
            tcAndPP.onConfirmRegistration(this, email, language);
            Utils.hideLoading(this);
            Intent intent = new Intent();
            intent.putExtra("password", password);
            intent.putExtra("email", email);
            setResult(RESULT_OK, intent);
            finish();
        }, ()-> {
            Utils.hideLoading(this);
        });
    }
}
