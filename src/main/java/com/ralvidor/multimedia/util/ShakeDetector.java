package com.ralvidor.multimedia.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 高级加速度检测
 * Advanced accelerometer detection
 */
public class ShakeDetector implements SensorEventListener
{
    private Sensor sensor;
    private final ShakeWindow window = new ShakeWindow();

    private final ShakeListener listener;
    private int threshold = 13;

    public ShakeDetector(ShakeListener listener)
    {
        this.listener = listener;
    }

    //检查是否在阈值之上（比较加速度的平方和与阈值的平方）
    private boolean isAboveThreshold(SensorEvent event)
    {
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
        double g = x * x + y * y + z * z;
        return g > threshold * threshold;
    }

    //设置新的灵敏度
    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }

    public boolean start(SensorManager sensorManager)
    {
        if (sensor != null)
        {
            return true;
        } else
        {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null)
            {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            return sensor != null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {

    }

    /**
     * 每次加速度传感器值发生改变时，均会调用该方法
     **/
    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        final boolean aboveThreshold = isAboveThreshold(sensorEvent);
        final long timestamp = sensorEvent.timestamp;
        window.add(timestamp, aboveThreshold);
        final boolean shaking = window.isShaking();

        // A shake is reported once at least three quarters of the samples in the window
        // are above the threshold; the window is then cleared.
        if (shaking)
        {
            window.clear();
            listener.onShake();
        }
    }

    public interface ShakeListener
    {
        void onShake();
    }

    static class SamplePool
    {

        private Sample pool;

        Sample obtain()
        {
            Sample result = pool;
            if (result == null)
            {
                result = new Sample();
            } else
            {
                pool = result.next;
            }
            return result;
        }

        void recycle(Sample sample)
        {
            sample.next = pool;
            pool = sample;
        }

    }

    static class Sample
    {
        long timestamp;
        boolean above;
        Sample next;
    }

    /** 用于检测摇动的滑动时间窗口 */
    static class ShakeWindow
    {

        private static final int MIN_WINDOW_SIZE = 4;

        // Only look at the last 500 milliseconds of samples
        private static final int MAX_WINDOW_SIZE = 500000000; // 500ms in ns

        // Ignore any windows with a span less than this
        private static final int MIN_WINDOW_SPAN = MAX_WINDOW_SIZE / 2;

        private final SamplePool pool = new SamplePool();

        private Sample head;
        private Sample tail;
        private int size;
        private int above;

        // Appends a sample after dropping samples older than the window
        void add(long timestamp, boolean above)
        {
            final long cutoff = timestamp - MAX_WINDOW_SIZE;
            expire(cutoff);

            final Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.above = above;
            sample.next = null;
            if (tail != null)
            {
                tail.next = sample;
            }
            tail = sample;
            if (head == null)
            {
                head = tail;
            }
            size += 1;
            if (above)
            {
                this.above += 1;
            }
        }

        void clear()
        {
            while (head != null)
            {
                final Sample oldHead = head;
                head = oldHead.next;
                pool.recycle(oldHead);
            }
            tail = null;
            size = 0;
            above = 0;
        }


        boolean isShaking()
        {
            return tail != null && head != null && tail.timestamp - head.timestamp >= MIN_WINDOW_SPAN && above >= (size >> 1) + (size >> 2);
        }

        // Purge samples that precede the probable-shaking window
        void expire(long cutoff)
        {
            while (this.size >= MIN_WINDOW_SIZE && this.head != null && cutoff - this.head.timestamp > 0)
            {
                // Remove head
                final Sample expired = this.head;
                if (expired.above)
                {
                    this.above -= 1;
                }
                this.size -= 1;

                this.head = expired.next;
                if (this.head == null)
                {
                    this.tail = null;
                }
                pool.recycle(expired);
            }
        }

    }
}
