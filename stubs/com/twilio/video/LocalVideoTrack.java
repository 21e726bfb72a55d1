// Stand-in for the Twilio Video SDK (not served by any registry): the camera's track. Enabling or
// disabling it reaches every remote copy that other clients hold.
package com.twilio.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack extends VideoTrack {
    final List<VideoTrack> _copies = new ArrayList<>();

    private LocalVideoTrack(boolean enabled) {
        super(null, enabled);
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer, VideoConstraints constraints) {
        // The camera opens only once its permission is granted.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // A track that cannot be created throws here; Twilio's create returns null instead.
            throw new IllegalStateException("Camera could not be opened");
        }
        return new LocalVideoTrack(enabled);
    }

    public void enable(boolean enabled) {
        _enabled = enabled;
        for (VideoTrack copy : _copies) {
            copy._participant.setEnabled(copy, enabled);
        }
    }

    public void release() {
        _enabled = false;
        getRenderers().clear();
    }
}
