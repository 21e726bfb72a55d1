// Stand-in for the Twilio Video SDK (not served by any registry).
package com.twilio.video;

public class VideoDimensions {
    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
