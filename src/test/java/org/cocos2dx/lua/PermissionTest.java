/*
 * Robolectric tests of the permission flow that SDKHelper runs on the app's activity. The shadow
 * application grants a chosen subset of the seven permissions, SDKHelper is asked to check or
 * request them, and each request the activity starts is answered by hand as Android would answer
 * it. In these tests the request code of each request is the permission's place in PERMISSIONS
 * (INTERNET 0, CHANGE_WIFI_STATE 2, WRITE_EXTERNAL_STORAGE 5). The outcome is read back from
 * LuaLog.reply with the same 1 that was passed to startPermission.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorvolin.sdk.SDKHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final List<String> PERMISSIONS = Arrays.asList(
            "android.permission.INTERNET",
            "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE");

    private AppActivity activity;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so each test begins with a
        // fully started AppActivity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Grants every name in PERMISSIONS except those given. Grants only add, so a later call with
     * no arguments grants whatever was held back.
     */
    private void grantAllBut(String... missing) {
        List<String> granted = new ArrayList<>(PERMISSIONS);
        granted.removeAll(Arrays.asList(missing));
        shadowOf(activity.getApplication()).grantPermissions(granted.toArray(new String[0]));
    }

    /** Answers the permission request that was made last, as Android would, and tells its request code. */
    private int answer(boolean granted) {
        // Robolectric records requestPermissions as a started activity-for-result, and this takes
        // the next such request that has not yet been read.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) {
            // The permission is granted before the result is delivered, so any check the result
            // handler makes already sees it held.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // A single result is sent for the whole request, so each request is expected to name one
        // permission.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        // Runs what the result handler posted to the main looper, so the next request or the reply
        // exists before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestCode;
    }

    @Test
    public void checkAllPermissionTellsWhatIsMissing() {
        grantAllBut("android.permission.CHANGE_WIFI_STATE");
        // A missing permission with no rationale to show gives 1. Once Android would show a
        // rationale for it, the result is 3.
        assertEquals(1, SDKHelper.checkAllPermission(-1));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CHANGE_WIFI_STATE", true);
        assertEquals(3, SDKHelper.checkAllPermission(-1));
        // With no arguments, the held-back permission is granted too. With all seven held, the
        // check gives 0.
        grantAllBut();
        assertEquals(0, SDKHelper.checkAllPermission(-1));
    }

    @Test
    public void grantedAnswersAndOtherDenialsGoOnToTheEnd() {
        grantAllBut("android.permission.INTERNET", "android.permission.CHANGE_WIFI_STATE");
        SDKHelper.startPermission(1);
        // Codes 0 and 2 are the places of the two missing permissions in PERMISSIONS. A denial
        // that is not for storage still lets the flow end with code 0.
        assertEquals(0, answer(true));
        assertEquals(2, answer(false));
        assertEquals("{\"code\":0,\"show_info\":false}", LuaLog.reply(1));
    }

    @Test
    public void aDeniedStoragePermissionStops() {
        grantAllBut("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        SDKHelper.startPermission(1);
        // Set before the denial is answered, so the reply reports show_info true.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);
        // 5 is the place of WRITE_EXTERNAL_STORAGE in PERMISSIONS.
        assertEquals(5, answer(false));
        assertEquals("{\"code\":1,\"show_info\":true}", LuaLog.reply(1));
    }

    @Test
    public void anInterruptedStorageRequestStopsAsADenial() {
        grantAllBut("android.permission.WRITE_EXTERNAL_STORAGE");
        SDKHelper.startPermission(1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // With no answer, Android hands the activity empty permission and result arrays.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // No rationale flag was set, so the cancelled request ends like a denial, with show_info
        // false.
        assertEquals("{\"code\":1,\"show_info\":false}", LuaLog.reply(1));
    }
}
