// Stand-in for play-services-ads (com.google.android.gms.ads): an ad request; it carries nothing, as no
// ad service is asked.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
