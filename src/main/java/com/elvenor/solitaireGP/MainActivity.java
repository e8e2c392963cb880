/*
 * Relays each step of the main activity's lifecycle to TOSLifecycle. App-level calls are paired
 * around the activity-level ones: the app start comes before the activity start, and the activity
 * stop before the app stop.
 */
package com.elvenor.solitaireGP;

import android.app.Activity;
import android.os.Bundle;

import com.elvenor.helpers.TOSLifecycle;
import com.elvenor.helpers.TOSUniques;

/**
 * The app's main Activity: it sets the helpers going at each step of its lifecycle. The game's own
 * screen is not part of this code.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the first session starts, so the first creation is traced
        TOSUniques.getInstance().createDbIfNotExist();
        TOSLifecycle.getInstance().mainActivityOnCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The app-level start goes first, the mirror of the stop order below.
        TOSLifecycle.getInstance().lifecycleOnStart();
        TOSLifecycle.getInstance().mainActivityOnStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TOSLifecycle.getInstance().mainActivityOnResume();
    }

    @Override
    protected void onPause() {
        // The helpers are told before super.onPause and super.onStop, while the activity is still
        // in its earlier state.
        TOSLifecycle.getInstance().mainActivityOnPause();
        super.onPause();
    }

    // The app-level stop comes after the main Activity's, as TOSAdHelper.handleMainActivityOnStart expects
    @Override
    protected void onStop() {
        TOSLifecycle.getInstance().mainActivityOnStop();
        TOSLifecycle.getInstance().lifecycleOnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Likewise called before super.onDestroy.
        TOSLifecycle.getInstance().mainActivityOnDestroy();
        super.onDestroy();
    }
}
