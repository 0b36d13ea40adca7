// Stand-in for the InMobi SDK's URL helper: fills a URL's macros (such as $TS) with their values.
package com.inmobi.commons.core.utilities;

import android.net.Uri;

import java.util.Map;

public class UrlUtils {
    public static String replaceMacros(String url, Map<String, String> macros) {
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            url = url.replace(macro.getKey(), Uri.encode(macro.getValue()));
        }
        return url;
    }
}
