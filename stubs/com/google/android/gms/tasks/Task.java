// Stand-in for Google Play services Tasks: Task, for this project's build and tests; not the real SDK.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    // Stand-in plumbing: runs work later on the main Looper; the Task completes with its
    // return value or with the Exception it throws, then calls the listeners.
    public static <T> Task<T> onMainLooper(Callable<T> work) {
        Task<T> t = new Task<>();
        post(() -> {
            try {
                t.result = work.call();
            } catch (Exception e) {
                t.exception = e;
            }
            t.complete = true;
            for (OnCompleteListener<T> l : t.listeners) l.onComplete(t);
            t.listeners.clear();
        });
        return t;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) post(() -> listener.onComplete(this));
        else listeners.add(listener);
        return this;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // A failed task throws IllegalStateException here, unlike the real Task, which throws
        // RuntimeExecutionException.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
