/*
 * Asks the user for a fixed list of Android permissions one at a time and reports the outcome to
 * the game through SDKHelper.runOnGL. startPermission begins at permissionIndex, and
 * onRequestPermission skips granted entries and requests the next one, using its index as the
 * request code. The activity must forward its result to onRequestPermissionsResult, which advances
 * the index and continues the walk. The walk ends with code 0 after the last entry, or with code 1
 * as soon as a storage permission is denied. checkAllPermission is a separate synchronous check
 * that only inspects the current grants.
 */
package com.dorvolin.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionHelper {
    private static Activity mActivity;

    /**
     * Order matters: permissions are requested in list order, and each list index also serves as
     * the request code.
     */
    private static final List<String> permissionAlls = new ArrayList<String>() {
        {
            add("android.permission.INTERNET");
            add("android.permission.CHANGE_NETWORK_STATE");
            add("android.permission.CHANGE_WIFI_STATE");
            add("android.permission.ACCESS_NETWORK_STATE");
            add("android.permission.ACCESS_WIFI_STATE");

            add("android.permission.WRITE_EXTERNAL_STORAGE");
            add("android.permission.READ_EXTERNAL_STORAGE");

        }
    };

    /**
     * Position of the permission being requested. It is only ever advanced, so a later
     * startPermission continues from where the previous walk stopped.
     */
    private int permissionIndex 	= 0;


    private final String TAG = getClass().getName();
    /**
     * Sent as show_info in the final answer: true when the system says a rationale should be shown
     * for the last permission requested or denied.
     */
    private boolean bShowPermissionInfo = false;
    private int mPermissionCallback = -1;
    public PermissionHelper() {

    }

    public void initActivity(Activity activity) {
        mActivity = activity;
    }

    public int checkAllPermission(int callback) {

        boolean bNeedRequest  = false;
        boolean bShouldRequest  = false;

        for (String permission : permissionAlls) {
            if (ActivityCompat.checkSelfPermission(mActivity,
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "  check permission need request : " + permission);
                bNeedRequest = true;
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                    bShouldRequest = true;
                }
            }
        }
        Log.d(TAG, "    check All Permission need request : " + bNeedRequest + "  ,   should show = " + bShouldRequest);
        // Bit 1 means some permission is not granted and bit 2 means a rationale should be shown
        // for one of them. One missing permission that needs a rationale returns 3, and all
        // granted returns 0.
        int param = bNeedRequest ? 1 : 0;
        return param + (bShouldRequest ? 2 : 0);
    }

    public void startPermission(int callback) {
        mPermissionCallback = callback;

        onRequestPermission();
    }

    private void onRequestPermission()
    {

        if(mActivity==null)
        {
            Log.d(TAG, "error : activity === null !!! ");
            return;
        }
        if (permissionIndex >= permissionAlls.size()) {
            stopPermissionCheck(0, "permission grant 11111");
            return;
        }

        String permission = permissionAlls.get(permissionIndex);
        if(permission == null)
        {
            stopPermissionCheck(0, "permission grant 2222");
            return;
        }
        // Granted entries are skipped by recursion without any dialog, so when every permission is
        // already granted the walk reaches the end and answers code 0 at once.
        if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "permission:" + permission + "  has granted ,skip");
            permissionIndex++;
            onRequestPermission();
            return;
        }

        Log.d(TAG, "request   permission:" + permission);

        bShowPermissionInfo = false;
        // The request code is the index of the permission being requested
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
            Log.d(TAG, "permission:" + permission+" shouldShowRequestPermissionRationale ");
            bShowPermissionInfo = true;
            ActivityCompat.requestPermissions(mActivity, new String[]{permission}, permissionIndex);
        } else {
            Log.d(TAG, " requestPermissions   ");
            ActivityCompat.requestPermissions(mActivity, new String[]{permission}, permissionIndex);
        }


    }

    /**
     *
     * @param code  0: all permissions granted  1: a required permission was denied
     * @param msg
     */
    private void stopPermissionCheck(int code, String msg) {
        Log.d(TAG, "stopPermissionCheck  333   do nothing !!!  ");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("show_info", bShowPermissionInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKHelper.runOnGL(mPermissionCallback, jsonObject.toString());
        mPermissionCallback = -1;
    }

    /**
     * Must be forwarded from the activity's permission callback. It expects the single-permission
     * arrays sent by onRequestPermission, or empty ones when the request was interrupted, which
     * count as a denial of the permission requested under that code.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        String permission = permissions.length > 0 ? permissions[0] : permissionAlls.get(requestCode);
        Log.d(TAG, "requestCode :" + requestCode+"  permissions == " + permission);
        Log.d(TAG, "grantResults : " + (grantResults.length > 0 ? grantResults[0] : "none"));

        // A result for any other request code changes nothing, but it still advances
        // permissionIndex by one and requests the next entry.
        if (requestCode == permissionIndex) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "PERMISSSION GRANTED !! ");
            }
            else
            {
                Log.d(TAG, "permission denied !!! ");
                // The rationale flag is read again after a denial, so show_info carries the
                // system's answer as it stands after this denial.
                bShowPermissionInfo = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
                // Only the two storage permissions end the walk with code 1; a denied network
                // permission is passed over and the walk continues.
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.d(TAG, "import permission : " + permission + " ,stop game !!!!");
                    stopPermissionCheck(1, "permission denied");
                    return;
                }
            }
        }

        permissionIndex++;
        onRequestPermission();
    }
}
