// Stand-in for Firebase Remote Config (not served by Maven Central, and no server here): a fetch
// that succeeds and brings no values.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Set;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * Succeeds at once without a server, unlike Firebase's fetch.
     */
    public Task<Void> fetch(long cacheExpiration) {
        return new Task<Void>(true);
    }

    public boolean activateFetched() {
        return true;
    }

    public Set<String> getKeysByPrefix(String prefix) {
        return Collections.emptySet();
    }

    public String getString(String key) {
        return "";
    }
}
