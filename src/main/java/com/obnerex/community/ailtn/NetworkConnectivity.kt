/*
 * Classifies the device's active network for analytics, using Android's deprecated NetworkInfo
 * API. getConnection sorts the active network into Wi-Fi, no network, or a mobile generation based
 * on the TelephonyManager network type. isConnected gives a simple yes or no.
 */
package com.obnerex.community.ailtn

import android.net.ConnectivityManager
import android.telephony.TelephonyManager

class NetworkConnectivity(
    private val connectivityManager: ConnectivityManager,
    private val telephonyManager: TelephonyManager
) {
    @Suppress("DEPRECATION", "KotlinConstantConditions")
    @SuppressWarnings("MagicNumber")
    fun getConnection(): Connection =
        when (connectivityManager.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_WIFI -> Connection.WiFi
            ConnectivityManager.TYPE_MOBILE -> {
                // Mobile subtypes are grouped by generation. Any type not listed, such as NR,
                // falls through to Unknown rather than 4G.
                when (telephonyManager.networkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN -> Connection.TwoG
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP -> Connection.ThreeG
                    TelephonyManager.NETWORK_TYPE_LTE -> Connection.FourG
                    else -> Connection.Unknown
                }
            }
            null -> Connection.NoConnection
            else -> Connection.Unknown
        }


    fun isConnected(): Boolean {
            // With no active network, this returns false. It also returns true while a connection
            // is still being set up.
            return connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
        }

    /**
     * InternalBridgeJsInterface turns each value into a label, for example ThreeG into "3G".
     */
    enum class Connection {
        Unknown,
        NoConnection,
        WiFi,
        TwoG,
        ThreeG,
        FourG
    }
}
