// Stand-in for Google UMP: ConsentRequestParameters, for this project's build and tests; not the real SDK.
package com.google.android.ump;

public class ConsentRequestParameters {
    /**
     * Unlike UMP, whose ConsentRequestParameters offers isTagForUnderAgeOfConsent(), this stub
     * keeps its values in package-private fields without getters.
     */
    final boolean underAgeOfConsent;
    final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(boolean underAgeOfConsent, ConsentDebugSettings debugSettings) {
        this.underAgeOfConsent = underAgeOfConsent;
        this.debugSettings = debugSettings;
    }

    @Override
    public String toString() {
        return "underAge=" + underAgeOfConsent + " debugGeography="
                + (debugSettings == null ? "none" : debugSettings.geography);
    }

    public static class Builder {
        private boolean underAgeOfConsent;
        private ConsentDebugSettings debugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean value) { underAgeOfConsent = value; return this; }
        public Builder setConsentDebugSettings(ConsentDebugSettings value) { debugSettings = value; return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(underAgeOfConsent, debugSettings); }
    }
}
