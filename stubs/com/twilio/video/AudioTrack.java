// Stand-in for the Twilio Video SDK (not served by any registry): an audio track and its state.
package com.twilio.video;

public class AudioTrack {
    boolean _enabled;

    AudioTrack(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }
}
