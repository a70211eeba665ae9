/*
 * Robolectric tests for PrefsStore. The first test covers typed values, the two counters, remove
 * and clear. The second forces the legacy-file migration and checks that it copies old keys
 * without overwriting current ones and is guarded by a stored flag.
 */
package cn.alletia.nga.shell.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import cn.alletia.nga.shell.stat.config.AppContextHolder;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setAppContext(app);
    }

    @Test
    public void typedValuesCountersAndRemoval() {
        PrefsStore.setString("s", "v");
        PrefsStore.setLong("l", 7L);
        PrefsStore.setBoolean("b", true);
        PrefsStore.setFloat("f", 1.5f);
        assertEquals("v", PrefsStore.getString("s", ""));
        assertEquals(7L, PrefsStore.getLong("l", 0L));
        assertTrue(PrefsStore.getBoolean("b", false));
        assertEquals(1.5f, PrefsStore.getFloat("f", 0f), 0f);

        // incrementIfExists leaves an absent key absent. increment creates it, so the next two
        // calls take n from absent to 2.
        PrefsStore.incrementIfExists("n");
        assertFalse(PrefsStore.contains("n"));
        PrefsStore.increment("n");
        PrefsStore.incrementIfExists("n");
        assertEquals(2, PrefsStore.getInt("n", 0));

        PrefsStore.remove("s");
        assertFalse(PrefsStore.contains("s"));
        PrefsStore.clear();
        assertFalse(PrefsStore.contains("l"));
    }

    @Test
    public void legacyFileIsMigratedOnceKeepingNewKeys() throws Exception {
        // migrated is private and static, so reflection resets it to make the next PrefsStore call
        // run the migration check again.
        Field migrated = PrefsStore.class.getDeclaredField("migrated");
        migrated.setAccessible(true);
        migrated.set(null, false);
        app.getSharedPreferences("cn.uc.gamesdk.pref", Context.MODE_PRIVATE).edit()
                .putString("kept", "old").putInt("count", 3).commit();
        app.getSharedPreferences("cn.alletia.adpsdk.pref", Context.MODE_PRIVATE).edit()
                .putString("kept", "new").commit();

        // Both files hold kept, and the current file's "new" wins. count exists only in the legacy
        // file and is copied, and the stored flag is written.
        assertEquals("new", PrefsStore.getString("kept", ""));
        assertEquals(3, PrefsStore.getInt("count", 0));
        assertTrue(PrefsStore.getBoolean("is_v1_migrated_to_v2", false));

        // With the in-memory flag reset but the stored flag present, a key added to the legacy
        // file later is not copied.
        migrated.set(null, false);
        app.getSharedPreferences("cn.uc.gamesdk.pref", Context.MODE_PRIVATE).edit()
                .putInt("late", 1).commit();
        assertFalse(PrefsStore.contains("late"));

        // After clear, the test expects count not to come back, even with migrated reset.
        PrefsStore.clear();
        migrated.set(null, false);
        assertFalse(PrefsStore.contains("count"));
    }
}
