// Stand-in for the Twilio Video SDK (not served by any registry): what a video track renders to.
// No frames pass through this stand-in.
package com.twilio.video;

public interface VideoRenderer {
}
