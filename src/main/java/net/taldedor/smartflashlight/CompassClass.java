/*
 * Turns accelerometer and magnetometer readings into a heading. start registers this one object
 * for both default sensors, and onSensorChanged keeps the latest copy of each sensor's values in
 * fields that persist between events. Once both copies exist and a listener is set, it derives a
 * rotation matrix and an orientation and reports the azimuth. stop unregisters it from every
 * sensor. Readings that arrive before setListener are stored but not reported.
 */
package net.taldedor.smartflashlight;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Compass built on the accelerometer and the magnetic field sensor. Once both have given a
 * reading, every new reading hands the azimuth in degrees (0 to 360) to the listener.
 */
public class CompassClass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private final SensorManager sensorManager;
    private CompassListener listener;
    private float[] gravity;
    private float[] geomagnetic;

    public CompassClass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(CompassListener listener) {
        this.listener = listener;
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied because the framework may reuse the event object for later
            // readings.
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        float[] rotation = new float[9];
        // getRotationMatrix fills rotation and returns false when the two readings give no usable
        // matrix, and then no azimuth is sent.
        if (gravity != null && geomagnetic != null && listener != null
                && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
            // orientation[0] is the azimuth in radians from -π to π, so adding 360 and taking the
            // remainder maps it into 0 to 360. For example, -90° becomes 270 and 45° becomes 405,
            // then 45.
            listener.onNewAzimuth((float) (Math.toDegrees(orientation[0]) + 360) % 360);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
