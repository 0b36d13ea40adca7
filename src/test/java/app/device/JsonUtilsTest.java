/*
 * Tests JsonUtils lookups on one fixed object. getValue follows dot-separated keys and gives null
 * for a missing key, a step through a non-object, or a null root. optInt and optString return the
 * default unless the value found has exactly the requested type.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    private static JSONObject data() throws Exception {
        return new JSONObject("{\"a\":{\"b\":{\"c\":5}},\"s\":\"str\",\"n\":3000000000,\"d\":1.5}");
    }

    @Test
    public void getValueWalksDottedPathAndGivesNullOnBadStep() throws Exception {
        JSONObject data = data();
        assertEquals(5, JsonUtils.getValue(data, "a.b.c"));
        assertEquals("str", JsonUtils.getValue(data, "s"));
        assertNull(JsonUtils.getValue(data, "a.x.c"));
        assertNull(JsonUtils.getValue(data, "a.b.missing"));
        assertNull(JsonUtils.getValue(data, "s.x"));
        assertNull(JsonUtils.getValue(null, "a"));
    }

    @Test
    public void optIntAcceptsOnlyInteger() throws Exception {
        JSONObject data = data();
        assertEquals(5, JsonUtils.optInt(data, "a.b.c", -1));
        // 3000000000 is beyond int range and parses as a long, so optInt gives the default instead
        // of truncating.
        assertEquals(-1, JsonUtils.optInt(data, "n", -1));
        // 1.5 is not rounded to an int; the default comes back.
        assertEquals(-1, JsonUtils.optInt(data, "d", -1));
        assertEquals(-1, JsonUtils.optInt(data, "s", -1));
        assertEquals(-1, JsonUtils.optInt(data, "a.none", -1));
    }

    @Test
    public void optStringAcceptsOnlyString() throws Exception {
        JSONObject data = data();
        assertEquals("str", JsonUtils.optString(data, "s", "def"));
        // A number or an object at the path is not turned into text; the default is returned.
        assertEquals("def", JsonUtils.optString(data, "a.b.c", "def"));
        assertEquals("def", JsonUtils.optString(data, "a.b", "def"));
        // A null default is returned as is for a missing key.
        assertNull(JsonUtils.optString(data, "none", null));
    }
}
