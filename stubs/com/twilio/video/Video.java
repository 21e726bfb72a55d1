// Stand-in for the Twilio Video SDK (not served by any registry): the video service inside this
// process. Rooms are found by name, so every client that connects to the same name meets the others.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Video {
    private static final Map<String, List<Room>> _rooms = new HashMap<>();
    private static int _sids = 0;

    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(options._roomName, listener);
        post(() -> room.join(options));
        return room;
    }

    static List<Room> rooms(String name) {
        return _rooms.computeIfAbsent(name, key -> new ArrayList<>());
    }

    static String newSid() {
        // Sids here count up from PA1; Twilio's put 32 hex digits after PA.
        return "PA" + (++_sids);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
