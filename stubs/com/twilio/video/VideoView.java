// Stand-in for the Twilio Video SDK's renderer view (not served by any registry): a plain View,
// a solid tile where the real one draws the video.
package com.twilio.video;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class VideoView extends View implements VideoRenderer {
    private VideoScaleType _videoScaleType;

    public VideoView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        _videoScaleType = videoScaleType;
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1 : 1);
    }
}
