// Stand-in for AndroidX LocalBroadcastManager, for this project's build and tests; not the real library.
package androidx.localbroadcastmanager.content;

import android.content.Context;
import android.content.Intent;

public final class LocalBroadcastManager {
    private final Context context;

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /**
     * Returns a new object on each call, while AndroidX keeps one and delivers only to receivers
     * registered with it.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    // Hands the intent on to the Context's own broadcast, kept to this app's package.
    public boolean sendBroadcast(Intent intent) {
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
        return true;
    }
}
