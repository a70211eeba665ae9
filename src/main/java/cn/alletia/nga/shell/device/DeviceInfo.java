/*
 * Gathers device, network and app-install identifiers through static helpers that each take a
 * Context, look up a system service and return a plain value. Many String getters turn an absent
 * service, a disconnected network or a caught exception into an empty string, though some pass a
 * platform null straight through and getLastLocation returns null. Private helpers wrap the
 * service lookups, read an inode by reflection, read hardware addresses from network interfaces
 * and map the active network to a short code that getLocalIp branches on. No state is kept between
 * calls.
 */
package cn.alletia.nga.shell.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取设备相关信息.
 */
public final class DeviceInfo {

    /**
     * Reads a path's inode number by reflection on the hidden android.os.FileUtils. It builds an
     * empty FileStatus, invokes getFileStatus(path, status) on a new FileUtils instance, and reads
     * the status object's ino field only when that call returns true. A false result or any
     * reflection failure gives -1.
     */
    private static int getInode(String path) {
        try {
            Class<?> fileUtilsClass = Class.forName("android.os.FileUtils");
            Class<?> statusClass = Class.forName("android.os.FileUtils$FileStatus");
            Method getFileStatusMethod = fileUtilsClass.getMethod("getFileStatus", String.class, statusClass);
            Object status = statusClass.newInstance();
            Object result = getFileStatusMethod
                    .invoke(fileUtilsClass.newInstance(), path, status);
            if ((boolean) result) {
                return statusClass.getField("ino").getInt(status);
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 获取android id
     */
    public static String getAndroidId(Context context) {
        // Settings.Secure is asked first and Settings.System only when the secure value is null or
        // empty, so the result can still be null when both are unset.
        String val = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(val)) {
            val = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        }
        return val;
    }

    /**
     * 获取wifi bssid
     */
    public static String getWifiBssid(Context context) {
        // The BSSID is read only while the Wi-Fi NetworkInfo reports connected; disconnected Wi-Fi
        // or an empty BSSID yields "".
        ConnectivityManager conn = getConnectivityManager(context);
        NetworkInfo wifiInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo.isConnected()) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null && !TextUtils.isEmpty(info.getBSSID())) {
                return info.getBSSID();
            }
        }
        return "";
    }

    /**
     * GPS最后位置
     */
    public static Location getLastLocation(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
            // Only the GPS provider's cached fix is asked for, so no new location request is
            // started; a null manager or any exception, such as a missing location permission,
            // gives null.
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 获取设备id
     */
    public static String getDeviceId(Context context) {
        // "" comes back only when no TelephonyManager exists; otherwise its value is passed
        // through as is, which may be null, and exceptions from it are not caught here.
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager != null) {
            return telephonyManager.getDeviceId();
        }
        return "";
    }

    /**
     * 获取SubscriberId
     */
    public static String getSubscriberId(Context context) {
        // Same contract as getDeviceId: "" only for a missing TelephonyManager, otherwise the raw
        // platform value, and exceptions are not caught.
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager != null) {
            return telephonyManager.getSubscriberId();
        }
        return "";
    }

    /**
     * 获取ipv4地址
     */
    public static String getLocalIpv4(Context context) {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            // Interfaces and their addresses are walked in enumeration order and the first
            // non-loopback IPv4 address is returned at once; IPv6 addresses are skipped, and no
            // match or any Throwable gives "".
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
                        return ia.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取安装包的时间
     */
    public static String getAppInstallTime(Context context) {
        String currentVersionTime = "";
        // GINGERBREAD is API 9, so from API 10 up the package's firstInstallTime is returned as
        // decimal milliseconds, or "" when the package lookup fails.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo info;
            try {
                info = pm.getPackageInfo(packageName, 0);
                currentVersionTime = String.valueOf(info.firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
            }
        } else {
            // On API 9 and below the value is the inode number of the lib directory beside the
            // files directory, e.g. <data>/files leads to <data>/lib; a failed getInode gives
            // "-1".
            String dir = context.getFilesDir().getParent() + File.separator + "lib";
            currentVersionTime = String.valueOf(getInode(dir));
        }

        return currentVersionTime;
    }

    /**
     * 获取本机ip
     */
    public static String getLocalIp(Context context) {
        String type = getNetworkType(context);
        // "wi" is the Wi-Fi code from getNetworkType; WifiInfo holds the address as an int, which
        // Formatter.formatIpAddress turns into dotted IPv4 text.
        if ("wi".equals(type)) {
            return Formatter.formatIpAddress(getWifiManager(context).getConnectionInfo().getIpAddress());
        } else {
            String ipaddress = "";
            try {
                Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface networkInterface = en.nextElement();
                    Enumeration<InetAddress> enumIpAddress = networkInterface
                            .getInetAddresses();
                    while (enumIpAddress.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddress.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && (ipaddress.isEmpty() || ipaddress.contains(":"))) {
                            ipaddress = inetAddress.getHostAddress();
                            // Drops the scope suffix after %, so fe80::1%wlan0 becomes fe80::1.
                            if (ipaddress.contains("%")) {
                                ipaddress = ipaddress.substring(0, ipaddress.indexOf("%"));
                            }
                        }
                    }
                }
                return ipaddress;
            } catch (SocketException e) {
                e.printStackTrace();
                return "";
            }

        }
    }

    /**
     * 获取mac地址
     */
    public static String getMacAddress(Context context) {
        try {
            // From API 23 the MAC comes from interface hardware addresses, wlan0 first and then
            // eth0; older releases read WifiInfo.getMacAddress. Any exception gives "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return getWifiOrEthernetMac();
            }

            WifiManager wifi = getWifiManager(context);
            if (wifi != null && wifi.getConnectionInfo() != null) {
                return wifi.getConnectionInfo().getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取wifi ssid
     */
    public static String getWifiSsid(Context context) {
        ConnectivityManager conn = getConnectivityManager(context);
        NetworkInfo wifiInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Same connected-Wi-Fi check as getWifiBssid; the SSID is returned exactly as WifiInfo
        // reports it, with no quote trimming or other change.
        if (wifiInfo.isConnected()) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null && !TextUtils.isEmpty(info.getSSID())) {
                return info.getSSID();
            }
        }
        return "";
    }

    /**
     * 获取wifi扫描结果
     */
    public static String getWifiScanResults(Context context) {
        WifiManager wifi = getWifiManager(context);
        List<ScanResult> results = wifi.getScanResults();
        // A null or empty scan list gives ""; otherwise each result becomes an object with SSID,
        // BSSID and capabilities keys, all joined into one JSON array string, and a JSON failure
        // also gives "".
        if (results != null && results.size() > 0) {
            try {

                JSONArray ja = new JSONArray();
                for (ScanResult result : results) {
                    JSONObject jo = new JSONObject();
                    jo.put("SSID", result.SSID);
                    jo.put("BSSID", result.BSSID);
                    jo.put("capabilities", result.capabilities);
                    ja.put(jo);
                }
                return ja.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return "";
    }

    /**
     * 获取SimSerialNumber
     */
    public static String getSimSerialNumber(Context context) {
        try {
            // A null context or a missing TelephonyManager gives "", and any exception, such as a
            // missing permission, is caught; a null serial from the platform passes through.
            if (context != null) {
                TelephonyManager telephonyManager = getTelephonyManager(context);
                if (telephonyManager != null) {
                    return telephonyManager.getSimSerialNumber();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * 获取utdid
     */
    public static String getUtdid(Context context) {
        String utdid = "";
        try {
            // The class is looked up by name at run time, so this only yields a value when that
            // library is on the classpath; its static instance(Context) supplies an object whose
            // getValue() is the result. A missing class or any other Throwable leaves "".
            Class<?> utdidClientCls = Class.forName("com.ta.utdid2.device.UTUtdid");
            Object utdidClient = utdidClientCls.getMethod("instance", Context.class).invoke(null, context);
            utdid = (String) utdidClientCls.getMethod("getValue").invoke(utdidClient);
        } catch (ClassNotFoundException e) {
            Log.e("can not found class %s", "com.ta.utdid2.device.UTUtdid");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return utdid;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Unlike the static getSimSerialNumber this needs an instance and catches Throwable, so a null
     * TelephonyManager surfaces as a caught NullPointerException and yields "".
     */
    public String getSimSerialOrEmpty(Context context) {
        try {
            return getTelephonyManager(context).getSimSerialNumber();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static String getWifiOrEthernetMac() {
        // eth0 is tried only when wlan0 gives null or empty text, e.g. when no wlan0 interface
        // exists.
        String mac = getMacByInterface("wlan0");
        if (TextUtils.isEmpty(mac)) {
            mac = getMacByInterface("eth0");
        }
        return mac;
    }


    private static String getMacByInterface(String targetInterface) {
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // 遍历所有的网络接口
            for (NetworkInterface networkInterface : networkInterfaces) {
                // An empty target means no name filter, so the first enumerated interface decides;
                // otherwise names are matched ignoring case.
                if (!TextUtils.isEmpty(targetInterface)) {
                    // 如果网络接口的名字与给定的不符，则跳过
                    if (!networkInterface.getName().equalsIgnoreCase(targetInterface)) {
                        continue;
                    }
                }

                // 获取网络接口的Mac地址
                byte[] address = networkInterface.getHardwareAddress();
                // The first matching interface decides the result: a null hardware address returns
                // "" at once instead of trying later interfaces.
                if (address == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte b : address) {
                    // Masking with 0xFF turns a signed byte into 0..255, and a zero is prepended
                    // for values below 16, so every byte becomes two lowercase hex digits: -1
                    // becomes ff, 10 becomes 0a, and six bytes join as xx:xx:xx:xx:xx:xx.
                    int i = (b & 0xFF);
                    if (i / 16 == 0) {
                        buf.append(0);
                    }
                    // b & 0xFF就会提升到int类型的16进制，区分正负
                    buf.append(Integer.toHexString(i));
                    buf.append(":");
                }
                // An empty address array leaves the buffer empty, so "" is returned.
                if (buf.length() > 0) {
                    // 删除最后一个冒号
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no interface matches the name or the interface list could not be read.
        return "";
    }

    private static String getNetworkType(Context context) {
        NetworkInfo networkInfo;
        try {
            networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        } catch (Exception e) {
            networkInfo = null;
        }

        if (networkInfo == null) {
            return "";
        }
        // Maps the active network to the codes getLocalIp compares against: "wi" for Wi-Fi, "ed"
        // for mobile, "unknown" for any other type, and "" when there is no active network or the
        // lookup threw.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wi";
            case ConnectivityManager.TYPE_MOBILE:
                return "ed";
            default:
                return "unknown";
        }
    }


}
