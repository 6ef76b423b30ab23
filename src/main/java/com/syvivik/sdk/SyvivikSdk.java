/*
 * Keeps the API key, project id and base URL in static fields set by configure, and
 * openVerifyChecked will not start SyvivikVerifyActivity until all three are non-blank. When a
 * check fails, it opens nothing and passes a failure object to the caller's callback instead.
 * parseResult turns the Intent that comes back into JSON. Every error the SDK makes itself has the
 * same matched/code/message shape, built by failure.
 */
package com.syvivik.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK: opens the verify screen, whose result parseResult reads.
 */
public final class SyvivikSdk {

    public interface BlockedCallback {
        void onBlocked(JSONObject reason);
    }

    private static final int REQ_PERMISSIONS = 9102;

    private static String apiKey;
    private static String projectId;
    private static String baseUrl;

    private SyvivikSdk() {}

    public static void configure(String apiKey, String projectId, String baseUrl) {
        SyvivikSdk.apiKey = apiKey;
        SyvivikSdk.projectId = projectId;
        SyvivikSdk.baseUrl = baseUrl;
    }

    public static void requestPermissions(Activity activity) {
        String permission = Manifest.permission.READ_PHONE_STATE;
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, REQ_PERMISSIONS);
        }
    }

    /**
     * Opens only URLs under the configured base URL, since the page is given the bridge.
     */
    public static void openVerifyChecked(Activity activity, String verifyUrl, int requestCode, BlockedCallback onBlocked) {
        // A blank value, such as a projectId of " ", blocks with NOT_CONFIGURED before the URL is
        // looked at, and onBlocked is called at once on the caller's thread.
        if (isBlank(apiKey) || isBlank(projectId) || isBlank(baseUrl)) {
            onBlocked.onBlocked(failure("NOT_CONFIGURED", "SDK is not configured"));
        } else if (verifyUrl == null || !verifyUrl.startsWith(baseUrl)) {
            onBlocked.onBlocked(failure("URL_NOT_ALLOWED", "Verify URL is not under the configured base URL"));
        } else {
            activity.startActivityForResult(new Intent(activity, SyvivikVerifyActivity.class)
                    .putExtra(SyvivikVerifyActivity.EXTRA_URL, verifyUrl), requestCode);
        }
    }

    public static JSONObject parseResult(Intent data) {
        // A null Intent, as when the screen is left with back, counts as CANCELLED, and so does an
        // Intent without the extra.
        String json = data != null ? data.getStringExtra(SyvivikVerifyActivity.EXTRA_RESULT) : null;
        if (json == null) {
            return failure("CANCELLED", "Verification cancelled");
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return failure("INVALID_RESULT", "Verification result is not valid JSON");
        }
    }

    private static JSONObject failure(String code, String message) {
        try {
            // put with these fixed, non-null names does not fail, so the checked exception is only
            // rethrown as an unchecked one.
            return new JSONObject().put("matched", false).put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
