package br.com.obvitro.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

public class NetworkHandler {

    /* Network Connection */

    public static boolean isNetworkReachable(Context iContext) {
        ConnectivityManager mManager = (ConnectivityManager) iContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo current = mManager.getActiveNetworkInfo();
        if (current == null) {
            return false;
        }
        return (current.getState() == NetworkInfo.State.CONNECTED);
    }

    //	==> possible types:
    //	ConnectivityManager.TYPE_DUMMY 			// Dummy data connection
    //  ConnectivityManager.TYPE_ETHERNET 		// The Ethernet data connection
    //  ConnectivityManager.TYPE_WIFI 			// The Wi-Fi data connection
    //  ConnectivityManager.TYPE_MOBILE 		// The Mobile data connection
    //  ConnectivityManager.TYPE_MOBILE_DUN		// A DUN-specific Mobile data connection (3G and up - HTTP tethering over Wi-Fi/Bluetooth)
    //  ConnectivityManager.TYPE_MOBILE_HIPRI	// A High Priority Mobile data connection (Same as mobile, but telephony will not track to see if data is disabled (APN Type)
    //  ConnectivityManager.TYPE_MOBILE_MMS		// An MMS-specifiv Mobile data connection
    //  ConnectivityManager.TYPE_MOBILE_SUPL	// A SUPL-specific Mobile data connection (Secure User Plane Location)
    //  ConnectivityManager.TYPE_WIMAX			// The WiMAX data connection
    //  ConnectivityManager.TYPE_PROXY			// Fake data connection to be used for back-ended connection
    public static int getActiveNetwork(Context iContext) {
        ConnectivityManager mManager = (ConnectivityManager) iContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo current = mManager.getActiveNetworkInfo();

        if (current == null) {
            return -1;
        }

        return current.getType();
    }

    public static boolean sendPing(String iHost) {
        boolean sent = false;
        try {
            if (iHost != null) {
                InetAddress address = InetAddress.getByName(iHost);
                sent = address.isReachable(5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sent;
    }
}
