/*
 * Builds the relative folder and file names under which downloaded ad files are stored, with each
 * application id's files kept in a folder of their own.
 */
package com.tellalin.app.pokktsdk.util;

import android.net.Uri;

/**
 * Where cached ad files live, relative to the app's files folder.
 */
public final class CachePaths {

    private CachePaths() {
    }

    public static String getCachePath(String applicationId) {
        return ".Tellalin/" + applicationId;
    }

    /**
     * The last path segment of a URL, such as "ad.mp4" for http://host/media/ad.mp4?x=1.
     */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }

    /**
     * The name a campaign's cached media or card image is given: the offer id, then the URL's
     * file name, so that two campaigns' files of the same name stay apart.
     */
    public static String getFileName(String offerId, String url) {
        return offerId + "-" + getFileName(url);
    }
}
