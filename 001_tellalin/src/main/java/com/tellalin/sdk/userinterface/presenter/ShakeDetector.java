/*
 * Turns accelerometer and magnetometer readings into shake, tilt and heading callbacks on an
 * MRAIDExtensionCallback. One shared instance comes from getInstance; startListening registers a
 * single listener for the first accelerometer and, when one exists, the first magnetic sensor.
 * Every reading refreshes the public acceleration fields. Samples more than 100 ms apart are then
 * compared to detect shakes, tilts and compass heading, each throttled by its own interval. The
 * static sensor manager is shared by the check methods and startListening, and stopListening
 * unregisters the listener from it.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tellalin.sdk.debugging.Logger;

import java.util.List;

public class ShakeDetector {

    /**
     * Set by whichever of checkAccelerometer, checkMagnetometer or startListening ran last.
     */
    private static SensorManager sensorManager;
    private static ShakeDetector instance = null;
    /**
     * Refreshed from the latest accelerometer values on every sensor event once one has arrived,
     * before any throttling.
     */
    public float accelX = 0;
    public float accelY = 0;
    public float accelZ = 0;
    /**
     * -1 in each slot until a heading is computed, then azimuth, pitch and roll in radians from
     * SensorManager.getOrientation.
     */
    public float[] orientation = new float[]{-1, -1, -1};
    /**
     * Null until checked; the first check caches the answer, so later calls ignore their context.
     */
    private Boolean hasAccelerometer;
    private Boolean hasMagnetometer;
    /**
     * A shake needs the change in the summed axes between samples to exceed this threshold.
     */
    private int shakeThreshold = 25;
    /**
     * Minimum milliseconds between shake callbacks.
     */
    public int shakeInterval = 500;
    private int tiltInterval = 200;
    /**
     * A tilt needs the absolute x and y readings to differ by more than this.
     */
    private int tiltThreshold = 2;
    private int headingInterval = 200;
    /**
     * Read only when the listener is registered, so changing it later needs a new startListening.
     */
    public int sensorDelay = SensorManager.SENSOR_DELAY_UI;
    private MRAIDExtensionCallback callback;
    private boolean listening = false;
    public SensorEventListener sensorListener = new SensorEventListener() {
        // Copies of the event arrays, since the framework may reuse the array of a SensorEvent.
        private float[] magneticValues = null;
        private float[] accelValues = null;
        // Both flags are cleared after each heading. The next heading then waits for fresh
        // readings from both sensors, and shake and tilt checks pause until the next accelerometer
        // event.
        boolean hasMagnetic = false;
        boolean hasAccel = false;
        private long timestamp = 0;
        private long elapsed = 0;
        private long lastSampleTime = 0;
        private long lastShakeTime = 0;
        private long lastTiltTime = 0;
        private long lastHeadingTime = 0;
        private float lastX = 0;
        private float lastY = 0;
        private float lastZ = 0;
        private float shakeForce = 0;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            switch (sensorEvent.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    hasAccel = true;
                    accelValues = sensorEvent.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    hasMagnetic = true;
                    magneticValues = sensorEvent.values.clone();
                    break;
            }
            timestamp = sensorEvent.timestamp;
            if (hasAccel) {
                accelX = accelValues[0];
                accelY = accelValues[1];
                accelZ = accelValues[2];
                // The first accelerometer sample only seeds the baselines and timestamps; no
                // callback fires.
                if (lastSampleTime == 0) {
                    lastSampleTime = timestamp;
                    lastShakeTime = timestamp;
                    lastTiltTime = timestamp;
                    lastHeadingTime = timestamp;
                    lastX = accelX;
                    lastY = accelY;
                    lastZ = accelZ;
                } else {

                    // Milliseconds, from the nanoseconds of SensorEvent.timestamp.
                    elapsed = (timestamp - lastSampleTime) / 1000000;

                    if (elapsed > 100) {
                        // Example: a previous sum of 9.8 at rest and now x=20, y=10, z=9.8 give a
                        // sum of 39.8 and a force of 30, above 25, so a shake is reported if 500
                        // ms have passed since the last one.
                        shakeForce = Math.abs((accelX + accelY + accelZ) - lastX - lastY - lastZ);
                        if (Float.compare(shakeForce, shakeThreshold) > 0) {
                            Logger.d("shake force " + shakeForce);
                            if ((timestamp - lastShakeTime) / 1000000 >= shakeInterval) {
                                Logger.d("shake interval " + (timestamp - lastShakeTime) / 1000000);
                                callback.onShake(shakeForce);
                            }
                            // Updated on every sample over the threshold, even when the callback
                            // was held back, so shaking that stays over the threshold with gaps
                            // under shakeInterval reports only once.
                            lastShakeTime = timestamp;
                        }
                        lastX = accelX;
                        lastY = accelY;
                        lastZ = accelZ;

                        lastSampleTime = timestamp;

                        // Tilt follows the larger of x and y: x=-6, y=1 differ by 5, above 2; x is
                        // larger and negative, so RIGHT is reported. A value of exactly 0 on the
                        // larger axis reports nothing.
                        if (Float.compare(Math.abs(Math.abs(accelX) - Math.abs(accelY)), tiltThreshold) > 0) {
                            if ((timestamp - lastTiltTime) / 1000000 >= tiltInterval) {
                                if (Math.abs(accelX) > Math.abs(accelY)) {
                                    if (accelX < 0) {
                                        callback.tilt("RIGHT", accelX, accelY, accelZ);
                                    } else if (accelX > 0) {
                                        callback.tilt("LEFT", accelX, accelY, accelZ);
                                    }
                                } else {
                                    if (accelY < 0) {
                                        callback.tilt("TOP", accelX, accelY, accelZ);
                                    } else if (accelY > 0) {
                                        callback.tilt("BOTTOM", accelX, accelY, accelZ);
                                    }
                                }
                            }
                            // As with shakes, the interval restarts on every sample over the
                            // threshold, reported or not.
                            lastTiltTime = timestamp;
                        }
                        // hasAccel is always true in this block, so a heading waits only for a
                        // magnetic reading and for headingInterval ms since the last heading.
                        if (hasAccel && hasMagnetic && ((timestamp - lastHeadingTime) / 1000000) >= headingInterval) {
                            hasMagnetic = false;
                            hasAccel = false;
                            float[] R = new float[9];
                            float[] I = new float[9];
                            // getRotationMatrix returns false for some readings, for example near
                            // free fall; then no heading is sent, though the interval still
                            // restarts.
                            boolean success = SensorManager.getRotationMatrix(R, I, accelValues, magneticValues);
                            if (success) {
                                orientation = new float[3];
                                SensorManager.getOrientation(R, orientation);
                                // orientation[0] is the azimuth in radians.
                                callback.onHeadingChange(orientation[0]);
                                Logger.d("heading" + orientation[0]);
                            }
                            lastHeadingTime = timestamp;
                        }
                    }
                }
            }
        }
    };

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        listening = false;
        try {
            if (sensorManager != null && sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e.getMessage(), e);
        }
    }


    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized ShakeDetector getInstance() {
        if (instance == null) {
            instance = new ShakeDetector();
        }
        return instance;
    }

    public boolean checkAccelerometer(Context context) {
        if (hasAccelerometer == null) {
            if (context != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                // A null context caches false for good, because the cached value is never reset.
                hasAccelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
            } else {
                hasAccelerometer = false;
            }
        }
        // Runs the magnetometer check too, so both answers are cached together.
        checkMagnetometer(context);
        return hasAccelerometer;
    }

    public boolean checkMagnetometer(Context context) {
        if (hasMagnetometer == null) {
            if (context != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                hasMagnetometer = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;
            } else {
                hasMagnetometer = false;
            }
        }
        return hasMagnetometer;
    }

    public synchronized void setShakeSensitivity(int shakeThreshold, int shakeInterval) {
        this.shakeThreshold = shakeThreshold;
        this.shakeInterval = shakeInterval;
    }

    public synchronized void setTiltInterval(int tiltInterval) {
        this.tiltInterval = tiltInterval;
    }

    public void setHeadingInterval(int headingInterval) {
        this.headingInterval = headingInterval;
    }

    public void startListening(Context context, MRAIDExtensionCallback callback) {
        // Without an accelerometer nothing is registered, listening keeps its old value and the
        // callback is not stored.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> accelSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (accelSensors.size() > 0) {
            Sensor sensor = accelSensors.get(0);
            // listening reflects only the accelerometer registration; the magnetic sensor joins
            // the same listener when it exists.
            listening = sensorManager.registerListener(sensorListener, sensor, sensorDelay);
            List<Sensor> magSensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (magSensors.size() > 0) {
                Logger.d("Magnetic sensors found");
                sensorManager.registerListener(sensorListener, magSensors.get(0), sensorDelay);
            } else {
                Logger.d("Magnetic sensors not found");
            }
            this.callback = callback;
        }
    }
}
