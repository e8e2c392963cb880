// Stand-in for Google Mobile Ads SDK: the value of a paid event, for this project's build and tests; not the real SDK.
package com.google.android.gms.ads;

public class AdValue {
    private final int precision;
    private final String currency;
    private final long micros;

    public AdValue(int precision, String currency, long micros) {
        this.precision = precision;
        this.currency = currency;
        this.micros = micros;
    }

    public int getPrecisionType() { return precision; }
    public String getCurrencyCode() { return currency; }
    public long getValueMicros() { return micros; }

    @Override
    public String toString() { return micros + " micros " + currency + " precision " + precision; }
}
