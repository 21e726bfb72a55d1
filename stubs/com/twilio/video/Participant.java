// Stand-in for the Twilio Video SDK (not served by any registry): another client in the room, as
// this client sees it, with its own copies of that client's video tracks.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class Participant {
    public interface Listener {
        void onVideoTrackAdded(Participant participant, VideoTrack videoTrack);
        void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack);
        void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack);
    }

    private final String _identity;
    private final String _sid;
    private final List<VideoTrack> _videoTracks = new ArrayList<>();
    private Listener _listener;

    Participant(String identity, String sid) {
        _identity = identity;
        _sid = sid;
    }

    public String getIdentity() {
        return _identity;
    }

    public String getSid() {
        return _sid;
    }

    public List<VideoTrack> getVideoTracks() {
        return _videoTracks;
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    // Events go to the listener set when they happen, delivered later on the main thread.
    void publish(LocalVideoTrack track) {
        VideoTrack copy = new VideoTrack(this, track._enabled);
        track._copies.add(copy);
        _videoTracks.add(copy);
        Listener listener = _listener;
        if (listener != null) {
            Video.post(() -> listener.onVideoTrackAdded(this, copy));
        }
    }

    void setEnabled(VideoTrack copy, boolean enabled) {
        copy._enabled = enabled;
        Listener listener = _listener;
        if (listener != null) {
            Video.post(() -> {
                if (enabled) {
                    listener.onVideoTrackEnabled(this, copy);
                } else {
                    listener.onVideoTrackDisabled(this, copy);
                }
            });
        }
    }
}
