// Stand-in for the Twilio Video SDK (not served by any registry): capture limits. The camera
// stand-in captures nothing, so there is nothing for them to limit.
package com.twilio.video;

public class VideoConstraints {
    public static class Builder {
        public Builder maxVideoDimensions(VideoDimensions dimensions) {
            return this;
        }

        public Builder maxFps(int fps) {
            return this;
        }

        public VideoConstraints build() {
            return new VideoConstraints();
        }
    }
}
