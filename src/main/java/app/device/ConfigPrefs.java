package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide an interface for editing shared preferences in Android app.
 * Preferences can contain simple key-value pairs as well as hierarchical
 * entries defined in JSON data files.
 *
 * Complex entries are defined as JSON objects with "type" attribute specified
 * to indicate the preference type. Entries without a "type" attribute are
 * processed as nested entries.

 * Supported type values are:
 * <dl>
 * <dt>country</dt> <dd>country-specific values placed in a JSON object
 * with the keys specifying the country codes or "X" for any country.</dd>
 *
 * <dt>lang</dt> <dd>language-specific entries defined in the same way
 * as the country entries but with the keys specifying the language codes.</dd>
 * </dl>
 */
public class ConfigPrefs {
    /**
     * This lazy singleton is not synchronized. The no-argument getInstance returns null until the
     * Context overload has run.
     */
    private static ConfigPrefs instance;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private String country, language;
    private final Random random;

    public static ConfigPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        }
        return instance;
    }

    public static ConfigPrefs getInstance() {
        return instance;
    }

    public ConfigPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        // One editor is shared by all setters, so their changes stay pending until commit().
        editor = prefs.edit();

        Locale locale = Locale.getDefault();

        if (locale == null) {
            locale = Locale.US;
        }

        country = locale.getCountry();
        if (country == null || country.length() == 0) {
            country = "US";
        }

        language = locale.getLanguage();
        if (language == null || language.length() == 0) {
            language = "en";
        }

        random = new Random(System.currentTimeMillis());
    }

    public ConfigPrefs loadConfig(JSONObject obj, String context) {
        putJsonEntries(obj, context);
        return this;
    }

    /**
     * Flattens nested objects into dotted keys, for example {"a":{"b":1}} stores "a.b". Doubles,
     * arrays and unknown "type" values are skipped.
     */
    private void putJsonEntries(JSONObject obj, String context) {
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String fqKey = (context == null ? key : context + '.' + key);
            try {
                Object value = obj.get(key);
                if (value instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject)value;
                    if (jsonObj.has("type")) {
                        String type = jsonObj.getString("type");
                        if ("country".equals(type)) {
                            putLocalizedValue(jsonObj, fqKey, country);
                        } else if ("lang".equals(type)) {
                            putLocalizedValue(jsonObj, fqKey, language);
                        }
                    } else {
                        // Recursively process a nested JSONObject
                        putJsonEntries(jsonObj, fqKey);
                    }
                } else if (value instanceof String) {
                    editor.putString(fqKey, (String)value);
                } else if (value instanceof Integer) {
                    editor.putInt(fqKey, (Integer)value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(fqKey, (Boolean)value);
                } else if (value instanceof Long) {
                    editor.putLong(fqKey, (Long)value);
                }
            } catch (JSONException ex) {
                // NO OP
            }
        }
    }

    /**
     * Assign a locale-specific value to a preference based on the entry
     * in <code>jval</code> that corresponds to <code>locale</code>. If
     * <code>jval</code> does not contain an entry for <code>locale</code>
     * but contains <code>X</code> then the value for <code>X</code> is used
     * to define the preference value.
     *
     * @param key key for the preference entry to receive the localized value.
     * @param jval value or object from which the locale matching entry is selected.
     * @param locale key to match in <code>jval</code>
     */
    private void putLocalizedValue(JSONObject jval, String key, String locale) {
        String value = JsonUtils.optString(jval, locale, null);
        if (value == null) {
            // Check for the "don't care" key; that is, the catch-all "X" key.
            value = JsonUtils.optString(jval, "X", null);
        }

        if (value != null) {
            try {
                // An empty string throws here and is then stored unchanged after the error is
                // logged.
                if (Character.isDigit(value.charAt(0))) {
                    // The value is presumably an enumeration of choices...
                    //
                    // The format of the choice enumeration is:
                    // <prob1>:<choice1>;<prob2>:<choice2>;...;<probN>:<choiceN>
                    //
                    // where <probI> is an integer value indicating the probability
                    // of choosing <choiceI>.
                    final StringTokenizer tokens = new StringTokenizer(value, ":;");

                    value = null;
                    int p = 0;
                    // probBase is in [0, 100), and each choice wins once the running sum passes
                    // it. For "30:a;70:b", a roll of 0 to 29 picks a and 30 to 99 picks b.
                    final int probBase = random.nextInt(100);
                    while (tokens.hasMoreTokens()) {
                        String token1 = tokens.nextToken();
                        p += Integer.parseInt(token1);
                        if (probBase < p) {
                            value = tokens.nextToken();
                            // If the weights sum to 100 or less and none wins, the value stays
                            // null and nothing is stored.
                            break;
                        }
                        // Skip the corresponding choice (I-th choice)
                        tokens.nextToken();
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }

        if (value != null) {
            editor.putString(key, value);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public ConfigPrefs setBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    public ConfigPrefs setInt(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    public ConfigPrefs setLong(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    public ConfigPrefs setString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    public void commit() {
        // as of Android/SDK 2.3 (Gingerbread) and higher, published
        // shared preferences are written to disk asynchronously upon
        // calling apply() to avoid I/O overhead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public ConfigPrefs remove(String key) {
        editor.remove(key);
        return this;
    }

    /**
     * Config from the asset is applied only when its "l.cfg_ver" is higher than the stored one. A
     * missing or unreadable asset gives version 0 and nothing is applied.
     */
    public void loadVersionedConfig(Context context, String path) {
        JSONObject data = JsonUtils.readJsonAsset(context, path);
        int ver = JsonUtils.optInt(data, "l.cfg_ver", 0);
        if (getInt("l.cfg_ver", 0) < ver) {
            // The new version is stored in the same batch as the config, so both are written by a
            // single commit.
            setInt("l.cfg_ver", ver).loadConfig(data, null).commit();
        }
    }
}
