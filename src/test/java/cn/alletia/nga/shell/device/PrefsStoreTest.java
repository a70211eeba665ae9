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
        assertEquals("v", PrefsStore.getString2("s", ""));
        assertEquals(7L, PrefsStore.getLong2("l", 0L));
        assertTrue(PrefsStore.getBoolean2("b", false));
        assertEquals(1.5f, PrefsStore.getFloat2("f", 0f), 0f);

        PrefsStore.incrementIfExists("n");
        assertFalse(PrefsStore.contains2("n"));
        PrefsStore.increment("n");
        PrefsStore.incrementIfExists("n");
        assertEquals(2, PrefsStore.getInt2("n", 0));

        PrefsStore.remove2("s");
        assertFalse(PrefsStore.contains2("s"));
        PrefsStore.clear2();
        assertFalse(PrefsStore.contains2("l"));
    }

    @Test
    public void legacyFileIsMigratedOnceKeepingNewKeys() throws Exception {
        Field migrated = PrefsStore.class.getDeclaredField("migrated");
        migrated.setAccessible(true);
        migrated.set(null, false);
        app.getSharedPreferences("cn.uc.gamesdk.pref", Context.MODE_PRIVATE).edit()
                .putString("kept", "old").putInt("count", 3).commit();
        app.getSharedPreferences("cn.alletia.adpsdk.pref", Context.MODE_PRIVATE).edit()
                .putString("kept", "new").commit();

        assertEquals("new", PrefsStore.getString2("kept", ""));
        assertEquals(3, PrefsStore.getInt2("count", 0));
        assertTrue(PrefsStore.getBoolean2("is_v1_migrated_to_v2", false));

        migrated.set(null, false);
        app.getSharedPreferences("cn.uc.gamesdk.pref", Context.MODE_PRIVATE).edit()
                .putInt("late", 1).commit();
        assertFalse(PrefsStore.contains2("late"));

        PrefsStore.clear2();
        migrated.set(null, false);
        assertFalse(PrefsStore.contains2("count"));
    }
}
