/*
 * Checks a remote service to learn whether the running app version must or may be updated, then
 * shows an update dialog or moves on. setOnForceUpdateListener builds a request URL from the
 * package name and version name. It reuses a cached, unexpired JSON response from the default
 * SharedPreferences, or fetches one on a background task that caches any 200 response under the
 * same URL key. showAlertForceUpdate reads forceUpdate: "yes" and "optional" open a dialog, and
 * anything else counts as already up to date. When a target class was given, moving on starts it
 * and finishes the activity; otherwise the callback is told.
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

import com.elvetor.android.forceupdatesdk.libs.API;
import com.elvetor.android.forceupdatesdk.libs.ConnectionDetector;
import com.elvetor.android.forceupdatesdk.libs.JSONfunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateSdk {

    /**
     * Default preferences used as a cache that maps each request URL to its response JSON text.
     */
    private SharedPreferences CACHE;
    /**
     * The cache key that onPostExecute writes under, so it must be set before the task is started.
     */
    private String mURL;
    private String appPackageName;

    private OnUpdateCallback mListener;
    /**
     * Activity started when the user may continue; when null, callbacks are used instead.
     */
    private Class mClass;
    private Activity mActivity;


    public ForceUpdateSdk(Activity activity, Class<?> intentClass) {
        this.mClass = intentClass;
        this.mActivity = activity;
        CACHE = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Registering the callback also runs the whole check, so nothing is checked until this is
     * called and the listener must be non-null before any result arrives.
     */
    public void setOnForceUpdateListener(OnUpdateCallback mCallback) {
        mListener = mCallback;
        appPackageName = mActivity.getPackageName();

        if (ConnectionDetector.isConnected(mActivity)) {
            try {
                PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(appPackageName, 0);

                // The version name is part of the URL and so of the cache key, so after an app
                // update old cached entries no longer match.
                mURL = API.FORCE_UPDATE_SDK_URL + appPackageName + "&version=" + pInfo.versionName + "&os=android";

                // A valid cache hit skips the network entirely.
                JSONObject json = getDataFromCache(mURL);
                if (json != null) {
                    showAlertForceUpdate(json);
                } else {
                    new GetJSONDataFromAPI().execute(mURL);
                }

            } catch (Exception er) {
                er.printStackTrace();
            }


        } else {
            // The codes passed to onCallbackFailure are this SDK's own: 402 no connection, 401
            // server-reported failure, 403 no usable response.
            mListener.onCallbackFailure("Error : No internet connection.", 402); // 402 NoConnection
        }
    }

    /**
     * Returns the cached response only while its "timestamp" (Unix seconds) is not in the past,
     * otherwise null; e.g. timestamp 500 with current time 600 gives null and a fresh fetch
     * follows.
     */
    public JSONObject getDataFromCache(String keyCacheURL) {

        JSONObject JSON = null;
        String data = CACHE.getString(keyCacheURL, "");

        // The empty default means the key was never cached.
        if (!data.equals("")) {
            try {
                JSON = new JSONObject(data);
                // A non-numeric "timestamp" is not caught as JSONException; NumberFormatException
                // propagates to the caller's catch. A missing one is caught below and keeps the entry.
                long expire = Long.parseLong(JSON.getString("timestamp"));
                // Milliseconds divided by 1000 so both sides are in seconds.
                long current = (System.currentTimeMillis() / 1000);

                if (expire < current) {
                    JSON = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return JSON;

    }

    // Class with extends AsyncTask class
    private class GetJSONDataFromAPI extends AsyncTask<String, Void, JSONObject> {

        /**
         * Runs on a worker thread; the possibly null result goes to onPostExecute on the main
         * thread.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            // Get Data from API
            return JSONfunctions
                    .getJSONfromURL(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    // Only statusCode 200 is cached and shown; any other reports statusDescription
                    // as 401, and a missing statusCode ends in 403 via the catch.
                    if (jsonObject.getInt("statusCode") == 200) {

                        CACHE.edit().putString(mURL, jsonObject.toString()).apply();
                        showAlertForceUpdate(jsonObject);

                    } else {
                        mListener.onCallbackFailure(jsonObject.getString("statusDescription"), 401); //401 Failure
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mListener.onCallbackFailure("Error : No response from server.", 403); //403 No response
                }
            } else {
                mListener.onCallbackFailure("Error : No response from server.", 403); //403 No response
            }
        }
    }

    /**
     * None of these is called when the user taps Update or when a target class is started instead.
     */
    public interface OnUpdateCallback {
        /**
         * Callback user click later to start activity by json response.
         */
        void onCallbackLater();

        /**
         * Callback when user already update application.
         */
        void onCallbackUpdateAlready();

        /**
         * Failure of verification.
         *
         * @param message (String)
         */
        void onCallbackFailure(String message, int statusCode);
    }


    private void showAlertForceUpdate(JSONObject json) {
        // Stays empty unless a 200 response supplies forceUpdate, so any failed read falls to the
        // default branch.
        String isForce = "";
        String message = "Version Update Available";

        try {
            if (json.getInt("statusCode") == 200) {

                isForce = json.getString("forceUpdate");

                // If a later field is missing, isForce is already set and the dialog shows the
                // partly built message.
                message = "Version: " + json.getString("softwareVersion");
                message += "\n\nWhat's new:\n" + json.getString("recentChange");
                message += "\nPublished: " + json.getString("datePublished");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "yes" gives a dialog with only Update, "optional" adds Later, and any other value, e.g.
        // "no", is treated as already updated.
        switch (isForce) {
            case "yes":
            case "optional":

                AlertDialog.Builder mAlert = new AlertDialog.Builder(mActivity);
                mAlert.setTitle("Update Available");
                mAlert.setMessage(message);
                // Back press or an outside tap cannot dismiss it, so the user must pick a button.
                mAlert.setCancelable(false);

                mAlert.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (mActivity.getPackageManager().getLaunchIntentForPackage(appPackageName) == null)
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        else
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                        // The calling activity is closed after handing off to the store.
                        mActivity.finish();
                    }
                });

                if (isForce.equals("yes")) {
                    mAlert.show();
                } else {
                    mAlert.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mClass != null) {
                                mActivity.startActivity(new Intent(mActivity, mClass));
                                mActivity.finish();
                            } else {
                                mListener.onCallbackLater();
                            }
                        }
                    }).show();
                }

                break;

            default:
                // Same continuation as Later in the optional dialog.
                if (mClass != null) {
                    mActivity.startActivity(new Intent(mActivity, mClass));
                    mActivity.finish();
                } else {
                    mListener.onCallbackUpdateAlready();
                }
                break;
        }
    }
}
