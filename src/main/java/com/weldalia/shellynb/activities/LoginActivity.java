/*
 * Handles sign-in and a forgotten-password mode, and hands off to registration; it reports a
 * successful login to its caller with RESULT_OK. The email and password fields feed attemptLogin,
 * which validates the input and calls ApiProxy.logIn. setForgottenPasswordLayout switches the same
 * screen into a reset mode by relabelling and rewiring the login and register buttons, and
 * removeForgottenPasswordLayout restores them. RegisterActivity runs for a result, and the
 * credentials it returns go straight into attemptLogin. Whether the password field is visible
 * tells onBackPressed which mode is active.
 */
package com.weldalia.shellynb.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.helpers.LocaleHelper;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity {

    /**
     * View references bound in onCreate; buttonLogIn and buttonRegister get their labels and click
     * listeners swapped whenever the forgotten-password mode is entered or left.
     */
    TextView buttonLogIn;
    TextView buttonRegister;
    TextView buttonForgottenPassword;
    TextView enterEmail;
    CheckBox cbAutoLogin;
    EditText etUsername;
    EditText etPassword;
    ImageView mainLogo;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Uses the stored user language and falls back to the device language; an empty value
        // skips wrapping, so the base context keeps its own locale.
        String userLanguage = Preferences.getString(newBase, "userLanguage", Locale.getDefault().getLanguage());
        if (!userLanguage.isEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, userLanguage));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_login );
        // Clears the tokenRequesting preference each time this screen is created.
        Preferences.setValue(getApplicationContext(), "tokenRequesting", null);
        findViewById(R.id.headerBackButton).setVisibility(View.GONE);
        findViewById(R.id.headerMenuButton).setVisibility(View.GONE);
        mainLogo = findViewById(R.id.ivLogo);
        // The logo is shown only in the natural orientation (ROTATION_0); in any rotated
        // orientation it starts hidden.
        if (getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_0) {
            mainLogo.setVisibility(View.GONE);
        }
        enterEmail = findViewById(R.id.enterEmail);
        etUsername = findViewById(R.id.etEmail);
        etUsername.setOnFocusChangeListener((v, hasFocus) -> {
            checkFocusAndHideLogo();
        });
        // Prefills the last saved username, or leaves the field empty when none is stored.
        etUsername.setText(Preferences.getString(this,"username", ""));
        etPassword = findViewById(R.id.etPassword);
        etPassword.setOnFocusChangeListener((view, hasFocus) -> {
            checkFocusAndHideLogo();
        });
        // Enter on the password field acts like tapping the login button. Only ACTION_UP triggers
        // it, so one key press logs in once rather than on both key-down and key-up. buttonLogIn
        // is assigned below, but the lambda reads the field only when a key arrives, which is
        // after onCreate.
        etPassword.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                buttonLogIn.performClick();
                return true;
            }
            return false;
        });
        buttonLogIn = findViewById(R.id.btnLogin);
        buttonRegister = findViewById(R.id.btnRegister);
        buttonForgottenPassword = findViewById(R.id.btnForgottenPassword);
        buttonForgottenPassword.setOnClickListener(v -> {
            setForgottenPasswordLayout();
        });

        cbAutoLogin = findViewById(R.id.cbRemember);
        buttonRegister.setOnClickListener(view -> {
            // REQUEST_REGISTER marks the registration result handled in onActivityResult.
            startActivityForResult( new Intent(this, RegisterActivity.class), Constants.REQUEST_REGISTER );
        });

        buttonLogIn.setOnClickListener(view -> {
            attemptLogin();
        });
    }

    /**
     * While either field has focus, the logo plays scale_up and becomes GONE only in the animation
     * callback. When neither field has focus, the logo comes back with scale_down, but only in
     * ROTATION_0, matching the rule in onCreate.
     */
    private void checkFocusAndHideLogo() {
        if ((etUsername.hasFocus() || etPassword.hasFocus())) {


            if(mainLogo.getVisibility() == View.VISIBLE) {
                Utils.animateElementWithCallback(this, mainLogo, R.anim.scale_up, () -> {
                    mainLogo.setVisibility(View.GONE);
                }, false);
            }
        } else {
            if(mainLogo.getVisibility() != View.VISIBLE && getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                mainLogo.setVisibility(View.VISIBLE);
                Utils.animateElement(this, mainLogo, R.anim.scale_down);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The password field is hidden only in the forgotten-password mode, so Back leaves that
        // mode instead of closing the screen; otherwise the screen closes with RESULT_CANCELED.
        if (etPassword.getVisibility() != View.VISIBLE) {
            removeForgottenPasswordLayout();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utils.logData("requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

        // RegisterActivity sets Utils.setLocaleChanged(true) when the user picks another language
        // there, so this screen is recreated to take on the new locale.
        if(requestCode == Constants.REQUEST_REGISTER) { //Register result
            if(Utils.isLocaleChanged()) {
                recreate();
            }

            // Auto-login needs both extras; RegisterActivity puts email and password into its
            // result only after the account has been created.
            if(resultCode== RESULT_OK && data != null && data.hasExtra("password") && data.hasExtra("email")) {
                String email = data.getStringExtra("email");
                String password = data.getStringExtra("password");
                Utils.logData("Attempting to log " + email + " in...");
                attemptLogin(email, password);
            }
        }
    }

    private void setForgottenPasswordLayout() {
        etUsername.setText("");
        Utils.animateElementWithCallback(this, etPassword, R.anim.scale_up, () -> {
            etPassword.setVisibility(View.GONE);
        }, false);
        Utils.animateElementWithCallback(this, buttonForgottenPassword, R.anim.scale_up, () -> {
            buttonForgottenPassword.setVisibility(View.GONE);

            enterEmail.setVisibility(View.VISIBLE);
            Utils.animateElement(this, enterEmail, R.anim.scale_down);

            buttonRegister.setText(R.string.button_I_know_my_password);
            buttonRegister.setOnClickListener(v -> removeForgottenPasswordLayout());

            buttonLogIn.setText(R.string.button_Reset_password);
            buttonLogIn.setOnClickListener(v -> resetPassword());
        }, false);
    }

    /**
     * Reverses setForgottenPasswordLayout after the hint's exit animation. It reattaches the
     * original login and register listeners and reloads the saved username, because entering reset
     * mode cleared the field.
     */
    private void removeForgottenPasswordLayout() {
        Utils.animateElementWithCallback(this, enterEmail, R.anim.scale_up, () -> {
            enterEmail.setVisibility(View.GONE);

            etPassword.setVisibility(View.VISIBLE);
            Utils.animateElement(this, etPassword, R.anim.scale_down);
            buttonForgottenPassword.setVisibility(View.VISIBLE);
            Utils.animateElement(this, buttonForgottenPassword, R.anim.scale_down);

            buttonLogIn.setText(R.string.button_Log_in);
            buttonLogIn.setOnClickListener(v -> {
                attemptLogin();
            });

            buttonRegister.setText(R.string.button_Create_account);
            buttonRegister.setOnClickListener(v -> {
                startActivityForResult( new Intent(this, RegisterActivity.class), Constants.REQUEST_REGISTER );
            });

            etUsername.setText(Preferences.getString(this,"username", ""));
        }, false);
    }

    private void resetPassword() {
        final String email = etUsername.getText().toString().trim();
        // An empty email is rejected before the format check; the dialog callback puts focus back
        // on the email field with its text selected.
        if(email.length() == 0 || !Utils.checkValidEmail(email)) {
            Utils.showAlertDialog(this, getString(R.string.label_Error), getString(R.string.error_Enter_valid_email), () -> {
                etUsername.requestFocus();
                etUsername.selectAll();
            }, null);
            return;
        }
        Utils.showLoading(this);
        // On success the confirmation dialog leaves reset mode and focuses the password field; the
        // failure callback only hides the loading indicator.
        ApiProxy.resetPassword(email, () -> {
            Utils.hideLoading(this);
            Utils.showAlertDialog(this, "", getString(R.string.label_Reset_password_success), () -> {
                removeForgottenPasswordLayout();
                etPassword.requestFocus();
            }, null);
        }, ()-> {
            Utils.hideLoading(this);
        });
    }

    private void attemptLogin() {
        // Both fields are trimmed before validation, so a password made only of spaces counts as
        // empty.
        attemptLogin(etUsername.getText().toString().trim(), etPassword.getText().toString().trim());
    }

    private void attemptLogin(String email, String password) {
        // Checks run email first, then password, and stop at the first failure, so at most one
        // error dialog appears per attempt.
        if(email.length() == 0 || !Utils.checkValidEmail(email)) {
            Utils.showAlertDialog(this, getString(R.string.label_Error), getString(R.string.error_Enter_valid_email), () -> {
                etUsername.requestFocus();
                etUsername.selectAll();
            }, null);
            return;
        }
        if(password.length() == 0) {
            Utils.showAlertDialog(this, getString(R.string.label_Error), getString(R.string.error_Enter_your_password), () -> {
                etPassword.requestFocus();
                etPassword.selectAll();
            }, null);
            return;
        }

        Utils.logData("Attempting to log " + etUsername.getText().toString() + " in...");

        Utils.showLoading(this);

        // On success the caller receives RESULT_OK and this screen closes.
        ApiProxy.logIn(email, password, (response) -> {
            setResult(RESULT_OK);
            finish();
        }, () -> {
            // The failure text is read from ApiProxy.lastApiResponse before Utils.clearAllData
            // runs. An empty response, or one starting with "{" such as a raw JSON body, is
            // replaced by the generic login-failed string; any other text is shown as is. The
            // loading indicator is hidden from the dialog callback.
            String errorMessage = ApiProxy.lastApiResponse;
            Utils.clearAllData(this);
            Utils.showAlertDialog(this, "Login error",
                    errorMessage.length() == 0 || errorMessage.startsWith("{")? getString(R.string.error_Login_failed_unknown) : errorMessage, () -> {
                Utils.logData("Wrong username or password");
                Utils.hideLoading(this);
                etUsername.requestFocus();
                etUsername.selectAll();
            }, null);
        });
    }
}
