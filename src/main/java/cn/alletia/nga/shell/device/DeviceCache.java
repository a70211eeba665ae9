/*
 * Reads device and network identifiers on demand and caches each one at two levels, so the lookups
 * in DeviceInfo run rarely. getValue sends an IdType to a private getter. Each getter first
 * returns its static CachedValues field if that field is non-empty. Otherwise it loads a
 * JSON-encoded CacheBean from PrefsStore and asks needsRefresh whether to read the value again; a
 * fresh read, gated by runtime permissions for most types, is saved back and usually copied into
 * the static field. Location is cached in memory only, and each string getter returns an empty
 * string rather than null.
 */
package cn.alletia.nga.shell.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import cn.alletia.nga.shell.stat.device.bean.CacheBean;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceCache {
    private static final String CACHE_TAG = "PCache";
    /**
     * The PrefsStore key is this prefix followed by the type's tid, so BSSID (1000) is stored
     * under "PCache1000".
     */
    private static final String CACHE_KEY_PREFIX = "PCache";

    /**
     * A stored value lives for 30 × 60 × 1000 = 1,800,000 ms, counted from the bean's cacheTime.
     */
    private static final long CACHE_TTL_MS = 30 * 60 * 1000;
    /**
     * An empty stored value is read early only while retryCount is below this. createCache starts
     * at 1 and saveCache only adds, so a stored empty value normally waits for expiry.
     */
    private static final int MAX_RETRY_COUNT = 1;

    private static final class InstanceHolder {
        /**
         * Built when InstanceHolder is first touched by getInstance, so creation is lazy and JVM
         * class initialisation runs it once.
         */
        private static DeviceCache INSTANCE = new DeviceCache();
    }

    public static DeviceCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each constant's tid is written into CacheBean.typeId and appended to the storage key.
     */
    public enum IdType {
        BSSID(1000),
        SSID(1001),
        MAC_ADDRESS(1002),
        WIFI_LIST(1003),
        IMEI(1004),
        IMSI(1005),
        IP_ADDR(1006),
        SIM_SERIAL_NUMBER(1008),
        ANDROID_ID(1009),
        INSTALL_ID(1010),
        IP_ADDR_V4(1011),
        UTDID(1012);

        private IdType(int tid) {
            this.tid = tid;
        }
        public int tid;
    }

    /**
     * Process-wide memory level, checked before PrefsStore; an empty string means "not known
     * here", so the getters fall through to the stored bean.
     */
    public static class CachedValues {
        public static String imei = "";
        public static String imsi = "";
        public static String androidId = "";
        public static String installId = "";
        public static String simSerialNumber = "";
        public static String ssid = "";
        public static String bssid = "";
        public static String macAddress = "";
        public static String ipAddr = "";
        public static String ipAddrV4 = "";

        public static String wifiList = "";
        public static String utdid = "";
        /**
         * Set only by getLocation, and only to a non-null result.
         */
        public static Location location;
    }

    private DeviceCache() {}

    /**
     * The switch has a case for all twelve IdType constants; a null idType throws
     * NullPointerException from the switch itself.
     */
    public String getValue(Context context, IdType idType) {
        String value = "";
        switch (idType) {
            case IMEI:
                value = getImei(context);
                break;
            case IMSI:
                value = getImsi(context);
                break;
            case IP_ADDR:
                value = getIpAddr(context);
                break;
            case SSID:
                value = getSsid(context);
                break;
            case BSSID:
                value = getBssid(context);
                break;
            case WIFI_LIST:
                value = getWifiList(context);
                break;
            case MAC_ADDRESS:
                value = getMacAddress(context);
                break;
            case ANDROID_ID:
                value = getAndroidId(context);
                break;
            case INSTALL_ID:
                value = getInstallId(context);
                break;
            case SIM_SERIAL_NUMBER:
                value = getSimSerialNumber(context);
                break;
            case IP_ADDR_V4:
                value = getIpAddrV4(context);
                break;
            case UTDID:
                value = getUtdid(context);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Restarts the TTL window and clears retryCount on the in-memory bean only; the change reaches
     * PrefsStore only if saveCache later writes this bean.
     */
    private void resetCache(CacheBean cacheBean) {
        if (cacheBean != null) {
            cacheBean.setCacheTime(System.currentTimeMillis());
            cacheBean.setRetryCount(0);
        }
    }

    /**
     * Once a non-null Location is stored it is returned for the rest of the process without
     * rechecking. A null result leaves the field null, so the next call tries again; either fine
     * or coarse location permission is enough.
     */
    public Location getLocation(Context context) {
        if (CachedValues.location != null) {
            return CachedValues.location;
        }
        if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            CachedValues.location = DeviceInfo.getLastLocation(context);
        }
        return CachedValues.location;
    }

    /*
     * true when there is no cache, the cached value is empty and not yet retried,
     * or the cache has expired (which also resets it)
     */
    private boolean needsRefresh(CacheBean cacheBean) {
        // A missing bean, meaning nothing stored or JSON that loadCache could not parse, always
        // needs a read.
        if (cacheBean == null) {
            return true;
        }
        boolean expired = false;
        // Example: cacheTime 1,000,000 and now 2,800,001 give 1,800,001, which exceeds 1,800,000,
        // so the bean is expired.
        if (System.currentTimeMillis() - cacheBean.getCacheTime() > CACHE_TTL_MS) {
            expired = true;
        }

        // A bean read back with value "" and retryCount 0 refreshes at once, while one with
        // retryCount 1 waits for the 30-minute expiry.
        if (TextUtils.isEmpty(cacheBean.getPermissionValue()) && !expired
                && cacheBean.getRetryCount() < MAX_RETRY_COUNT) {
            return true;
        }

        // The bean is reset before returning, so the saveCache that follows writes retryCount 0 +
        // 1 = 1 with the new cacheTime.
        if (expired) {
            resetCache(cacheBean);
            return true;
        }

        // Reached for a fresh non-empty value, or an empty one already retried; the caller then
        // uses the stored value.
        return false;
    }

    private CacheBean createCache(IdType idType, String value) {
        CacheBean cacheBean = new CacheBean();
        cacheBean.setCacheTime(System.currentTimeMillis());
        cacheBean.setTypeId(idType.tid);
        cacheBean.setPermissionValue(value);
        // Starting at 1 means an empty first read is not read again until expiry.
        cacheBean.setRetryCount(1);
        return cacheBean;
    }

    /**
     * Writes the bean as JSON with cacheTime, permissionValue, typeId and retryCount under the
     * prefix plus typeId. On a JSONException the trace is printed and nothing is written, so any
     * earlier entry stays.
     */
    private void saveCache(CacheBean cacheBean, IdType idType, String value) {
        if (cacheBean == null) {
            cacheBean = createCache(idType, value);
        } else {
            // An existing bean keeps its cacheTime and takes the value just read.
            cacheBean.setPermissionValue(value);
            // Each write through an existing bean adds one, so retryCount counts reads since the
            // last reset.
            cacheBean.setRetryCount(cacheBean.getRetryCount() + 1);
        }
        try {
            JSONObject json = new JSONObject();
            json.put("cacheTime", cacheBean.getCacheTime());
            json.put("permissionValue", cacheBean.getPermissionValue());
            json.put("typeId", cacheBean.getTypeId());
            json.put("retryCount", cacheBean.getRetryCount());
            String result = json.toString();
            PrefsStore.setString(CACHE_KEY_PREFIX + cacheBean.getTypeId(), result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when nothing is stored or the stored text fails to parse, which needsRefresh
     * treats as "read now".
     */
    private CacheBean loadCache(IdType idType) {
        String json = PrefsStore.getString(CACHE_KEY_PREFIX + idType.tid, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                return new CacheBean(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runtime permission checks apply from API 23 (M). Below that the method reports true without
     * checking, because permissions there are granted at install.
     */
    private boolean hasPermission(Context context, String permission) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Shared getter pattern: memory field, then stored bean, then a fresh DeviceInfo read saved to
     * both levels. If a refresh is due but permissions are missing, nothing is saved and "" is
     * returned, even when a stale stored value exists.
     */
    private String getBssid(Context context) {
        String bssid = "";
        if (TextUtils.isEmpty(CachedValues.bssid)) {
            CacheBean cacheBean = loadCache(IdType.BSSID);
            try {
                if (needsRefresh(cacheBean)) {
                    // BSSID and SSID need both Wi-Fi and network state permissions.
                    if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) &&
                            hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                        bssid = DeviceInfo.getWifiBssid(context);
                        saveCache(cacheBean, IdType.BSSID, bssid);
                        // An empty read leaves the memory field empty, so later calls keep
                        // returning to PrefsStore, where that empty value is served until expiry.
                        CachedValues.bssid = bssid;
                    }
                } else if (cacheBean != null) {
                    // The stored value is not copied into CachedValues, so each call in this state
                    // reloads and parses the PrefsStore entry.
                    bssid = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            bssid = CachedValues.bssid;
        }
        // A null from DeviceInfo or the bean becomes "", so callers never see null.
        return bssid == null?"":bssid;
    }

    private String getImei(Context context) {
        String imei = "";
        if (TextUtils.isEmpty(CachedValues.imei)) {
            CacheBean cacheBean = loadCache(IdType.IMEI);
            try {
                if (needsRefresh(cacheBean)) {
                    // IMEI, IMSI, SIM serial and UTDID all share the READ_PHONE_STATE gate.
                    if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                        imei =  DeviceInfo.getDeviceId(context);
                        saveCache(cacheBean, IdType.IMEI, imei);
                        CachedValues.imei = imei;
                    }
                } else if (cacheBean != null) {
                    imei = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            imei = CachedValues.imei;
        }
        return imei == null?"":imei;
    }

    private String getImsi(Context context) {
        String imsi = "";
        if (TextUtils.isEmpty(CachedValues.imsi)) {
            CacheBean cacheBean = loadCache(IdType.IMSI);
            try {
                if (needsRefresh(cacheBean)) {
                    if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                        imsi = DeviceInfo.getSubscriberId(context);
                        saveCache(cacheBean, IdType.IMSI, imsi);
                        CachedValues.imsi = imsi;
                    }
                } else if (cacheBean != null) {
                    imsi = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            imsi = CachedValues.imsi;
        }
        return imsi == null?"":imsi;
    }

    private String getInstallId(Context context) {
        String installId = "";
        if (TextUtils.isEmpty(CachedValues.installId)) {
            CacheBean cacheBean = loadCache(IdType.INSTALL_ID);
            try {
                if (needsRefresh(cacheBean)) {
                    // No permission gate: on refresh the install id is always read, from
                    // DeviceInfo.getAppInstallTime.
                    installId = DeviceInfo.getAppInstallTime(context);
                    saveCache(cacheBean, IdType.INSTALL_ID, installId);
                    CachedValues.installId = installId;
                } else if (cacheBean != null) {
                    installId = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            installId = CachedValues.installId;
        }
        return installId == null?"":installId;
    }

    private String getIpAddr(Context context) {
        String ipAddr = "";
        if (TextUtils.isEmpty(CachedValues.ipAddr)) {
            CacheBean cacheBean = loadCache(IdType.IP_ADDR);
            try {
                if (needsRefresh(cacheBean)) {
                    // IP addresses, MAC and the Wi-Fi list need only ACCESS_WIFI_STATE.
                    if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                        ipAddr = DeviceInfo.getLocalIp(context);
                        saveCache(cacheBean, IdType.IP_ADDR, ipAddr);
                        CachedValues.ipAddr = ipAddr;
                    }
                } else if (cacheBean != null) {
                    ipAddr = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ipAddr = CachedValues.ipAddr;
        }
        return ipAddr == null?"":ipAddr;
    }

    private String getIpAddrV4(Context context) {
        String ipAddr = "";
        if (TextUtils.isEmpty(CachedValues.ipAddrV4)) {
            CacheBean cacheBean = loadCache(IdType.IP_ADDR_V4);
            try {
                if (needsRefresh(cacheBean)) {
                    if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                        ipAddr = DeviceInfo.getLocalIpv4(context);
                        saveCache(cacheBean, IdType.IP_ADDR_V4, ipAddr);
                    }
                } else if (cacheBean != null) {
                    ipAddr = cacheBean.getPermissionValue();
                }
                // Unlike most getters, the memory field is set on every normal path, including
                // from the stored bean. After one call with a non-empty value, later calls skip
                // PrefsStore.
                CachedValues.ipAddrV4 = ipAddr;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ipAddr = CachedValues.ipAddrV4;
        }
        return ipAddr == null?"":ipAddr;
    }

    private String getMacAddress(Context context) {
        String macAddr = "";
        if (TextUtils.isEmpty(CachedValues.macAddress)) {
            CacheBean cacheBean = loadCache(IdType.MAC_ADDRESS);
            try {
                if (needsRefresh(cacheBean)) {
                    if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                        // The MAC comes from DeviceInfo.getMacAddress and is cached under tid
                        // 1002.
                        macAddr = DeviceInfo.getMacAddress(context);
                        saveCache(cacheBean, IdType.MAC_ADDRESS, macAddr);
                        CachedValues.macAddress = macAddr;
                    }
                } else if (cacheBean != null) {
                    macAddr = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            macAddr = CachedValues.macAddress;
        }
        return macAddr == null?"":macAddr;
    }

    private String getSsid(Context context) {
        String ssid = "";
        if (TextUtils.isEmpty(CachedValues.ssid)) {
            CacheBean cacheBean = loadCache(IdType.SSID);
            try {
                if (needsRefresh(cacheBean)) {
                    if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) &&
                            hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                        // The SSID string is stored exactly as DeviceInfo.getWifiSsid returns it.
                        ssid = DeviceInfo.getWifiSsid(context);
                        saveCache(cacheBean, IdType.SSID, ssid);
                        CachedValues.ssid = ssid;
                    }
                } else if (cacheBean != null) {
                    ssid = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            ssid = CachedValues.ssid;
        }
        return ssid == null?"":ssid;
    }

    private String getSimSerialNumber(Context context) {
        String simSerialNumber = "";
        if (TextUtils.isEmpty(CachedValues.simSerialNumber)) {
            CacheBean cacheBean = loadCache(IdType.SIM_SERIAL_NUMBER);
            try {
                if (needsRefresh(cacheBean)) {
                    if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                        // The SIM serial number is read through DeviceInfo once READ_PHONE_STATE
                        // is granted.
                        simSerialNumber =  DeviceInfo.getSimSerialNumber(context);
                        saveCache(cacheBean, IdType.SIM_SERIAL_NUMBER, simSerialNumber);
                        CachedValues.simSerialNumber = simSerialNumber;
                    }
                } else if (cacheBean != null) {
                    simSerialNumber = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            simSerialNumber = CachedValues.simSerialNumber;
        }
        return simSerialNumber == null?"":simSerialNumber;
    }

    private String getAndroidId(Context context) {
        String androidId = "";
        if (TextUtils.isEmpty(CachedValues.androidId)) {
            CacheBean cacheBean = loadCache(IdType.ANDROID_ID);
            try {
                if (needsRefresh(cacheBean)) {

                    // Like the install id, the Android id is read without any permission check.
                    androidId =  DeviceInfo.getAndroidId(context);
                    saveCache(cacheBean, IdType.ANDROID_ID, androidId);
                    CachedValues.androidId = androidId;
                } else if (cacheBean != null) {
                    androidId = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            androidId = CachedValues.androidId;
        }
        return androidId == null?"":androidId;
    }

    private String getUtdid(Context context) {
        String utdid = "";
        if (TextUtils.isEmpty(CachedValues.utdid)) {
            CacheBean cacheBean = loadCache(IdType.UTDID);
            try {
                if (needsRefresh(cacheBean)) {
                    if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                        utdid = DeviceInfo.getUtdid(context);
                        saveCache(cacheBean, IdType.UTDID, utdid);
                    }
                } else if (cacheBean != null) {
                    utdid = cacheBean.getPermissionValue();
                }
                // As in getIpAddrV4, the memory field takes whichever value this call produced. An
                // exception thrown earlier skips this line and leaves the field unchanged.
                CachedValues.utdid = utdid;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            utdid = CachedValues.utdid;
        }
        return utdid == null?"":utdid;
    }

    private String getWifiList(Context context) {
        String wifiList = "";
        if (TextUtils.isEmpty(CachedValues.wifiList)) {
            CacheBean cacheBean = loadCache(IdType.WIFI_LIST);
            try {
                if (needsRefresh(cacheBean)) {
                    if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                        // Scan results are kept as one string in the same bean format as the
                        // single identifiers.
                        wifiList =  DeviceInfo.getWifiScanResults(context);
                        saveCache(cacheBean, IdType.WIFI_LIST, wifiList);
                        CachedValues.wifiList = wifiList;
                    }
                } else if (cacheBean != null) {
                    wifiList = cacheBean.getPermissionValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            wifiList = CachedValues.wifiList;
        }
        return wifiList == null?"":wifiList;
    }
}
