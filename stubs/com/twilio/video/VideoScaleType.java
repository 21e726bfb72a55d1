// Stand-in for the Twilio Video SDK (not served by any registry).
package com.twilio.video;

public enum VideoScaleType {
    ASPECT_FILL
}
