/*
 * Holds the Play Store install referrer details for the app in a single shared instance, caching
 * them through SharedPrefUtil. The instance is built when the class loads, using AppGlobal's
 * context. Its constructor first tries the cached JSON, and only if that is missing or unreadable
 * does it open an InstallReferrerClient connection. The connection result arrives asynchronously,
 * so right after getInstance the details can still be null and the response code 0 until the setup
 * callback runs.
 */
package com.elverio.util;

import android.content.Context;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.elverio.asobo.acosys.AppGlobal;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class PlayInstallReferrer {
    private static final PlayInstallReferrer self = new PlayInstallReferrer(AppGlobal.getAppContext());
    /**
     * Same text as SharedPrefUtil.PREF_KEY_INSTALL_REFERRER_DETAILS, so both constants name the
     * same stored entry.
     */
    private static final String SHARED_PREFERENCE_KEY = "install_referrer_details";

    private final Gson gson = new Gson();
    private ReferrerDetails referrerDetails;
    private int responseCode;
    private SharedPrefUtil sharedPreference;

    private PlayInstallReferrer(Context appContext) {
        this.sharedPreference = new SharedPrefUtil(appContext);

        // See if cached referrer details exist in shared preferences
        String savedDetailsJson = this.sharedPreference.getDataByString(SHARED_PREFERENCE_KEY);
        // SharedPrefWrapper returns an empty string for a missing entry, so both null and empty
        // mean nothing is cached.
        if (null != savedDetailsJson && !savedDetailsJson.equals("")) {
            try {
                this.referrerDetails = this.gson.fromJson(savedDetailsJson, ReferrerDetails.class);
            } catch (Exception e) {
                this.referrerDetails = null;
                e.printStackTrace();
            }
        }

        if (referrerDetails == null) {
            // Try and get referrerDetails from PlayStore
            this.getInstallReferrerForPlayStore(appContext);
        }
    }

    /**
     * Fetches the install referrer details from the Play Store and caches them in shared preferences.
     *
     * @param appContext
     */
    private void getInstallReferrerForPlayStore(Context appContext) {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(appContext).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // responseCode is recorded for every outcome, but details are saved only on OK;
                // every branch ends the connection afterwards.
                PlayInstallReferrer.this.responseCode = responseCode;
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    // Connection established
                    try {
                        PlayInstallReferrer.this.referrerDetails = referrerClient.getInstallReferrer();

                        PlayInstallReferrer.this.referrerDetails.getInstallReferrer();
                        // Saving the JSON lets the next start of the app skip the Play Store
                        // connection.
                        PlayInstallReferrer.this.sharedPreference.setDataByString(SHARED_PREFERENCE_KEY, PlayInstallReferrer.this.gson.toJson(referrerDetails));

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } finally {
                        referrerClient.endConnection();
                    }
                } else {
                    referrerClient.endConnection();
                }
            }

        });
    }

    public static PlayInstallReferrer getInstance() {
        return self;
    }

    public ReferrerDetails getReferrerDetails() {
        return this.referrerDetails;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public boolean hasReferrerDetails(){
        return this.referrerDetails != null;
    }

}
