/*
 * Checks whether the installed version of the host app needs an update by asking a remote check
 * service with the package name and version name, then either moves on to a target activity or
 * shows an update dialog. setOnForceUpdateListener drives the flow: it reuses an unexpired
 * response stored in default SharedPreferences under the request URL, or else fetches one on a
 * background task. A fetched response with statusCode 200 is stored and sent to the same dialog
 * logic as a stored one. The listener only hears about failures, and success shows up as
 * navigation. The constructor's activity supplies preferences, toasts, dialogs and intent
 * launches, and it is finished whenever the flow moves on.
 */
package com.elvetor.android.forceupdatesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elvetor.android.forceupdatesdk.libs.ConnectionDetector;
import com.elvetor.android.forceupdatesdk.libs.JSONfunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateSdk {
    private Activity mActivity;
    /**
     * Activity started when no update dialog is needed or when the user chooses Later; when null,
     * the current activity simply stays open.
     */
    private Class mClass;
    private OnUpdateCallback mListener;
    private String appPackageName;
    /**
     * Set before any lookup and reused as the cache key, so onPostExecute writes under the same
     * key that getDataFromCache reads.
     */
    private String mURL;
    private SharedPreferences CACHE;

    public ForceUpdateSdk(Activity mActivity, Class<?> cls) {
        this.mClass = cls;
        this.mActivity = mActivity;
        this.CACHE = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    /**
     * Setting the listener also starts the check, and calling it again runs the whole check again.
     */
    public void setOnForceUpdateListener(OnUpdateCallback listener) {
        this.mListener = listener;
        this.appPackageName = mActivity.getPackageName();
        if (ConnectionDetector.isConnected(mActivity)) {
            try {
                // Get Current Version
                PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(this.appPackageName, 0);
                // Build URL Curl Services
                mURL = "https://mlib.forceupdate.example/accessblocking/check.php?id=" + this.appPackageName + "&version=" + pInfo.versionName + "&os=android";

                // Because the key contains versionName, an entry stored for an older version is
                // never read after the app is updated.
                JSONObject json = getDataFromCache(mURL);
                if (json != null) { // Cache
                    Toast.makeText(mActivity, "Cached", Toast.LENGTH_SHORT).show();
                    showAlertForceUpdate(json);
                } else {
                    Toast.makeText(mActivity, "Curl", Toast.LENGTH_SHORT).show();
                    new GetJSONDataFromAPI().execute(mURL);
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        } else {
            // When offline, no stored response is consulted; the failure goes to the listener
            // before the toast.
            mListener.onCallbackFailure(mActivity.getString(R.string.force_update_sdk_error_internet_connect));
            Toast.makeText(mActivity, mActivity.getString(R.string.force_update_sdk_error_internet_connect), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get Data From Cache
     */
    public JSONObject getDataFromCache(String keyCacheURL) {
        JSONObject JSON = null;
        // A missing key yields the empty default, so nothing is parsed and null is returned.
        String data = CACHE.getString(keyCacheURL, "");
        if (!data.equals("")) {
            try {
                JSON = new JSONObject(data);
                // The stored timestamp is read as an expiry in epoch seconds: with a timestamp of
                // 1700 and a current time of 1800 the entry is dropped and a fresh fetch follows,
                // while a timestamp equal to the current time still counts as valid.
                long expire = Long.parseLong(JSON.getString("timestamp"));
                long current = System.currentTimeMillis() / 1000; // seconds
                if (expire < current) { // cache is expire
                    JSON = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return JSON;
    }

    /**
     * Async Task to get Data from API
     */
    private class GetJSONDataFromAPI extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs off the main thread; a null result from the helper ends up in the no-response
            // branch of onPostExecute.
            return JSONfunctions.getJSONfromURL(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // onPostExecute runs on the main thread, which is why toasts and dialogs can be shown
            // here.
            if (jsonObject != null) {
                try {
                    if (jsonObject.getInt("statusCode") == 200) {
                        // Only responses with statusCode 200 are stored. Other responses are
                        // reported to the listener with the server's statusDescription.
                        CACHE.edit().putString(mURL, jsonObject.toString()).apply();
                        showAlertForceUpdate(jsonObject);
                    } else {
                        mListener.onCallbackFailure(jsonObject.getString("statusDescription"));
                        Toast.makeText(mActivity, jsonObject.getString("statusDescription"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A response missing statusCode or statusDescription lands here and is
                    // reported as no response.
                    e.printStackTrace();
                    mListener.onCallbackFailure(mActivity.getString(R.string.force_update_sdk_error_not_response));
                    Toast.makeText(mActivity, mActivity.getString(R.string.force_update_sdk_error_not_response), Toast.LENGTH_SHORT).show();
                }
            } else {
                mListener.onCallbackFailure(mActivity.getString(R.string.force_update_sdk_error_not_response));
                Toast.makeText(mActivity, mActivity.getString(R.string.force_update_sdk_error_not_response), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Callback Interface Listener
     */
    public interface OnUpdateCallback {
        void onCallbackFailure(String msg);
    }

    //===================================================//
    //==================Custom Dialog====================//
    //===================================================//
    private void showAlertForceUpdate(JSONObject jsonObject) {
        // type_update stays empty when statusCode isn't 200 or a field is missing, which sends
        // control to the default branch.
        String type_update = "";
        String mMessage = mActivity.getString(R.string.force_update_sdk_message_default);
        try {
            if (jsonObject.getInt("statusCode") == 200) {
                type_update = jsonObject.getString("forceUpdate");
                mMessage = "Version: " + jsonObject.getString("softwareVersion");
                mMessage = mMessage + "\n\nWhat's new:\n" + jsonObject.getString("recentChange");
                mMessage = mMessage + "\nPublished: " + jsonObject.getString("datePublished");
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        }

        // Java tries every string case before default, whatever the order, so only values other
        // than "yes" and "optional" reach the navigation below.
        switch (type_update) {
            default:
                // No update required -> go to target activity
                if (mClass != null) {
                    mActivity.startActivity(new Intent(mActivity, mClass));
                    mActivity.finish();
                }
                break;
            case "yes":
            case "optional":
                final AlertDialog.Builder mAlert = new AlertDialog.Builder(mActivity);
                mAlert.setTitle(mActivity.getString(R.string.force_update_sdk_title));
                mAlert.setMessage(mMessage);
                // Back presses and outside taps can't close the dialog, so the user has to pick a
                // button.
                mAlert.setCancelable(false);
                // Set Button Positive
                mAlert.setPositiveButton(mActivity.getString(R.string.force_update_sdk_btn_update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Go To Play Store
                        if (mActivity.getPackageManager().getLaunchIntentForPackage(appPackageName) == null) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } else {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        // The current activity finishes after the store opens, so the flow never
                        // reaches the target activity from this button.
                        mActivity.finish();
                    }
                });
                // For "yes", the dialog has only the update button, so the user can't skip it.
                if (type_update.equals("yes")) {
                    // force update
                    mAlert.show();
                } else {
                    /*
                     * Optional Update
                     * can be denied
                     * Set Button Negative (Later)
                     */
                    mAlert.setNegativeButton(mActivity.getString(R.string.force_update_sdk_btn_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Go to target activity
                            dialog.dismiss();
                            // Later leads to the same navigation as the default branch, and a null
                            // target leaves the user on the current activity.
                            if (mClass != null) {
                                mActivity.startActivity(new Intent(mActivity, mClass));
                                mActivity.finish();
                            }
                        }
                    }).show();
                }
                break;
        }
    }
    //===================================================//
}
