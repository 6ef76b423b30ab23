/*
 * Exercises SyvivikSdk's guards on a bare Robolectric Activity: blocked opens, a result that
 * cannot be parsed, and a permission already granted.
 */
package com.syvivik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's checks; its screen and results are tried through MainActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class SyvivikSdkTest {

    private static final String BASE_URL = "https://api.example/syvivik";

    /**
     * Each test gets a fresh plain Activity, but SyvivikSdk's configuration is static and carries
     * over between tests in the same JVM.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void openVerifyCheckedOpensOnlyUrlsUnderTheConfiguredBase() {
        List<String> blocked = new ArrayList<>();
        // A projectId of one space counts as blank, giving NOT_CONFIGURED even though the URL is
        // under the base.
        SyvivikSdk.configure("key", " ", BASE_URL);
        SyvivikSdk.openVerifyChecked(activity, BASE_URL + "/verify/1", 7, reason -> blocked.add(reason.optString("code")));
        SyvivikSdk.configure("key", "project", BASE_URL);
        // Now configured, but the URL starts with another host, giving URL_NOT_ALLOWED.
        SyvivikSdk.openVerifyChecked(activity, "https://other.example/verify/1", 7, reason -> blocked.add(reason.optString("code")));
        assertEquals(List.of("NOT_CONFIGURED", "URL_NOT_ALLOWED"), blocked);
        // Neither call started the verify screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void parseResultRefusesAResultThatIsNotJson() throws Exception {
        // The extra is present, so this is not CANCELLED; JSON parsing fails instead and gives
        // INVALID_RESULT.
        Intent data = new Intent().putExtra(SyvivikVerifyActivity.EXTRA_RESULT, "not json");
        assertEquals("INVALID_RESULT", SyvivikSdk.parseResult(data).getString("code"));
    }

    @Test
    public void requestPermissionsAsksNothingOnceGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SyvivikSdk.requestPermissions(activity);
        // The permission is already granted, so no request is made and none is recorded.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
