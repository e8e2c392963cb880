// Stand-in for the AppsFlyer SDK: AppsFlyerRequestListener, for this project's build and tests; not the real SDK.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
