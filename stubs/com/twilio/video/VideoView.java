// Stand-in for the Twilio Video SDK's renderer view (not served by any registry): a plain View,
// a solid tile where the real one draws the video.
package com.twilio.video;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class VideoView extends View implements VideoRenderer {
    public VideoView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    // A solid tile has nothing to scale.
    public void setVideoScaleType(VideoScaleType videoScaleType) {
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1 : 1);
    }

    // A solid tile holds no renderer resources to free.
    public void release() {
    }
}
