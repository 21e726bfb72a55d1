// Stand-in for the Twilio Video SDK (not served by any registry): this client in the room. What it
// publishes reaches the Participant copies that the other clients hold of it.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant {
    private final String _identity;
    private final String _sid;
    private final List<LocalVideoTrack> _videoTracks = new ArrayList<>();
    private final List<Participant> _copies = new ArrayList<>();

    LocalParticipant(String identity, String sid, List<LocalVideoTrack> videoTracks) {
        _identity = identity;
        _sid = sid;
        _videoTracks.addAll(videoTracks);
    }

    public String getIdentity() {
        return _identity;
    }

    public String getSid() {
        return _sid;
    }

    public List<LocalVideoTrack> getVideoTracks() {
        return _videoTracks;
    }

    /**
     * Always true here, even for a track already added; Twilio's can return false.
     */
    public boolean addVideoTrack(LocalVideoTrack track) {
        _videoTracks.add(track);
        for (Participant copy : _copies) {
            copy.publish(track);
        }
        return true;
    }

    // How another client sees this one.
    Participant copy() {
        Participant copy = new Participant(_identity, _sid);
        for (LocalVideoTrack track : _videoTracks) {
            copy.publish(track);
        }
        _copies.add(copy);
        return copy;
    }

    void leave() {
        _copies.clear();
        for (LocalVideoTrack track : _videoTracks) {
            track._copies.clear();
        }
    }
}
