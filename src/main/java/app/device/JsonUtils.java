/*
 * Reads JSON assets and looks up values by dotted path, turning every failure into null or a
 * default instead of an exception. optInt and optString run getValue and keep its result only when
 * it has the wanted type.
 */
package app.device;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class JsonUtils {
    public static Object getValue(JSONObject data, String fqPath) {
        Object ret = null;
        try {
            // Each dot-separated part but the last names a nested object. For "l.cfg_ver" the walk
            // enters "l" and reads "cfg_ver", so a top-level key that itself contains a dot is
            // never found.
            String[] compositePath = fqPath.split("\\.");
            final int lastIndex = compositePath.length - 1;
            JSONObject context = data;
            for (int i = 0; i < lastIndex; i++) {
                context = context.getJSONObject(compositePath[i]);
            }
            ret = context.get(compositePath[lastIndex]);
        } catch (Exception ex) {
        }
        return ret;
    }

    public static int optInt(JSONObject data, String fqPath, int defaultValue) {
        Object ret = getValue(data, fqPath);
        // A number parsed as Long or Double, or a numeric string, gives the default.
        return ret instanceof Integer ? (Integer)ret : defaultValue;
    }

    public static String optString(JSONObject data, String fqPath, String defaultValue) {
        Object ret = getValue(data, fqPath);
        return ret instanceof String ? (String)ret : defaultValue;
    }

    public static JSONObject readJsonAsset(Context context, String path) {
        JSONObject resource = null;
        BufferedReader in = null;
        try {
            AssetManager am = context.getResources().getAssets();
            AssetManager.AssetInputStream is = (AssetManager.AssetInputStream) am.open(path);
            in = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                builder.append(line + "\n");
            }
            // Lines are rejoined with newline characters before parsing; a missing asset or
            // invalid JSON returns null.
            resource = new JSONObject(builder.toString());
        } catch (Exception ex) {
            return null;
        } finally {
            try { in.close(); } catch (Exception ex) { }
        }
        return resource;
    }
}
