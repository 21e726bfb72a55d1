// Stand-in for the Twilio Video SDK (not served by any registry): capture limits, kept as given.
package com.twilio.video;

public class VideoConstraints {
    private VideoDimensions _maxVideoDimensions;
    private int _maxFps;

    public static class Builder {
        private final VideoConstraints _constraints = new VideoConstraints();

        public Builder maxVideoDimensions(VideoDimensions dimensions) {
            _constraints._maxVideoDimensions = dimensions;
            return this;
        }

        public Builder maxFps(int fps) {
            _constraints._maxFps = fps;
            return this;
        }

        public VideoConstraints build() {
            return _constraints;
        }
    }
}
