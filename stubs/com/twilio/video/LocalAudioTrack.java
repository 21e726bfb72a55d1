// Stand-in for the Twilio Video SDK (not served by any registry): the microphone's track. The
// stand-in carries no sound, so only its state is kept.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack extends AudioTrack {
    private LocalAudioTrack(boolean enabled) {
        super(enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public void enable(boolean enabled) {
        _enabled = enabled;
    }

    public void release() {
        _enabled = false;
    }
}
