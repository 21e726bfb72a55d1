// Stand-in for the Twilio Video SDK (not served by any registry): one client's connection to a room
// held in this process (see Video). Its listener hears on the main thread, as with the real service.
package com.twilio.video;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Meets only rooms of the same name in this process, trading Participant copies with each, where
 * the real SDK goes through a cloud service.
 */
public class Room {
    public interface Listener {
        void onConnected(Room room);
        void onConnectFailure(Room room, TwilioException e);
        void onDisconnected(Room room, TwilioException e);
        void onParticipantConnected(Room room, Participant participant);
        void onParticipantDisconnected(Room room, Participant participant);
    }

    private final String _name;
    private final Listener _listener;
    private RoomState _state = RoomState.CONNECTING;
    private LocalParticipant _localParticipant;
    private final List<Participant> _participants = new ArrayList<>();

    Room(String name, Listener listener) {
        _name = name;
        _listener = listener;
    }

    public String getName() {
        return _name;
    }

    public RoomState getState() {
        return _state;
    }

    public LocalParticipant getLocalParticipant() {
        return _localParticipant;
    }

    public List<Participant> getParticipants() {
        return _participants;
    }

    void join(ConnectOptions options) {
        if (_state != RoomState.CONNECTING) {
            return;
        }
        if (TextUtils.isEmpty(options._accessToken)) {
            _state = RoomState.DISCONNECTED;
            _listener.onConnectFailure(this, new TwilioException("Invalid Access Token"));
            return;
        }

        // The identity here is the raw access token, while the real SDK reads the identity from
        // inside the token.
        _localParticipant = new LocalParticipant(options._accessToken, Video.newSid(), options._videoTracks);
        List<Room> others = Video.rooms(_name);
        for (Room other : others) {
            _participants.add(other._localParticipant.copy());
            Participant participant = _localParticipant.copy();
            other._participants.add(participant);
            Video.post(() -> other._listener.onParticipantConnected(other, participant));
        }
        others.add(this);
        _state = RoomState.CONNECTED;
        _listener.onConnected(this);
    }

    public void disconnect() {
        if (_state == RoomState.DISCONNECTED) {
            return;
        }
        if (_state == RoomState.CONNECTED) {
            List<Room> others = Video.rooms(_name);
            others.remove(this);
            for (Room other : others) {
                other.remove(_localParticipant.getSid());
            }
            _localParticipant.leave();
        }
        _state = RoomState.DISCONNECTED;
        Video.post(() -> _listener.onDisconnected(this, null));
    }

    private void remove(String sid) {
        for (Participant participant : _participants) {
            if (participant.getSid().equals(sid)) {
                _participants.remove(participant);
                Video.post(() -> _listener.onParticipantDisconnected(this, participant));
                return;
            }
        }
    }
}
