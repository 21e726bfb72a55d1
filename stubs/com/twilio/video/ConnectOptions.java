// Stand-in for the Twilio Video SDK (not served by any registry): what a client joins with. The
// access token stands for the client's identity.
package com.twilio.video;

import java.util.Collections;
import java.util.List;

public class ConnectOptions {
    final String _accessToken;
    String _roomName;
    List<LocalVideoTrack> _videoTracks = Collections.emptyList();

    private ConnectOptions(String accessToken) {
        _accessToken = accessToken;
    }

    public static class Builder {
        private final ConnectOptions _options;

        public Builder(String accessToken) {
            _options = new ConnectOptions(accessToken);
        }

        public Builder roomName(String roomName) {
            _options._roomName = roomName;
            return this;
        }

        // Sound is not carried by this stand-in, so the audio tracks stay with their owner.
        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            _options._videoTracks = videoTracks;
            return this;
        }

        public ConnectOptions build() {
            return _options;
        }
    }
}
