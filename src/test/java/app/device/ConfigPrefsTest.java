/*
 * Robolectric tests of ConfigPrefs writing to a private SharedPreferences file. loadConfig is
 * expected to flatten JSON into typed, dotted prefs keys and resolve objects with a "type" by
 * country, language or weighted choice. loadVersionedConfig should apply an asset only when its
 * version is newer than the stored one. The default locale is set to ko-KR before each test, so
 * country and language picks are predictable, and restored afterwards.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigPrefsTest {
    private final Locale saved = Locale.getDefault();
    private Application app;
    private SharedPreferences prefs;
    private ConfigPrefs config;

    @Before
    public void setUp() {
        Locale.setDefault(new Locale("ko", "KR"));
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("config-test", Context.MODE_PRIVATE);
        config = new ConfigPrefs(prefs);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    private void load(String json) throws Exception {
        // Committing makes the loaded values visible to the prefs reads in the assertions.
        config.loadConfig(new JSONObject(json), null).commit();
    }

    @Test
    public void flattensNestedObjectsIntoTypedDottedKeys() throws Exception {
        load("{\"top\":\"v\",\"a\":{\"s\":\"x\",\"i\":7,\"t\":true,\"l\":12345678901,\"d\":1.5,\"arr\":[1],"
                + "\"b\":{\"c\":3},\"u\":{\"type\":\"other\",\"X\":\"y\"}}}");
        // Nesting becomes dotted keys such as "a.b.c". Strings, ints, booleans and longs keep
        // their type, and 12345678901, beyond int range, is read back as a long.
        assertEquals("v", prefs.getString("top", null));
        assertEquals("x", prefs.getString("a.s", null));
        assertEquals(7, prefs.getInt("a.i", 0));
        assertTrue(prefs.getBoolean("a.t", false));
        assertEquals(12345678901L, prefs.getLong("a.l", 0));
        assertEquals(3, prefs.getInt("a.b.c", 0));
        // Doubles, arrays and an object with an unknown "type" are not stored, and neither are
        // that object's entries.
        assertFalse(prefs.contains("a.d"));
        assertFalse(prefs.contains("a.arr"));
        assertFalse(prefs.contains("a.u"));
        assertFalse(prefs.contains("a.u.X"));
    }

    @Test
    public void countryAndLangEntriesUseExactKeyThenX() throws Exception {
        // Country objects take the locale's country (KR), else "X", else nothing. Language objects
        // take the language code (ko), and a country-code key like "KR" does not count for them.
        load("{\"c\":{\"exact\":{\"type\":\"country\",\"KR\":\"kr\",\"X\":\"any\"},"
                + "\"fallback\":{\"type\":\"country\",\"US\":\"us\",\"X\":\"any\"},"
                + "\"none\":{\"type\":\"country\",\"US\":\"us\"}},"
                + "\"l\":{\"exact\":{\"type\":\"lang\",\"ko\":\"korean\",\"X\":\"x\"},"
                + "\"fallback\":{\"type\":\"lang\",\"KR\":\"country key\",\"X\":\"x\"},"
                + "\"none\":{\"type\":\"lang\",\"en\":\"e\"}}}");
        assertEquals("kr", prefs.getString("c.exact", null));
        assertEquals("any", prefs.getString("c.fallback", null));
        assertFalse(prefs.contains("c.none"));
        assertEquals("korean", prefs.getString("l.exact", null));
        assertEquals("x", prefs.getString("l.fallback", null));
        assertFalse(prefs.contains("l.none"));
    }

    @Test
    public void probabilityChoicesPickByWeight() throws Exception {
        Set<String> seen = new HashSet<String>();
        // 200 loads make it near certain that both values of the 30:a;70:b choice appear. Only one
        // value would show with probability 0.3^200 + 0.7^200.
        for (int i = 0; i < 200; i++) {
            // Values are weight:value pairs split by ';'. A weight of 100 is always stored and a
            // weight of 0 never is.
            load("{\"sure\":{\"type\":\"country\",\"X\":\"100:x\"},"
                    + "\"never\":{\"type\":\"country\",\"X\":\"0:x\"},"
                    + "\"mix\":{\"type\":\"country\",\"X\":\"30:a;70:b\"}}");
            assertEquals("x", prefs.getString("sure", null));
            assertFalse(prefs.contains("never"));
            seen.add(prefs.getString("mix", null));
        }
        Set<String> expected = new HashSet<String>();
        expected.add("a");
        expected.add("b");
        assertEquals(expected, seen);
    }

    @Test
    public void versionedConfigAppliedOnlyWhenAssetIsNewer() {
        // The test asset pref.json is expected to carry version 1, stored under l.cfg_ver.
        config.loadVersionedConfig(app, "pref.json");
        assertEquals(1, prefs.getInt("l.cfg_ver", 0));

        // Once the stored version is 2, loading the version-1 asset again must leave it at 2.
        config.setInt("l.cfg_ver", 2).commit();
        config.loadVersionedConfig(app, "pref.json");
        assertEquals(2, prefs.getInt("l.cfg_ver", 0));
    }

    @Test
    public void missingAssetAppliesNothing() {
        // A missing asset must neither throw nor store anything.
        config.loadVersionedConfig(app, "no-such.json");
        assertTrue(prefs.getAll().isEmpty());
    }
}
