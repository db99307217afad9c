package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pulsapaket.v2.R;
import com.contactpicker.loader.LoaderDialog;
import com.w38s.dialogs.AlertHelper;
import com.w38s.helpers.ApiClient;
import com.w38s.helpers.MessageHelper;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Holds the current OTP bottom sheet, so a successful login can close it before moving on.
     */
    BottomSheetDialog otpDialog;
    /**
     * Created lazily on the first login and then reused. The OTP listener checks whether it is
     * showing so that it does not resubmit while a request is running.
     */
    LoaderDialog loadingDialog;
    /**
     * Non-null exactly while the OTP sheet is open. Login responses use it to choose between
     * opening the sheet and marking the entered code as wrong.
     */
    PassCodeView passCodeView;
    /**
     * An OTP code waiting to be sent in place of the typed password. attemptLogin uses it once and
     * then clears it.
     */
    private String pendingPassword;

    private TextInputEditText usernameInput, passwordInput;
    private TextInputLayout usernameLayout, passwordLayout;

    private void attemptLogin(){
        //hide software keyboard
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        Editable usernameText = usernameInput.getText();
        Editable passwordText = passwordInput.getText();
        boolean isError = false;

        // The username must be 4 to 16 characters, so "abc" (3) and a 17-character name are both
        // rejected.
        if (usernameText == null || usernameText.length() < 4 || usernameText.length() > 16){
            isError = true;
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
        }

        // The password length rule of 5 to 32 characters is skipped when an OTP code is pending,
        // because that code is sent instead.
        if (pendingPassword == null && (passwordText == null || passwordText.length() < 5 || passwordText.length() > 32)){
            isError = true;
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
        }

        // The error states are cleared only when both fields pass. A failing field keeps the error
        // that was set above.
        if (!isError){
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);
            String password;
            if (pendingPassword != null){
                password = pendingPassword;
                // Clearing it means the next button press sends the typed password again, not a
                // stale code.
                pendingPassword = null;
            }else{
                // Validation above guarantees passwordText is non-null whenever no code is
                // pending.
                password = Objects.requireNonNull(passwordText).toString();
            }
            login(usernameText.toString(), password);
        }
    }

    /**
     * Redirects only when a username and token are stored and the "web_last_reg" preference is
     * non-empty. The flag is removed first so that the redirect happens once.
     */
    private void redirectIfLoggedIn(){
        if (!prefs.getUsername().isEmpty() && !prefs.getToken().isEmpty()){
            if (!prefs.preferences().getString("web_last_reg", "").isEmpty()){
                prefs.preferences().edit().remove("web_last_reg").apply();
                finish();
                startActivity(new Intent(context, StartupActivity.class));
            }
        }
    }

    private void login(final String username, final String password){
        if (loadingDialog == null){
            final LoaderDialog.Builder builder = new LoaderDialog.Builder(context);
            builder.setTitle(getString(R.string.processing));
            builder.setCancelable(false);
            loadingDialog = builder.build();
        }

        if (!loadingDialog.isShowing()) loadingDialog.show();

        // The auth fields are removed so the login request carries the raw credentials along with
        // any other base parameters.
        Map<String, String> params = prefs.baseParams();
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("username", username);
        params.put("password", password);

        new ApiClient(this).post(prefs.apiUrl("login"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(response);
                    if (root.getBoolean("success")){
                        // The username is saved even when an OTP is still required, so it is
                        // prefilled on the next visit.
                        prefs.saveUsername(username);

                        JSONObject results = root.getJSONObject("results");
                        String otp = results.getString("otp");
                        // "otp_value" is optional. When present it fills the sheet's message in
                        // place of the "otp" text.
                        String source = results.has("otp_value") ? results.getString("otp_value") : null;
                        // An empty "otp" means the login is complete: the token is stored, the OTP
                        // value is cleared, any open sheet is closed and StartupActivity replaces
                        // this screen.
                        if (otp.isEmpty()){
                            prefs.preferences().edit().remove("show_privacy_policy").apply();
                            prefs.saveToken(results.getString("token"));
                            prefs.setOtpValue("");
                            if (otpDialog != null && otpDialog.isShowing()){
                                otpDialog.dismiss();
                            }
                            startActivity(new Intent(context, StartupActivity.class));
                            finish();
                        }else{
                            // The first OTP request opens the sheet. A further request while the
                            // sheet is open means the entered code was rejected.
                            if (passCodeView == null){
                                showOtpDialog(otp, source);
                            }else{
                                MessageHelper.makeMessage(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, MessageHelper.ERROR).show();
                                passCodeView.setError(true);
                            }
                        }
                    }else{
                        String message = root.getString("message");
                        // The check is case-sensitive. A failure message containing "OTP" opens
                        // the sheet with the generic message, or marks the code wrong if the sheet
                        // is already open.
                        if (message.contains("OTP")){
                            if (passCodeView == null){
                                showOtpDialog(null, null);
                            }else{
                                MessageHelper.makeMessage(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, MessageHelper.ERROR).show();
                                passCodeView.setError(true);
                            }
                        }else{
                            //error message
                            if (passCodeView == null){
                                showError(message);
                            }else{
                                MessageHelper.makeMessage(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, MessageHelper.ERROR).show();
                                passCodeView.setError(true);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // The loader has already been dismissed above, so a malformed response only
                    // needs the alert.
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                showError(message);
            }
        });
    }

    private void showError(String message){
        AlertHelper.showAlert(context, message, false);
    }

    /**
     * Picks the text: with no request message it uses otp_message_1. If media is given,
     * otp_message_2 gets the media in place of {SOURCE}. Otherwise otp_message_3 gets the request
     * message there.
     */
    private void showOtpDialog(String otpRequestMessage, String otpRequestMedia){
        String message;
        if (otpRequestMessage == null){
            message = getString(R.string.otp_message_1);
        }else{
            if (otpRequestMedia == null){
                message = getString(R.string.otp_message_3).replace("{SOURCE}", otpRequestMessage);
            }else{
                message = getString(R.string.otp_message_2).replace("{SOURCE}", otpRequestMedia);
            }
        }
        // Each call builds a new sheet. Because it is non-cancelable, only the close button or a
        // successful login dismisses it.
        otpDialog = new BottomSheetDialog(context);
        otpDialog.setCancelable(false);
        final View view = View.inflate(context, R.layout.otp_dialog, null);
        TextView messageView = view.findViewById(R.id.message);
        messageView.setText(message);
        passCodeView = view.findViewById(R.id.pass_code_view);
        passCodeView.setTypeFace(getAppTypeface());

        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // When five characters are entered and no request is running, the code is
                // submitted. For example, typing 12345 stores "12345" and clicks the login button,
                // which sends it as the password.
                if (text.length() == 5 && loadingDialog != null){
                    if (!loadingDialog.isShowing()){
                        pendingPassword = text;
                        findViewById(R.id.button).performClick();
                    }
                }
            }
        });

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nulling the view makes the next OTP response open a fresh sheet instead of
                // marking this one wrong.
                passCodeView.reset();
                passCodeView = null;
                otpDialog.dismiss();
            }
        });

        otpDialog.setContentView(view);
        otpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog)dialogInterface;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // The peek height is set to the content's height when the sheet shows, so the
                    // whole OTP form is visible without dragging.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
            }
        });
        otpDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is inflated. When the conditions hold, the activity is finished
        // and the startup screen is started.
        redirectIfLoggedIn();

        setContentView(R.layout.login_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(getColor(R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        usernameInput = findViewById(R.id.username);
        // The cast relies on each edit text sitting two levels below its TextInputLayout.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();

        // A stored username is prefilled and focus moves to the password field.
        if (!prefs.getUsername().isEmpty()){
            usernameInput.setText(prefs.getUsername());
            passwordInput.requestFocus();
        }

        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Any focus change on the field clears its error.
                usernameLayout.setErrorEnabled(false);
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                passwordLayout.setErrorEnabled(false);
            }
        });

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.pwdButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password and registration screens replace this one rather than stacking on
                // top of it.
                startActivity(new Intent(context, PasswordActivity.class));
                finish();
            }
        });

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, RegisterActivity.class));
                finish();
            }
        });

        // When both extras are present, the fields are filled and the login is sent directly,
        // bypassing attemptLogin's length checks.
        if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null){
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");
            usernameInput.setText(username);
            passwordInput.setText(password);
            login(username, password);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on return so that a flag set while the screen was in the background still
        // triggers the redirect.
        redirectIfLoggedIn();
    }
}
