// Stand-in for the Google Mobile Ads SDK: an ad request. It carries nothing; the stand-in ad
// views answer every request with "no fill".
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
