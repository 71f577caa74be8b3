/*
 * Static helpers that share no state: a hex digest over three joined strings, a weight for a
 * location provider, zipping files and POSTing one file over HTTP, time formatting, a per-install
 * GUID and a coordinate check. getDeviceInfo is the only method that writes anything lasting, and
 * it relies on the default shared preferences to keep its value across runs.
 */
package com.ixnoria.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers of the SDK.
 */
public class AlUtility {

    /**
     * Hex SHA-1 of the three strings joined, used to sign register and authenticate requests.
     */
    public static String sha1Concat(String a, String b, String c)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // The parts are joined with no separator, so only the concatenation counts: ("ab","c","")
        // and ("a","bc","") give the same digest.
        byte[] digest = md.digest((a + b + c).getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte x : digest) {
            // Masking with 0xff turns a negative byte such as -1 into 255, which prints as "ff";
            // "%02x" pads each byte to two digits, so a 20-byte SHA-1 always gives 40 lowercase
            // hex characters.
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /**
     * Location type stored with each row: 30 for GPS, 20 for fused, 10 for network fixes
     * (including those of an outside positioning service), 0 for anything else.
     */
    public static int getProviderWeight(String provider, boolean aps, boolean skyhook, int apsType) {
        // GPS is checked first and wins over the flags, so a GPS fix is weighted 30 even when aps
        // is true; a null provider fails every equals and falls through to the flags.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            return 30;
        }
        if ("fused".equals(provider)) {
            return 20;
        }
        // Either flag alone is enough: a "passive" provider with aps true gives 10, and with both
        // flags false it gives 0.
        if (aps || skyhook || LocationManager.NETWORK_PROVIDER.equals(provider)) {
            return 10;
        }
        return 0;
    }

    /**
     * Writes each path, in array order, into a new archive at zipFile as one entry named by the
     * text after its last '/'. Two paths with the same file name in different folders give a
     * duplicate entry name, which ZipOutputStream refuses with a ZipException.
     */
    public static void zipFiles(String[] files, String zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            byte[] buffer = new byte[4096];
            for (String file : files) {
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    out.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf('/') + 1)));
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * POSTs the file's bytes to url and returns the HTTP status, or -1 if the upload fails.
     */
    public static int uploadFile(String path, String url) {
        // Everything is inside one try, so a malformed URL, a missing file or a failed connect all
        // come back as -1; any HTTP status, 4xx and 5xx included, is returned as it is.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = conn.getOutputStream();
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            } finally {
                in.close();
                // The request body must be closed before getResponseCode, which then waits for the
                // server's reply.
                os.close();
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            return code;
        } catch (IOException e) {
            return -1;
        }
    }

    public static String formatTime(long ms) {
        // Uses the default time zone and a new formatter on every call; for example, 0 formats as
        // "1970-01-01 00:00:00" in UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    /**
     * A GUID for this installation, made once and kept in the default preferences.
     */
    public static String getDeviceInfo(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String guid = prefs.getString("guid", null);
        // Only the first call on an install creates the value; commit stores it synchronously, and
        // every later call returns the stored string until app data is cleared.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("guid", guid).commit();
        }
        return guid;
    }

    public static boolean isValidLatLng(double lat, double lng) {
        // The bounds are inclusive, so the poles and ±180 pass; exactly (0,0) is refused, and so
        // is NaN, because every comparison with NaN is false. (0, 0.0001) passes.
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && !(lat == 0 && lng == 0);
    }
}
