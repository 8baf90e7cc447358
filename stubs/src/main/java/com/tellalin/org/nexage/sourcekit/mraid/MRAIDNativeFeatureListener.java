/*
 * Small working replacement of the MRAID kit (outside code): only the members the SDK calls.
 */
package com.tellalin.org.nexage.sourcekit.mraid;

/**
 * The native features an MRAID creative asks for.
 */
public interface MRAIDNativeFeatureListener {

    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeaturePlayAudio(String url);

    void mraidNativeFeatureOpenCamera();

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);

    void mraidNativeFeatureSetShakeProperties(double intensity, double interval);

    void mraidNativeFeatureSetTiltProperties(double tiltRelativeAngle, double tiltAbsoluteAngle);

    void mraidNativeFeatureSetHeadingProperties(double headingRelativeAngle, double headingAbsoluteAngle);

    void mraidNativeFeatureSetLocationProperties(double distanceDelta, double timeDelta);

    void mraidNativeFeatureSendMail(String emailUrl);

    void mraidNativeFeatureOpenIntent(String intentURL);
}
