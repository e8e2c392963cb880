// Stand-in for Google Play services Tasks: OnCompleteListener, for this project's build and tests; not the real SDK.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
