// Stand-in for the Twilio Video SDK (not served by any registry): a video track, its state and its
// renderers. A remote copy belongs to the Participant that another client sees.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    boolean _enabled;
    final Participant _participant;
    private final List<VideoRenderer> _renderers = new ArrayList<>();

    VideoTrack(Participant participant, boolean enabled) {
        _participant = participant;
        _enabled = enabled;
    }

    public void addRenderer(VideoRenderer renderer) {
        _renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        _renderers.remove(renderer);
    }

    public List<VideoRenderer> getRenderers() {
        return _renderers;
    }
}
