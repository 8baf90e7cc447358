/*
 * Checks whether a resource string names something loadable.
 */
package com.tellalin.sdk.utils;

import android.webkit.URLUtil;

import java.io.File;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * Whether the resource can be loaded: an http(s) URL or a file that exists.
     */
    public static boolean isAvailable(String resource) {
        // A URL passes on its http or https scheme alone and is not fetched. A path passes only if
        // it is a regular file, so a directory gives false.
        return URLUtil.isNetworkUrl(resource) || new File(resource).isFile();
    }
}
