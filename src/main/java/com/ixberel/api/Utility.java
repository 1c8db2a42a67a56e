package com.ixberel.api;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Device, manifest and crypto helpers of the SDK. The no-argument getters read Pati's context.
 */
public class Utility {
    /** What the SDK itself uses: HTTP, the network check, the Wi-Fi MAC, phone id and number, the account. */
    private static final String[] kRequiredPermissions = {
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.GET_ACCOUNTS,
    };

    private static Context context() {
        return Pati.getInstance().getContext();
    }

    /**
     * Returns false, after logging the first missing one, when the manifest lacks a permission the
     * SDK needs.
     */
    public static boolean checkPermissionsInManifest(Context context) {
        String[] requested;
        try {
            requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("libpatisdk", "[PATI] invalid application context");
            return false;
        }
        List<String> declared = Arrays.asList(requested != null ? requested : new String[0]);
        for (String permission : kRequiredPermissions) {
            if (!declared.contains(permission)) {
                Log.e("libpatisdk", "[PATI] AndroidManifest.xml needs uses-permission " + permission);
                return false;
            }
        }
        return true;
    }

    /**
     * Null when no network is connected. Otherwise the telephony device id, or the Wi-Fi MAC when
     * the device has none.
     */
    public static String getDeviceIdOrMac() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            return null;
        String id = getDeviceId();
        return (id != null && id.length() > 0) ? id : getWiFiMAC();
    }

    /**
     * The value of a meta-data entry of the application, as text; null when it is absent.
     */
    public static String getApplicationMetaData(Context context, String key) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (info.metaData == null || info.metaData.get(key) == null)
            return null;
        return info.metaData.get(key).toString();
    }

    public static String getPackageVersion() {
        try {
            PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** "" when the number is unknown or may not be read. */
    public static String getPhoneNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm.getLine1Number();
            return number != null ? number : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The first Google account of the device, "" when there is none. */
    public static String getMarketAccount() {
        Account[] accounts = AccountManager.get(context()).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }

    /** Null when the device has no id or it may not be read. */
    public static String getDeviceId() {
        try {
            TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getWiFiMAC() {
        WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        return info != null ? info.getMacAddress() : null;
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Lowercase hex digest of the UTF-8 text; null for an unknown algorithm. */
    public static String hashDataWithAlgorithm(String data, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(stringToByteArray(data));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            printStackTrace(e);
            return null;
        }
    }

    public static byte[] stringToByteArray(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    public static void printStackTrace(Exception e) {
        Log.e("libpatisdk", Log.getStackTraceString(e));
    }

    /**
     * The key that decrypts the SDK's hidden strings is not part of this code, so this always
     * throws and nothing hidden is decoded.
     */
    public static String decryptData(byte[] data, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        throw new InvalidKeyException("no " + algorithm + " key for the hidden data");
    }
}
