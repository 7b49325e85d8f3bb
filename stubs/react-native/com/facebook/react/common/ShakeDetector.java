// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells its listener when the device is shaken: three jolts of more than twice gravity within a
 * second, read from the accelerometer.
 */
public class ShakeDetector implements SensorEventListener {
  public interface ShakeListener {
    void onShake();
  }

  private static final float JOLT = 2 * SensorManager.GRAVITY_EARTH;
  private static final int JOLTS = 3;
  private static final long WINDOW_MS = 1000;
  private final ShakeListener listener;
  private SensorManager sensorManager;
  private final long[] jolts = new long[JOLTS];
  private int count;

  public ShakeDetector(ShakeListener listener) {
    this.listener = listener;
  }

  public void start(SensorManager manager) {
    Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accelerometer != null) {
      sensorManager = manager;
      manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }
  }

  public void stop() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
      sensorManager = null;
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float x = event.values[0], y = event.values[1], z = event.values[2];
    if (Math.sqrt(x * x + y * y + z * z) < JOLT) return;
    long now = SystemClock.uptimeMillis();
    jolts[count++ % JOLTS] = now;
    if (count >= JOLTS && now - jolts[count % JOLTS] <= WINDOW_MS) {
      count = 0;
      listener.onShake();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
