// Stand-in for Firebase Performance: Trace, for this project's build and tests; not the real SDK.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private long startMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMs = SystemClock.elapsedRealtime();
    }

    public void putMetric(String metric, long value) {
        metrics.put(metric, value);
    }

    /**
     * Only logs the duration and metrics; the real trace sends them to Performance Monitoring.
     */
    public void stop() {
        if (startMs < 0) {
            Log.i("FirebasePerformance", "trace " + name + " stopped without start");
            return;
        }
        Log.i("FirebasePerformance", "trace " + name + " " + (SystemClock.elapsedRealtime() - startMs) + " ms metrics " + metrics);
        startMs = -1;
    }
}
