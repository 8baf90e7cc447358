/*
 * Hosts an MRAID creative in an MraidView and links it to the device. It downloads the creative,
 * loads it with the supported native features, and passes connectivity, shake, tilt, heading and
 * location changes into the view. When the creative asks for a native action, the call goes to an
 * MRAIDNativeFeatureProvider, except intents, which go to the InterstitialCallback owner. The
 * expected order is loadCreative, onLoaded (which starts sensors and location updates), onShown,
 * and finally onHidden or close, which stop those sources and unregister the connectivity
 * receiver. Sensor events and property updates are ignored whenever the shared ShakeDetector is
 * not listening.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.tellalin.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import com.tellalin.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import com.tellalin.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.net.CreativeDownloadTask;
import com.tellalin.sdk.userinterface.view.MraidView;
import com.tellalin.sdk.userinterface.view.MraidViewListener;
import com.tellalin.sdk.utils.NetworkUtils;

import java.util.Arrays;

public class MraidInterstitialPresenter implements
        MRAIDNativeFeatureListener, MRAIDExtensionCallback, MraidViewListener {

    private MRAIDNativeFeatureProvider featureProvider;
    private MraidView view;
    private InterstitialCallback callback;
    private Context context;
    /**
     * The same feature names go to the view and to the native feature manager, so both agree on
     * what the creative may use.
     */
    private String[] features = {"calendar", "sms", "storePicture", "tel"};
    /**
     * Created in initialize and set back to null by close, so a second close skips unregistering.
     */
    private ConnectionReceiver connectionReceiver;

    public MraidInterstitialPresenter(Context context, boolean clickable) {
        this.context = context;
        this.view = new MraidView(context, clickable);
    }

    public View getView() {
        return view.getView();
    }

    public void setCallback(InterstitialCallback callback) {
        this.callback = callback;
    }

    /**
     * If the download fails, the owner gets onClosed instead of onLoaded, so an ad that never
     * loads is still reported as finished.
     */
    public void loadCreative(final String creative, final String baseUrl) {
        new CreativeDownloadTask(context.getApplicationContext(), creative, new CreativeDownloadTask.Callback<String>() {
            @Override
            public void onSuccess(String data) {
                // The downloaded content replaces the creative argument, and baseUrl is passed
                // through unchanged.
                initialize(data, baseUrl);
            }

            @Override
            public void onError(String err) {
                Logger.i(err);
                if (callback != null)
                    callback.onClosed();
            }
        }).execute();
    }

    /**
     * Must run before any native feature callback, because featureProvider is assigned only here.
     */
    void initialize(String creative, String base) {

        view.load(base, creative, features, this, this);

        featureProvider = new MRAIDNativeFeatureProvider(context,
                new MRAIDNativeFeatureManager(context.getApplicationContext(), Arrays.asList(features)));

        /**
         * Register the ConnectivityReceiver to receive Network Connectivty
         * change events.
         */
        connectionReceiver = new ConnectionReceiver(this);

        // A registration failure is logged and swallowed. The ad still loads, but without
        // connection updates.
        try {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(
                    connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        } catch (Throwable t) {
            Logger.e("Local Broadcast not available");
        }

    }

    @SuppressLint("JavascriptInterface")
    void addBridge(Object object, String name) {
        view.getMraidView().getWebView().addJavascriptInterface(object, name);
    }

    public interface InterstitialCallback {
        void onLoaded();

        void onShown();

        void onTouched();

        void onIntent(String intent);

        void onClosed();
    }

    /**
     * Device was shaken. I should play nice and tell the creative.
     */
    @Override
    public void onShake(float intensity) {

        /**
         * Send the event only while the sensors are listening.
         */
        if (ShakeDetector.getInstance().isListening()) {
            Logger.d("shake detected" + intensity);
            view.onShake();
        }
    }

    @Override
    public void tilt(String orientationType, float x, float y, float z) {

        /**
         * Send the event only while the sensors are listening.
         */
        if (ShakeDetector.getInstance().isListening()) {
            Logger.d("tilt detected" + " " + "x: " + x + " " + "y: " + y + "z: " + z);
            view.updateTilt(x, y, z);
        }
    }

    //###################################### ConnectivityReceiver

    @Override
    public void onConnectionChange() {
        // Sends the current connection type string to the creative on every connectivity change.
        String connectionType = NetworkUtils.getConnectionType(context.getApplicationContext());
        view.updateConnection(connectionType);
    }

    //##################################### Location Receiver

    @Override
    public void onLocationChange(Location location) {
        // Null fixes are dropped. A real fix is forwarded only while location tracking is on.
        if (location == null)
            return;

        if (NetworkUtils.isLocationTracking()) {
            view.updateLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
    }

    @Override
    public void onHeadingChange(float azimuth) {
        // Heading updates need both a magnetometer and an active listener, unlike shake and tilt,
        // which need only the listener.
        if (ShakeDetector.getInstance().checkMagnetometer(context.getApplicationContext())
                && ShakeDetector.getInstance().isListening()) {
            Logger.d("heading detected" + azimuth);
            view.updateHeading(azimuth);
        }
    }

    //########################## MRAID Callbacks

    @Override
    public void onLoaded(MraidView mraidView) {
        Logger.d("mraidInterstitialLoaded");
        // The view is marked ready before the owner hears onLoaded, and only then do sensors and
        // location start in onAdLoaded.
        view.onReady();
        if (callback != null)
            callback.onLoaded();

        onAdLoaded();
    }

    @Override
    public void onShown(MraidView mraidView) {
        Logger.d("mraidInterstitialShow");
        if (callback != null)
            callback.onShown();

        // The listener returns false so the WebView still handles the touch itself. Only ACTION_UP
        // reports, so one tap gives one onTouched.
        mraidView.getMraidView().getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (null != callback)
                        callback.onTouched();
                }

                return false;
            }
        });
    }

    @Override
    public void onHidden(MraidView mraidView) {
        Logger.d("mraidInterstitialHide");
        // close runs before view is cleared. Once view is null, a repeated onHidden does nothing
        // and release skips the dismiss.
        if (view != null && callback != null) {
            close();
            view = null;
            callback.onClosed();
        }
    }

    /**
     * MRAID Feature Callbacks
     */

    @Override
    public void mraidNativeFeatureCallTel(String url) {
        Logger.d("mraidNativeFeatureCallTel " + url);
        featureProvider.callTel(url);
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        Logger.d("mraidNativeFeatureCreateCalendarEvent " + eventJSON);
        featureProvider.createCalendarEvent(eventJSON);
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        Logger.d("mraidNativeFeaturePlayVideo " + url);
        featureProvider.playVideo(url);
    }

    @Override
    public void mraidNativeFeaturePlayAudio(String url) {
        Logger.d("mraidNativeFeaturePlayAudio");
        featureProvider.playAudio(url);
    }

    @Override
    public void mraidNativeFeatureOpenCamera() {
        Logger.d("mraidNativeFeatureOpenCamera");
        featureProvider.openCamera();
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        Logger.d("mraidNativeFeatureOpenBrowser " + url);
        featureProvider.openBrowser(url);
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        Logger.d("mraidNativeFeatureStorePicture " + url);
        featureProvider.storePicture(url);
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        Logger.d("mraidNativeFeatureSendSms " + url);
        featureProvider.sendSms(url);
    }

    /**
     * Update shake properties requested by the creative.
     */
    @Override
    public void mraidNativeFeatureSetShakeProperties(double intensity, double interval) {

        try {
            if (ShakeDetector.getInstance().isListening()) {
                // The doubles are truncated by the int cast. For example, intensity 2.9 and
                // interval 500.7 are stored as 2 and 500.
                ShakeDetector.getInstance().setShakeSensitivity((int) intensity, (int) interval);
            }

        } catch (Exception e) {
            Logger.printStackTrace("setShakeProperties Failed", e);
        }
    }

    @Override
    public void mraidNativeFeatureSetTiltProperties(double tiltRelativeAngle, double tiltAbsoluteAngle) {
        // only the relative angle is used
        try {
            if (ShakeDetector.getInstance().isListening()) {
                ShakeDetector.getInstance().setTiltInterval((int) tiltRelativeAngle);
            }

        } catch (Exception e) {
            Logger.printStackTrace("setTiltProperties Failed", e);
        }
    }

    @Override
    public void mraidNativeFeatureSetHeadingProperties(double headingRelativeAngle, double headingAbsoluteAngle) {

        try {
            if (ShakeDetector.getInstance().isListening()) {
                // Only the relative angle is used, truncated to an int just as in the tilt and
                // shake setters.
                ShakeDetector.getInstance().setHeadingInterval((int) headingRelativeAngle);
            }

        } catch (Exception e) {
            Logger.printStackTrace("setHeadingProperties Failed", e);
        }
    }

    @Override
    public void mraidNativeFeatureSetLocationProperties(double distanceDelta, double timeDelta) {
        try {
            if (NetworkUtils.isLocationTracking()) {
                // These are static fields shared by every presenter. For example, distanceDelta
                // 10.5 and timeDelta 60.0 store a distance of 10 and an interval of 60.
                NetworkUtils.locationInterval = (int) timeDelta;
                NetworkUtils.locationDistance = (int) distanceDelta;
            }

        } catch (Exception e) {
            Logger.printStackTrace("setHeadingProperties Failed", e);
        }
    }

    @Override
    public void mraidNativeFeatureSendMail(String emailUrl) {
        Logger.d("mraidNativeFeatureSendMail " + emailUrl);
        featureProvider.sendMail(emailUrl);
    }

    @Override
    public void mraidNativeFeatureOpenIntent(String intentURL) {
        Logger.d("mraidNativeFeatureOpenIntent " + intentURL);
        // The intent is not opened here. The owner decides what to do and can route it back
        // through openIntent, optionally with a class name.
        if (callback != null)
            callback.onIntent(intentURL);
    }

    void openIntent(String intentURL, String className) {
        // Relies on initialize having created featureProvider.
        featureProvider.openIntent(intentURL, className);
    }

    public void release() {

        // Does nothing once onHidden has cleared view.
        if (view != null && view.getMraidView() != null)
            view.getMraidView().dismiss();
    }

    private void onAdLoaded() {

        // Listening starts only when an accelerometer is present. The current heading from
        // orientation[0] is pushed at once, so the creative has a value before the first heading
        // change.
        if (ShakeDetector.getInstance().checkAccelerometer(context.getApplicationContext())) {
            ShakeDetector.getInstance().startListening(context.getApplicationContext(), this);
            view.updateHeading(ShakeDetector.getInstance().orientation[0]);
        }

        if (NetworkUtils.hasLocationPermission(context.getApplicationContext())) {
            NetworkUtils.startLocationUpdates(context.getApplicationContext(), this);

            // The last known fix is sent straight away so the creative need not wait for the first
            // update. view is checked because onHidden may already have cleared it.
            Location location = NetworkUtils.getLastKnownLocation(context.getApplicationContext());

            if (location != null && view != null)
                view.updateLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
    }

    public void close() {
        // Undoes onAdLoaded: sensors stop only if they are listening, and location updates stop
        // only when permission and tracking are both in place.
        if (ShakeDetector.getInstance().isListening()) {
            ShakeDetector.getInstance().stopListening();
        }

        if (NetworkUtils.hasLocationPermission(context.getApplicationContext())
                && NetworkUtils.isLocationTracking()) {
            NetworkUtils.stopLocationUpdates(context.getApplicationContext());
        }
        try {
            if (null != connectionReceiver) {
                LocalBroadcastManager
                        .getInstance(context.getApplicationContext())
                        .unregisterReceiver(connectionReceiver);
            }

        } catch (Throwable t) {
            Logger.e("Local Broadcast not available");

        } finally {
            // The finally block clears the receiver even if unregistering throws, so later close
            // calls skip the unregister step.
            connectionReceiver = null;
        }
    }
}
