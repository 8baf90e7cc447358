/*
 * Small working replacement of the MRAID kit (outside code): only the members the SDK calls.
 */
package com.tellalin.org.nexage.sourcekit.mraid.internal;

import android.content.Context;

import java.util.List;

/**
 * Which of the MRAID features that can be switched off (calendar, sms, storePicture, tel) the
 * creative may use.
 */
public class MRAIDNativeFeatureManager {

    private final List<String> supportedFeatures;

    public MRAIDNativeFeatureManager(Context context, List<String> supportedFeatures) {
        this.supportedFeatures = supportedFeatures;
    }

    public boolean isSupported(String feature) {
        // Here only the list decides and the context goes unused; the kit also requires the
        // matching app permission.
        return supportedFeatures.contains(feature);
    }
}
