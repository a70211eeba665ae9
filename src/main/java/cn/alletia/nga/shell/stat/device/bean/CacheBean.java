/*
 * Holds one cached identifier: when it was cached, its value, its type id and a retry count. The
 * JSON constructor uses the opt getters, so a missing key becomes 0 or "" instead of throwing.
 */
package cn.alletia.nga.shell.stat.device.bean;

import org.json.JSONObject;

/**
 * One cached device identifier, stored by DeviceCache as JSON under "PCache" plus the type id.
 */
public class CacheBean {
    private long cacheTime;
    private String permissionValue;
    private int typeId;
    private int retryCount;

    /**
     * Leaves every field at 0 or null for the setters to fill.
     */
    public CacheBean() {}

    /**
     * Reads back the keys that DeviceCache.saveCache writes.
     */
    public CacheBean(JSONObject json) {
        // DeviceCacheTest forces expiry by writing 0 here, which reads back the same as a missing
        // key.
        cacheTime = json.optLong("cacheTime");
        permissionValue = json.optString("permissionValue");
        typeId = json.optInt("typeId");
        retryCount = json.optInt("retryCount");
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public String getPermissionValue() {
        return permissionValue;
    }

    public void setPermissionValue(String permissionValue) {
        this.permissionValue = permissionValue;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
