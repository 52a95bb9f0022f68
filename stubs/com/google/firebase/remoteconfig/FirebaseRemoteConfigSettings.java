// Stand-in for Firebase's FirebaseRemoteConfigSettings (see FirebaseApp): the fetch interval.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static final class Builder {
        private long minimumFetchIntervalInSeconds = 12 * 60 * 60L;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            // A negative interval is stored here, unlike Firebase, which throws
            // IllegalArgumentException.
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
