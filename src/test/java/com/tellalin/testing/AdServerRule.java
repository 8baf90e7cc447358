/*
 * JUnit rule that gives each test a file-backed ad server and an SDK pointed at it. before()
 * creates the folder and starts the server over it. It then hands the application and APP_ID to
 * the ad manager, points the settings at the server URL, registers the delegate and adds two
 * sensors. after() stops the server and deletes the folder. Tests write campaign files with put,
 * read logged request lines with hits and step the main looper with await.
 */
package com.tellalin.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import com.tellalin.app.pokktsdk.util.SdkSettings;
import com.tellalin.sdk.AdManager;
import com.tellalin.stubs.AdServerStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the ad server stand-in over a temporary folder, and sets the SDK up against it the way a
 * host app does, with a recording delegate on the dispatcher.
 */
public class AdServerRule extends ExternalResource {

    /**
     * Also part of the cached media path that tests build.
     */
    public static final String APP_ID = "app-1";

    private final TemporaryFolder folder = new TemporaryFolder();
    public AdServerStandIn server;
    public final RecordingDelegate delegate = new RecordingDelegate();
    public Application app;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = new AdServerStandIn(folder.getRoot(), 0).start();
        app = RuntimeEnvironment.getApplication();
        AdManager.getInstance().setApplicationContext(app, APP_ID);
        SdkSettings.getInstance(app).setAdServerUrl(server.getUrl());
        delegate.attach();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager starts with no sensors, so these two are added for code
        // that looks them up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    /**
     * Writes a file the server serves at /path.
     */
    public void put(String path, String content) throws IOException {
        put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String path, byte[] content) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Parent folders are created, so a path such as "vast/clip/video.xml" needs no set-up; an
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    public List<String> hits(String prefix) {
        // Each logged request line starting with the prefix, such as "GET /t/pause", kept in log
        // order.
        return server.getHits().stream().filter(h -> h.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds returns at once.
        // Otherwise each round idles and sleeps 10 ms, and the ten seconds are wall-clock time,
        // not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A video VAST document: one mp4 media file at /media/{media}, the given vc and trackers.
     */
    public static String videoVast(String adId, String media, int vc, String extraTellalin) {
        // The duration is always 10 s and the media always 640x360. vc and the extra elements go
        // inside the extension.
        return "<VAST version=\"2.0\"><Ad id=\"" + adId + "\"><InLine>"
                + "<Impression>{{server}}/t/impression</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:10</Duration><TrackingEvents>"
                + "<Tracking event=\"close\">{{server}}/t/close</Tracking>"
                + "<Tracking event=\"gratification\">{{server}}/t/gratification</Tracking>"
                + "</TrackingEvents><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">{{server}}/media/" + media + "</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives>"
                + "<Extensions><Extension><Tellalin><vc>" + vc + "</vc>" + extraTellalin + "</Tellalin></Extension></Extensions>"
                + "</InLine></Ad></VAST>";
    }
}
