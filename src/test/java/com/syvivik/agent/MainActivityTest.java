/*
 * Drives MainActivity under Robolectric against SyvivikApiStub, which listens on the port of
 * AgentConfig.BASE_URL for the whole class so that the app's real HTTP calls reach it. Each test
 * gets a fresh activity whose permission request is already taken away. Tests fill the form
 * through its views and read outcomes from the status text, toasts and dialogs. submitAndVerify
 * stands in for the WebView: it fetches the page the stub served, posts its result through the
 * HostBridge, then hands the screen's result back. settle polls until the asynchronous API call
 * has opened that screen or re-enabled the submit button.
 */
package com.syvivik.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;
import com.syvivik.sdk.HostBridge;
import com.syvivik.sdk.SyvivikSdk;
import com.syvivik.sdk.SyvivikVerifyActivity;
import com.syvivik.stub.SyvivikApiStub;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs through MainActivity, the SDK's screen and the API's stand-in over real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The phone the stub treats as this device's own; the login input 0770 123 4567 builds to
     * exactly this number, so it matches.
     */
    private static final String DEVICE_PHONE = "9647701234567";
    private static final String LINK_HINT = "Use Login / Register / Forgot tabs — no manual links needed";
    /**
     * Static, so one server serves every test; apiFailuresShowTheirCodeAndFreeTheForm stops it,
     * and startStub then replaces it.
     */
    private static HttpServer stub;

    private MainActivity activity;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = SyvivikApiStub.start(URI.create(AgentConfig.BASE_URL).getPort(), DEVICE_PHONE);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop(0);
    }

    @Before
    public void setUp() {
        activity = start(null).get();
    }

    @Test
    public void startsOnLoginWithEveryResourceAndTabsSwitchTheForm() throws Exception {
        // Each field of each nested R class must name the resource its id resolves to; entry names
        // with dots appear in R with underscores, so '.' is replaced by '_' before comparing.
        for (Class<?> r : new Class<?>[] {R.class, com.syvivik.sdk.R.class}) {
            for (Class<?> type : r.getClasses()) {
                for (Field f : type.getFields()) {
                    assertEquals(f.getName(), activity.getResources().getResourceEntryName(f.getInt(null)).replace('.', '_'));
                }
            }
        }
        assertForm(R.string.login_title, R.string.login_action, R.id.passwordLayout);
        assertEquals(activity.getString(R.string.login_hint), shown(R.id.formHint));
        selectTab(1);
        assertForm(R.string.register_title, R.string.register_action, R.id.nameLayout, R.id.passwordLayout, R.id.confirmLayout);
        selectTab(2);
        assertForm(R.string.forgot_title, R.string.forgot_action);
    }

    @Test
    public void verifyLinkShowsTheHintAtStartAndAsNewIntent() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/syvivik/verify/abc"));
        ActivityController<MainActivity> controller = start(link);
        assertEquals(LINK_HINT, ShadowToast.getTextOfLatestToast());
        // Cleared so that the second check proves newIntent raised a toast of its own.
        ShadowToast.reset();
        controller.newIntent(link);
        assertEquals(LINK_HINT, ShadowToast.getTextOfLatestToast());
        // A link only shows the hint and never opens the verify screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void loginVerifiesThePhoneOfThisDevice() throws Exception {
        // Validation runs in order: a three-digit phone fails before the empty password is looked
        // at.
        type(R.id.inputPhone, "123");
        submitShows(R.string.err_phone);
        type(R.id.inputPhone, "0770 123 4567");
        submitShows(R.string.err_password);

        type(R.id.inputPassword, "secret");
        JSONObject result = submitAndVerify();
        assertEquals("login", result.getString("purpose"));
        // For login, the referenceId sent is the full device phone, which the stub echoes back in
        // its result.
        assertEquals(DEVICE_PHONE, result.getString("referenceId"));
        assertDialog("Login verified", "Welcome back");

        // Another number also reaches the stub, but its page reports PHONE_MISMATCH, shown as the
        // message followed by the code in brackets.
        type(R.id.inputPhone, "0770 999 9999");
        submitAndVerify();
        assertEquals("Phone number does not match this device (PHONE_MISMATCH)", shown(R.id.statusText));
    }

    @Test
    public void registerChecksTheFormAndNamesTheMaskedPhone() throws Exception {
        selectTab(1);
        type(R.id.inputPhone, "7701234567");
        submitShows(R.string.err_name);
        type(R.id.inputName, "  Ali Hassan ");
        // Five characters fail the password rule and six pass, after which the missing
        // confirmation is reported.
        type(R.id.inputPassword, "12345");
        submitShows(R.string.err_password);
        type(R.id.inputPassword, "123456");
        submitShows(R.string.err_confirm);

        type(R.id.inputConfirm, "123456");
        JSONObject result = submitAndVerify();
        assertEquals("registration", result.getString("purpose"));
        // The name, typed with spaces around it, comes back trimmed as the referenceId.
        assertEquals("Ali Hassan", result.getString("referenceId"));
        // Only the last four digits of the phone are shown.
        assertDialog("Registration verified", "Phone …4567 confirmed");
    }

    @Test
    public void forgotUnlocksTheNewPasswordStepThenResets() throws Exception {
        selectTab(2);
        type(R.id.inputPhone, "07701234567");
        // Forgot password has two steps: a verified phone reveals the new password field and the
        // reset action.
        assertEquals("forgot_password", submitAndVerify().getString("purpose"));
        assertForm(R.string.forgot_title, R.string.forgot_reset_action, R.id.newPasswordLayout);
        assertEquals("Phone verified. Now choose a new password.", ShadowToast.getTextOfLatestToast());

        // Five digits with spaces around them still fail the new password rule.
        type(R.id.inputNewPassword, " 12345 ");
        submitShows(R.string.err_new_password);
        // Editing the phone after it was verified drops that verification: the reset is refused
        // and the form goes back to its first step.
        type(R.id.inputPhone, "07701234568");
        type(R.id.inputNewPassword, "newpass");
        submitShows(R.string.verify_phone_first);
        assertForm(R.string.forgot_title, R.string.forgot_action);

        type(R.id.inputPhone, "07701234567");
        submitAndVerify();
        type(R.id.inputNewPassword, "newpass");
        // The reset step completes at once on this click, without the verify screen, and then
        // returns the form to its first step.
        activity.findViewById(R.id.btnSubmit).performClick();
        assertDialog("Password reset (demo)", "Phone …4567 was verified");
        assertForm(R.string.forgot_title, R.string.forgot_action);
    }

    @Test
    public void cancelledAndBlockedVerificationsShowTheirMessage() throws Exception {
        type(R.id.inputPhone, "7701234567");
        type(R.id.inputPassword, "secret");
        activity.findViewById(R.id.btnSubmit).performClick();
        ShadowActivity.IntentForResult started = awaitVerifyScreen();
        SyvivikVerifyActivity screen = Robolectric.buildActivity(SyvivikVerifyActivity.class, started.intent).setup().get();
        // Back leaves the screen with RESULT_CANCELED and no result Intent, which shows as
        // CANCELLED; the submit button is enabled again.
        screen.onBackPressed();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("Verification cancelled (CANCELLED)", shown(R.id.statusText));
        assertTrue(activity.findViewById(R.id.btnSubmit).isEnabled());

        // A base URL other than AgentConfig.BASE_URL makes the stub's verify URL fail the SDK's
        // prefix check, so no screen opens and settle returns null once the button is re-enabled.
        SyvivikSdk.configure(AgentConfig.API_KEY, AgentConfig.PROJECT_ID, "https://api.example/syvivik");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertNull(settle());
        assertEquals("Verify URL is not under the configured base URL", shown(R.id.statusText));
    }

    @Test
    public void apiFailuresShowTheirCodeAndFreeTheForm() throws Exception {
        CompletableFuture<String> refused = new CompletableFuture<>();
        // Calls the API client directly with a purpose the stub refuses; the future lets this
        // thread wait up to 20 seconds for whichever callback comes.
        SyvivikApiClient.startVerification(DEVICE_PHONE, "signup", null, new SyvivikApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { refused.complete("success"); }
            @Override public void onError(String code, String message) { refused.complete(message + " (" + code + ")"); }
        });
        assertEquals("purpose must be registration, forgot_password or login (INVALID_PURPOSE)", refused.get(20, TimeUnit.SECONDS));

        // With the server down, the client's request fails and the status ends in (NETWORK);
        // finally restarts the server so later tests still reach it.
        stub.stop(0);
        try {
            type(R.id.inputPhone, "7701234567");
            type(R.id.inputPassword, "secret");
            activity.findViewById(R.id.btnSubmit).performClick();
            settle();
            assertTrue(shown(R.id.statusText).endsWith("(NETWORK)"));
            assertTrue(activity.findViewById(R.id.btnSubmit).isEnabled());
        } finally {
            startStub();
        }
    }

    /** Starts MainActivity and takes away the permission request, the first screen that it opens. */
    private static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        // The activity's last permission request must be for READ_PHONE_STATE.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadow.getNextStartedActivityForResult();
        return controller;
    }

    /** Submits, then plays the stand-in's page on the SDK's screen: its result goes through the bridge back to MainActivity. */
    private JSONObject submitAndVerify() throws Exception {
        activity.findViewById(R.id.btnSubmit).performClick();
        ShadowActivity.IntentForResult started = awaitVerifyScreen();
        SyvivikVerifyActivity screen = Robolectric.buildActivity(SyvivikVerifyActivity.class, started.intent).setup().get();
        WebView webView = screen.findViewById(com.syvivik.sdk.R.id.syvivik_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The stub builds verify URLs from the request's Host header and path prefix, so they fall
        // under BASE_URL.
        assertTrue(url.startsWith(AgentConfig.BASE_URL + "/verify/"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        String page;
        // The shadow WebView only records the loaded URL, so the page is fetched here over HTTP.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the object literal from the page's one-line "var result = …;" statement; '.' does
        // not cross line ends.
        Matcher result = Pattern.compile("var result = (\\{.*\\});").matcher(page);
        assertTrue(result.find());
        HostBridge bridge = (HostBridge) shadowOf(webView).getJavascriptInterface("SyvivikHost");
        // A separate thread mimics the WebView calling the bridge off the main thread; after join,
        // idling the main looper runs the posted setResult and finish.
        Thread script = new Thread(() -> bridge.postMessage(result.group(1)));
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        // Robolectric does not carry the result between activities, so it is delivered to
        // MainActivity by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Returns the page's result, not what MainActivity made of it.
        return new JSONObject(result.group(1));
    }

    private ShadowActivity.IntentForResult awaitVerifyScreen() throws InterruptedException {
        ShadowActivity.IntentForResult started = settle();
        // The status text serves as the failure message, so a screen that never opened says why.
        assertNotNull(shown(R.id.statusText), started);
        assertEquals(SyvivikVerifyActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Waits for the API call's outcome: the SDK's screen opened (returned), or the form usable again. */
    private ShadowActivity.IntentForResult settle() throws InterruptedException {
        // Polls at most 400 times at 50 ms, about 20 seconds; it returns null once the button is
        // re-enabled, which means the call ended without a screen, or when the time runs out.
        for (int i = 0; i < 400 && !activity.findViewById(R.id.btnSubmit).isEnabled(); i++) {
            // Runs whatever is queued on the main thread, such as the API call's outcome.
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                return shadowOf(activity).getNextStartedActivityForResult();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void submitShows(int error) {
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(error), shown(R.id.statusText));
    }

    private void assertForm(int title, int action, int... visibleLayouts) {
        assertEquals(activity.getString(title), shown(R.id.formTitle));
        assertEquals(activity.getString(action), shown(R.id.btnSubmit));
        // All four optional layouts are checked: listed ones must be VISIBLE, and the others must
        // not be.
        for (int layout : new int[] {R.id.nameLayout, R.id.passwordLayout, R.id.confirmLayout, R.id.newPasswordLayout}) {
            boolean visible = Arrays.stream(visibleLayouts).anyMatch(v -> v == layout);
            assertEquals(visible, activity.findViewById(layout).getVisibility() == View.VISIBLE);
        }
    }

    private void assertDialog(String title, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(message));
        dialog.dismiss();
    }

    private void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
    }

    private void type(int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    private String shown(int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }
}
