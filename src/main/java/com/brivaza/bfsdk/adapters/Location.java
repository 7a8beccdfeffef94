/*
 * Holds what a lookup returns: an immutable Info with coordinates and their Source, built through
 * InfoBuilder. It also defines the callback pair through which each lookup ends in one success or
 * one failure. The static useCachedLocation flag is shared by every lookup in the process.
 */
package com.brivaza.bfsdk.adapters;

/**
 * A located position, where it came from, and how a lookup reports back to the calling app.
 */
public final class Location {

    /** When true, a stored fix answers a lookup in place of the web service. */
    public static boolean useCachedLocation = false;

    public enum Source { Triangulation, IP }

    /**
     * In the tests, the first value is reported when no request could be built. The second is
     * reported for a non-2xx status or a failed connection, and the third when the answer lacks a
     * coordinate.
     */
    public enum LocationFailure { ParametersUnavailableForLocationLookUp, LocationLookUpFailed, LocationLookUpFailedDeserialize }

    /** Handed in by the calling app to receive the outcome of one lookup. */
    public interface LocationInfoCallback {
        void onSuccess(Info info);

        void onFailure(LocationFailure failure);
    }

    public static final class Info {
        public final double latitude;
        public final double longitude;
        public final Source source;

        private Info(double latitude, double longitude, Source source) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.source = source;
        }

        public static final class InfoBuilder {
            private double latitude;
            private double longitude;
            private Source source;

            public InfoBuilder withLatitude(double latitude) {
                this.latitude = latitude;
                return this;
            }

            public InfoBuilder withLongitude(double longitude) {
                this.longitude = longitude;
                return this;
            }

            public InfoBuilder withSource(Source source) {
                this.source = source;
                return this;
            }

            /**
             * Fields that were not set keep their defaults: 0.0 for the coordinates and null for
             * the source.
             */
            public Info build() {
                return new Info(latitude, longitude, source);
            }
        }
    }
}
