/*
 * Answers whether the device is online by asking ConnectivityManager for the active network on
 * each call. No active network (null info) counts as offline.
 */
package ru.meldavia.customcomponents;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckInthernet {

    private Context context;

    public CheckInthernet(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
