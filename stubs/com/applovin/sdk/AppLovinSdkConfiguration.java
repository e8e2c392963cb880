// Stand-in for AppLovin SDK: AppLovinSdkConfiguration, for this project's build and tests; not the real SDK.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) { this.countryCode = countryCode; }

    public String getCountryCode() { return countryCode; } // the device locale's country
}
