/*
 * Robolectric tests for the DeviceCache singleton. Each test grants or withholds permissions,
 * plants device values through shadows, and checks what getValue and getLocation return and what
 * lands in PrefsStore under "PCache" plus the type's tid. The tests show three sources in turn:
 * the in-memory CachedValues, the stored JSON entry with its cacheTime, and a fresh system read
 * once that entry has expired. Empty values are cached like real ones. Without the needed
 * permission nothing is read or stored.
 */
package cn.alletia.nga.shell.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.alletia.nga.shell.device.DeviceCache.IdType;
import cn.alletia.nga.shell.stat.config.AppContextHolder;

import com.ta.utdid2.device.UTUtdid;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceCacheTest {
    private Application app;
    /**
     * Every test instance gets the same singleton, so its static state has to be reset in setUp.
     */
    private final DeviceCache cache = DeviceCache.getInstance();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setAppContext(app);
        // Reflection covers every public field of CachedValues without naming them: String fields
        // go back to "" and all others, such as location, to null. This way no test sees values an
        // earlier test read into memory.
        for (Field field : DeviceCache.CachedValues.class.getFields()) {
            field.set(null, field.getType() == String.class ? "" : null);
        }
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * A missing entry makes getString return "", and the JSONObject constructor throws on it,
     * failing the test.
     */
    private JSONObject stored(IdType type) throws Exception {
        return new JSONObject(PrefsStore.getString("PCache" + type.tid, ""));
    }

    @Test
    public void everyIdTypeGivesTheDevicesValue() throws Exception {
        // All three permissions are granted so every id type here is readable. The wifi types also
        // need a connection, so one connected TYPE_WIFI NetworkInfo is installed as both the wifi
        // network and the active network.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // SSID, BSSID and IP_ADDR must echo these WifiInfo values.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "[ESS]", -70, 5180)));
        shadowOf(telephony()).setDeviceId("imei-1");
        shadowOf(telephony()).setSubscriberId("imsi-1");
        shadowOf(telephony()).setSimSerialNumber("sim-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // INSTALL_ID is expected to return this first install time as the decimal string "1234".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1234L;

        // The expected SSID includes the surrounding double-quote characters.
        assertEquals("\"home\"", cache.getValue(app, IdType.SSID));
        assertEquals("00:11:22:33:44:55", cache.getValue(app, IdType.BSSID));
        assertEquals("192.168.1.20", cache.getValue(app, IdType.IP_ADDR));
        // WIFI_LIST is a JSON array with one object per scan result, in the order given, so index
        // 1 is the cafe network.
        JSONArray networks = new JSONArray(cache.getValue(app, IdType.WIFI_LIST));
        assertEquals(2, networks.length());
        assertEquals("cafe", networks.getJSONObject(1).getString("SSID"));
        assertEquals("66:77:88:99:aa:bb", networks.getJSONObject(1).getString("BSSID"));
        assertEquals("imei-1", cache.getValue(app, IdType.IMEI));
        assertEquals("imsi-1", cache.getValue(app, IdType.IMSI));
        assertEquals("sim-1", cache.getValue(app, IdType.SIM_SERIAL_NUMBER));
        assertEquals("android-1", cache.getValue(app, IdType.ANDROID_ID));
        assertEquals("1234", cache.getValue(app, IdType.INSTALL_ID));
        // These three are compared with direct calls to DeviceInfo and UTUtdid rather than with
        // fixed strings.
        assertEquals(DeviceInfo.getMacAddress(app), cache.getValue(app, IdType.MAC_ADDRESS));
        assertEquals(DeviceInfo.getLocalIpv4(app), cache.getValue(app, IdType.IP_ADDR_V4));
        assertEquals(UTUtdid.instance(app).getValue(), cache.getValue(app, IdType.UTDID));
        // A successful read is also persisted, with the value under permissionValue.
        assertEquals("imsi-1", stored(IdType.IMSI).getString("permissionValue"));
    }

    @Test
    public void storedValueIsServedUntilItExpires() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony()).setDeviceId("imei-1");
        assertEquals("imei-1", cache.getValue(app, IdType.IMEI));

        // A changed device value does not show through, because the in-memory copy answers first.
        shadowOf(telephony()).setDeviceId("imei-2");
        assertEquals("imei-1", cache.getValue(app, IdType.IMEI));
        // With the in-memory IMEI cleared, the stored entry still answers imei-1 without a new
        // read.
        DeviceCache.CachedValues.imei = "";
        assertEquals("imei-1", cache.getValue(app, IdType.IMEI));

        // Backdating cacheTime to 0 expires the entry. The key PCache1004 has to be IMEI's entry
        // for the next read to return imei-2.
        PrefsStore.setString("PCache1004", stored(IdType.IMEI).put("cacheTime", 0).toString());
        assertEquals("imei-2", cache.getValue(app, IdType.IMEI));
        assertEquals("imei-2", stored(IdType.IMEI).getString("permissionValue"));
        // The fresh read rewrites the entry with the new value and a nonzero timestamp.
        assertTrue(stored(IdType.IMEI).getLong("cacheTime") > 0);
    }

    @Test
    public void emptyValueIsNotReadAgainBeforeItExpires() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // An empty subscriber id is cached like any other value, so the later imsi-1 is not seen
        // while that entry is current.
        shadowOf(telephony()).setSubscriberId("");
        assertEquals("", cache.getValue(app, IdType.IMSI));

        shadowOf(telephony()).setSubscriberId("imsi-1");
        assertEquals("", cache.getValue(app, IdType.IMSI));
    }

    @Test
    public void withoutPermissionNothingIsReadOrStored() {
        // No permission is granted: IMEI and UTDID both come back "", and no cache entry is
        // written under either key.
        shadowOf(telephony()).setDeviceId("imei-1");
        assertEquals("", cache.getValue(app, IdType.IMEI));
        assertEquals("", cache.getValue(app, IdType.UTDID));
        assertFalse(PrefsStore.contains("PCache1004"));
        assertFalse(PrefsStore.contains("PCache1012"));
    }

    @Test
    public void locationNeedsALocationPermission() {
        // A GPS last-known fix is planted, but without a location permission getLocation still
        // returns null.
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(31.2);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        assertNull(cache.getLocation(app));

        // Coarse permission alone is enough to read the GPS fix. The returned Location is the same
        // object held in CachedValues.location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(31.2, cache.getLocation(app).getLatitude(), 0);
        assertSame(cache.getLocation(app), DeviceCache.CachedValues.location);
    }
}
