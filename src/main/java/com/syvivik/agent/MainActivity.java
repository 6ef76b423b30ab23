/*
 * Drives a three-tab phone verification screen where Login, Register and Forgot share one form,
 * and applyFlowUi shows or hides fields for the current flow. A submit checks the input, records
 * the phone and purpose, then asks SyvivikApiClient to start a verification on its background
 * thread. The returned verifyUrl is handed to SyvivikSdk, which reports back through
 * onActivityResult under REQ_VERIFY. The fields flow, forgotVerified and pendingPhone carry state
 * from the submit to that result. Forgot takes two steps: a matched result sets forgotVerified,
 * and the next submit only runs local checks before showing the reset dialog.
 */
package com.syvivik.agent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.syvivik.sdk.SyvivikSdk;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code given to openVerifyChecked; onActivityResult returns early for any other code.
     */
    private static final int REQ_VERIFY = 9101;

    private enum Flow { LOGIN, REGISTER, FORGOT }

    private TabLayout tabLayout;
    private TextView formTitle;
    private TextView formHint;
    private TextInputLayout nameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputEditText inputName;
    private TextInputEditText inputPhone;
    private TextInputEditText inputPassword;
    private TextInputEditText inputConfirm;
    private TextInputEditText inputNewPassword;
    private MaterialButton btnSubmit;
    private ProgressBar progress;
    private TextView statusText;

    /**
     * Read again in onActivityResult, so the tab selected when the result arrives decides which
     * message a verification produces.
     */
    private Flow flow = Flow.LOGIN;
    /**
     * True only between a matched Forgot verification and the next reset, tab change or phone
     * mismatch; it switches the Forgot form to its new-password step.
     */
    private boolean forgotVerified = false;
    /**
     * Phone of the last started verification, used in the registration success message and as the
     * only phone a Forgot reset accepts.
     */
    private String pendingPhone = "";
    /**
     * Purpose sent with the last verification, one of "login", "registration" or
     * "forgot_password".
     */
    private String pendingPurpose = "login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        setContentView(R.layout.activity_main);

        // The SDK gets the same key, project and base URL that SyvivikApiClient reads, before any
        // verification can open it.
        SyvivikSdk.configure(AgentConfig.API_KEY, AgentConfig.PROJECT_ID, AgentConfig.BASE_URL);
        SyvivikSdk.requestPermissions(this);

        bindViews();
        setupTabs();
        applyFlowUi();

        btnSubmit.setOnClickListener(v -> onSubmit());
        // The launching intent can itself carry a link, so it is checked here as well as in
        // onNewIntent.
        handleDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newer intent instead of the one that
        // created the activity.
        setIntent(intent);
        handleDeepLink(intent);
    }

    private void bindViews() {
        tabLayout = findViewById(R.id.tabLayout);
        formTitle = findViewById(R.id.formTitle);
        formHint = findViewById(R.id.formHint);
        nameLayout = findViewById(R.id.nameLayout);
        passwordLayout = findViewById(R.id.passwordLayout);
        confirmLayout = findViewById(R.id.confirmLayout);
        newPasswordLayout = findViewById(R.id.newPasswordLayout);
        inputName = findViewById(R.id.inputName);
        inputPhone = findViewById(R.id.inputPhone);
        inputPassword = findViewById(R.id.inputPassword);
        inputConfirm = findViewById(R.id.inputConfirm);
        inputNewPassword = findViewById(R.id.inputNewPassword);
        btnSubmit = findViewById(R.id.btnSubmit);
        progress = findViewById(R.id.progress);
        statusText = findViewById(R.id.statusText);
    }

    private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_login));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_register));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_forgot));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions follow the order the tabs were added: 0 Login, 1 Register, 2 Forgot.
                switch (tab.getPosition()) {
                    case 1: flow = Flow.REGISTER; break;
                    case 2: flow = Flow.FORGOT; break;
                    default: flow = Flow.LOGIN; break;
                }
                // A tab change drops any pending Forgot verification, so the reset step must be
                // earned again by a new match.
                forgotVerified = false;
                clearStatus();
                applyFlowUi();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    private void applyFlowUi() {
        switch (flow) {
            case REGISTER:
                formTitle.setText(R.string.register_title);
                formHint.setText(R.string.register_hint);
                btnSubmit.setText(R.string.register_action);
                nameLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
                newPasswordLayout.setVisibility(View.GONE);
                break;
            case FORGOT:
                formTitle.setText(R.string.forgot_title);
                formHint.setText(R.string.forgot_hint);
                // Forgot has two states: before verification only the phone is shown, and after a
                // match the new-password field appears.
                if (forgotVerified) {
                    passwordLayout.setVisibility(View.GONE);
                    newPasswordLayout.setVisibility(View.VISIBLE);
                    btnSubmit.setText(R.string.forgot_reset_action);
                } else {
                    passwordLayout.setVisibility(View.GONE);
                    newPasswordLayout.setVisibility(View.GONE);
                    btnSubmit.setText(R.string.forgot_action);
                }
                nameLayout.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.GONE);
                break;
            case LOGIN:
            default:
                formTitle.setText(R.string.login_title);
                formHint.setText(R.string.login_hint);
                btnSubmit.setText(R.string.login_action);
                nameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.GONE);
                newPasswordLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void onSubmit() {
        clearStatus();
        // The full number is built before validation, e.g. "0770 123 4567" becomes digits
        // 7701234567 (10 digits, valid) and then "9647701234567".
        String phone = PhoneUtil.buildFull(textOf(inputPhone));
        // Validation runs on the raw typed text, which PhoneUtil normalizes again, so spaces and
        // leading zeros are accepted.
        if (!PhoneUtil.isValidNational(textOf(inputPhone))) {
            showError(getString(R.string.err_phone));
            return;
        }

        // This is the second Forgot submit: there is no API call, only a check that the phone is
        // still the verified one and a length check on the new password.
        if (flow == Flow.FORGOT && forgotVerified) {
            // If the phone was edited after the match, the form returns to its first Forgot step
            // and the user must verify again.
            if (!phone.equals(pendingPhone)) {
                resetForgotForm();
                showError(getString(R.string.verify_phone_first));
                return;
            }
            // textOf trims first, so "  abc12 " counts as 5 characters and is rejected.
            if (textOf(inputNewPassword).length() < 6) {
                showError(getString(R.string.err_new_password));
                return;
            }
            showSuccessDialog("Password reset (demo)",
                    "Phone " + maskPhone(phone) + " was verified.\nNew password saved locally for demo.");
            resetForgotForm();
            return;
        }

        if (flow == Flow.REGISTER) {
            if (textOf(inputName).trim().isEmpty()) {
                showError(getString(R.string.err_name));
                return;
            }
            // Registration needs at least 6 characters, while Login below only needs a non-empty
            // password.
            if (textOf(inputPassword).length() < 6) {
                showError(getString(R.string.err_password));
                return;
            }
            if (!textOf(inputPassword).equals(textOf(inputConfirm))) {
                showError(getString(R.string.err_confirm));
                return;
            }
        } else if (flow == Flow.LOGIN) {
            if (textOf(inputPassword).isEmpty()) {
                showError(getString(R.string.err_password));
                return;
            }
        }

        // Recorded before the request, so it changes even when the request later fails.
        pendingPhone = phone;
        pendingPurpose = flow == Flow.REGISTER ? "registration"
                : flow == Flow.FORGOT ? "forgot_password" : "login";

        // Registration sends the trimmed name as the reference; the other flows send the full
        // phone.
        String reference = flow == Flow.REGISTER ? textOf(inputName).trim() : phone;

        // Disables submit and the tabs until a callback or onActivityResult clears the busy state.
        setBusy(true, getString(R.string.starting_verify));
        SyvivikApiClient.startVerification(phone, pendingPurpose, reference, new SyvivikApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The callback runs on the client's worker thread, so all view work is posted back
                // to the UI thread.
                runOnUiThread(() -> {
                    String verifyUrl = data.optString("verifyUrl", "");
                    if (verifyUrl.isEmpty()) {
                        setBusy(false, null);
                        showError("No verify URL returned from API");
                        return;
                    }
                    setBusy(true, getString(R.string.opening_sdk));
                    // Busy stays on while the SDK screen is open; a blocked open is shown as an
                    // error here, otherwise the outcome arrives in onActivityResult.
                    SyvivikSdk.openVerifyChecked(MainActivity.this, verifyUrl, REQ_VERIFY, blocked -> runOnUiThread(() -> {
                        setBusy(false, null);
                        showError(blocked.optString("message", "SDK access denied"));
                    }));
                });
            }

            @Override
            public void onError(String code, String message) {
                runOnUiThread(() -> {
                    setBusy(false, null);
                    // A code is added in parentheses when present, e.g. "Timeout (NETWORK)".
                    showError(message + (code != null ? " (" + code + ")" : ""));
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_VERIFY) {
            return;
        }
        // Busy is cleared for every REQ_VERIFY result, matched or not.
        setBusy(false, null);
        JSONObject result = SyvivikSdk.parseResult(data);
        // A result without a "matched" key counts as a failure.
        boolean matched = result.optBoolean("matched", false);

        if (matched) {
            if (flow == Flow.LOGIN) {
                showSuccessDialog("Login verified", "Phone matched on this device.\nWelcome back (demo).");
            } else if (flow == Flow.REGISTER) {
                showSuccessDialog("Registration verified",
                        "Phone " + maskPhone(pendingPhone) + " confirmed.\nAccount created (demo).");
            } else {
                // Forgot shows no dialog; it moves the form to the new-password step, which the
                // next onSubmit handles.
                forgotVerified = true;
                applyFlowUi();
                Toast.makeText(this, "Phone verified. Now choose a new password.", Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = result.optString("message", "Verification failed");
            String code = result.optString("code", "");
            // The code is added only when the result carries a non-empty one.
            showError(msg + (!code.isEmpty() ? " (" + code + ")" : ""));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void handleDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        String raw = intent.getData().toString();
        // Only links containing "/verify/" get the hint toast; any other link is ignored.
        if (raw.contains("/verify/")) {
            Toast.makeText(this, "Use Login / Register / Forgot tabs — no manual links needed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns Forgot to its first step and clears the typed new password; pendingPhone is kept.
     */
    private void resetForgotForm() {
        forgotVerified = false;
        inputNewPassword.setText("");
        applyFlowUi();
    }

    /**
     * A message is shown only when busy is true and message is non-null; clearing busy leaves the
     * status text as it was, so callers follow up with showError or a dialog.
     */
    private void setBusy(boolean busy, String message) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnSubmit.setEnabled(!busy);
        tabLayout.setEnabled(!busy);
        if (message != null && busy) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setTextColor(0xFF6A6A70);
            statusText.setText(message);
        }
    }

    /**
     * Called at the start of each submit and tab change so old errors do not linger.
     */
    private void clearStatus() {
        statusText.setVisibility(View.GONE);
        statusText.setText("");
    }

    private void showError(String message) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setTextColor(0xFFEA4335);
        statusText.setText(message);
    }

    private void showSuccessDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Returns trimmed text, or "" when the view or its text is null, so callers never deal with
     * null.
     */
    private static String textOf(TextInputEditText et) {
        return et != null && et.getText() != null ? et.getText().toString().trim() : "";
    }

    /**
     * Keeps only the last four characters, e.g. "9647701234567" becomes "…4567"; null or shorter
     * input is returned as is.
     */
    private static String maskPhone(String phone) {
        if (phone == null || phone.length() < 4) {
            return phone;
        }
        return "…" + phone.substring(phone.length() - 4);
    }
}
