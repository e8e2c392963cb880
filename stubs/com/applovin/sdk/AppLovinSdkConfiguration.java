// Stand-in for AppLovin SDK: AppLovinSdkConfiguration, for this project's build and tests; not the real SDK.
package com.applovin.sdk;

/**
 * Empty here; the real class carries values such as the country code.
 */
public class AppLovinSdkConfiguration {
}
