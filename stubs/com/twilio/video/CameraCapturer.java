// Stand-in for the Twilio Video SDK's camera (not served by any registry): a device stand-in that
// captures nothing.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer {
    public enum CameraSource {
        FRONT_CAMERA
    }

    public CameraCapturer(Context context, CameraSource source) {
    }
}
