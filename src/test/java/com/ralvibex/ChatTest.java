/*
 * Exercises Chat through whole Phone instances. Each test sends page commands as JSON, answers the
 * permission dialog and settles the queues. It then checks the JavaScript calls the page received,
 * the mode and speaker of the shared AudioManager, and the VideoView tiles. The own camera tile
 * sits under webViewWrapper and remote tiles sit under videoArea. Several Phones joined to one
 * room name act as participants who can see each other.
 */
package com.ralvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralvibex.chat.Chat;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.VideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test has a room of its own, since the stand-in's rooms live as long as the process. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Every value is a JSON string, so connectCommand("alice", "join", true, "1") gives
     * {"accessToken":"alice","room":"join","includeVideo":"true","callback":"1"}. The identity is
     * sent as the access token, and later commands name participants by that same identity.
     */
    private static String connectCommand(String identity, String room, boolean video, String callback) {
        return "{\"accessToken\":\"" + identity + "\",\"room\":\"" + room + "\",\"includeVideo\":\"" + video + "\",\"callback\":\"" + callback + "\"}";
    }

    /**
     * Grants the permission request and settles, so the returned phone has already replied
     * _reply(1) and joined the room.
     */
    private static Phone connect(String identity, String room, boolean video) throws Exception {
        Phone phone = new Phone();
        phone.send("connectToRoom", connectCommand(identity, room, video, "1"));
        phone.answer(true);
        phone.settle();
        return phone;
    }

    /**
     * Settling after the command runs the queued main-thread and AsyncTask work, so the replies
     * exist before the test asserts anything.
     */
    private static void send(Phone phone, String command, String json) throws Exception {
        phone.send(command, json);
        phone.settle();
    }

    /**
     * Looks only at direct children of the parent, and skips any child that is not a VideoView.
     */
    private static List<VideoView> tiles(Phone phone, int parentId) {
        ViewGroup parent = phone.activity.findViewById(parentId);
        List<VideoView> tiles = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof VideoView) {
                tiles.add((VideoView)parent.getChildAt(i));
            }
        }
        return tiles;
    }

    /**
     * There is one application-wide AudioManager, so a mode set by one Phone is seen by every
     * other Phone in the same test.
     */
    private static AudioManager audioManager() {
        return (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void connectAsksForCameraAndMicrophoneThenJoinsWithAudioFocusAndOwnTile() throws Exception {
        Phone phone = new Phone();
        phone.send("connectToRoom", connectCommand("alice", "join", true, "1"));
        // The request is already made when the command is sent, before any answer, and with
        // includeVideo true it asks for the camera first and then the microphone.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
                shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions);
        phone.answer(true);
        phone.settle();

        // A reply with no second argument means success. Compare the error replies in the next
        // test.
        assertEquals("_reply(1)", phone.lastCall());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager().getMode());
        assertTrue(audioManager().isSpeakerphoneOn());
        assertEquals(1, tiles(phone, R.id.webViewWrapper).size());
    }

    @Test
    public void connectRepliesTheReasonWhenPermissionIsDeniedOrTheTokenIsEmpty() throws Exception {
        Phone phone = new Phone();
        phone.send("connectToRoom", connectCommand("alice", "refused", false, "1"));
        phone.answer(false);
        phone.settle();
        assertEquals("_reply(1, 'Permission Denied')", phone.lastCall());

        // The audio state is reset to normal with the speaker off, so that the restore check at
        // the end proves the state was really put back.
        audioManager().setMode(AudioManager.MODE_NORMAL);
        audioManager().setSpeakerphoneOn(false);
        phone.send("connectToRoom", connectCommand("", "refused", false, "2"));
        phone.answer(true);
        phone.settle();
        assertEquals("_reply(2, 'Invalid Access Token')", phone.lastCall());

        // Trying again after the failure, then leaving, gives back the audio mode from before.
        send(phone, "connectToRoom", connectCommand("alice", "refused", false, "3"));
        // No answer() is called for callback 3, because the grant given for callback 2 still
        // holds.
        assertEquals("_reply(3)", phone.lastCall());
        send(phone, "disconnectFromRoom", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
        assertFalse(audioManager().isSpeakerphoneOn());
    }

    @Test
    public void connectingTwiceToTheSameRoomOpensOneConnectionAndAnotherRoomLeavesTheFirst() throws Exception {
        Phone alice = connect("alice", "twice", true);
        // Bob then sees exactly one tile, so Alice's second connect to "twice" did not add a
        // second participant.
        send(alice, "connectToRoom", connectCommand("alice", "twice", true, "2"));
        Phone bob = connect("bob", "twice", false);
        assertEquals(1, tiles(bob, R.id.videoArea).size());

        send(alice, "connectToRoom", connectCommand("alice", "elsewhere", true, "3"));
        // Bob must settle too, so that Alice's departure reaches his side before his tiles are
        // counted.
        bob.settle();
        assertEquals("_reply(3)", alice.lastCall());
        assertEquals(0, tiles(bob, R.id.videoArea).size());
        assertEquals(1, tiles(alice, R.id.webViewWrapper).size());
    }

    @Test
    public void requestRecordingPermissionRepliesDeniedOrEmpty() throws Exception {
        Phone phone = new Phone();
        phone.send("requestRecordingPermission", "{\"includeVideo\":\"true\",\"callback\":\"1\"}");
        phone.answer(false);
        phone.settle();
        assertEquals("_reply(1, 'Permission Denied')", phone.lastCall());

        phone.send("requestRecordingPermission", "{\"includeVideo\":\"true\",\"callback\":\"2\"}");
        phone.answer(true);
        phone.settle();
        // A granted request replies with an empty error string, '', unlike connectToRoom, whose
        // success reply has no second argument.
        assertEquals("_reply(2, '')", phone.lastCall());
    }

    @Test
    public void disconnectRemovesTilesRestoresAudioAndNotifiesThePage() throws Exception {
        audioManager().setMode(AudioManager.MODE_NORMAL);
        Phone alice = connect("alice", "leave", true);
        Phone bob = connect("bob", "leave", true);
        assertEquals(1, tiles(alice, R.id.videoArea).size());
        assertEquals(1, tiles(bob, R.id.videoArea).size());

        send(alice, "disconnectFromRoom", "{}");
        // After the disconnect, the last call into the page is a notification, not a _reply.
        assertEquals("_notify('twilioDisconnected', '')", alice.lastCall());
        assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
        assertEquals(0, tiles(alice, R.id.webViewWrapper).size() + tiles(alice, R.id.videoArea).size());
        ViewGroup.LayoutParams area = alice.activity.findViewById(R.id.videoArea).getLayoutParams();
        // Expects the width and height of the video area to add up to zero after the last
        // participant leaves.
        assertEquals(0, area.width + area.height);
        assertEquals(0, tiles(bob, R.id.videoArea).size());
    }

    @Test
    public void showVideoPublishesTheCameraOnDemandAndTurnsItOff() throws Exception {
        Phone alice = connect("alice", "camera", false);
        Phone bob = connect("bob", "camera", false);
        // Alice joined without video, so Bob has no tile for her yet.
        assertEquals(0, tiles(bob, R.id.videoArea).size());

        // Without the camera permission the camera does not open, and nothing is published.
        send(alice, "showVideo", "{\"enabled\":\"true\"}");
        assertEquals(0, tiles(alice, R.id.webViewWrapper).size());
        // The camera is granted here without settling; the settle in the next send handles it.
        alice.send("requestRecordingPermission", "{\"includeVideo\":\"true\",\"callback\":\"2\"}");
        alice.answer(true);

        // The get(0) calls on the next lines fail unless this showVideo produced both Alice's own
        // tile and Bob's remote tile.
        send(alice, "showVideo", "{\"enabled\":\"true\"}");
        VideoView own = tiles(alice, R.id.webViewWrapper).get(0);
        VideoView remote = tiles(bob, R.id.videoArea).get(0);

        send(alice, "showVideo", "{\"enabled\":\"false\"}");
        // Turning video off hides the existing tiles instead of removing them.
        assertEquals(View.INVISIBLE, own.getVisibility());
        assertEquals(View.INVISIBLE, remote.getVisibility());

        send(alice, "showVideo", "{\"enabled\":\"true\"}");
        assertEquals(View.VISIBLE, own.getVisibility());
        assertEquals(View.VISIBLE, remote.getVisibility());
        // Turning video on again shows the same views and leaves Bob with one tile, so no second
        // video track was published.
        assertEquals(1, tiles(bob, R.id.videoArea).size());
    }

    @Test
    public void moveParticipantVideoPlacesOwnAndRemoteTilesAndAnEmptySideHidesThem() throws Exception {
        Phone alice = connect("alice", "move", true);
        connect("bob", "move", true);
        send(alice, "moveParticipantVideo", "{\"identity\":\"alice\",\"side\":\"bottom\"}");
        RelativeLayout.LayoutParams own = (RelativeLayout.LayoutParams)tiles(alice, R.id.webViewWrapper).get(0).getLayoutParams();
        assertTrue(own.width > 0);
        // The own tile placed at the bottom is laid out below the video area.
        assertEquals(R.id.videoArea, own.getRules()[RelativeLayout.BELOW]);

        VideoView remote = tiles(alice, R.id.videoArea).get(0);
        send(alice, "moveParticipantVideo", "{\"identity\":\"bob\",\"side\":\"left\"}");
        // The params are read after each move and kept separately. The asserts below only pass if
        // each move sets a new LayoutParams object, because the left slot needs leftMargin 0 while
        // the top slot starts at the left slot's width.
        FrameLayout.LayoutParams left = (FrameLayout.LayoutParams)remote.getLayoutParams();
        send(alice, "moveParticipantVideo", "{\"identity\":\"bob\",\"side\":\"top\"}");
        FrameLayout.LayoutParams top = (FrameLayout.LayoutParams)remote.getLayoutParams();
        assertTrue(left.width > 0);
        assertEquals(0, left.leftMargin);
        assertEquals(left.width, top.leftMargin);

        send(alice, "moveParticipantVideo", "{\"identity\":\"bob\",\"side\":\"\"}");
        // An empty side gives the tile zero width, which hides it.
        assertEquals(0, remote.getLayoutParams().width);
    }

    @Test
    public void setParticipantMutedHidesRemoteTilesAndMutesTheOwnMicrophone() throws Exception {
        Phone alice = connect("alice", "mute", true);
        connect("bob", "mute", true);
        VideoView remote = tiles(alice, R.id.videoArea).get(0);
        send(alice, "setParticipantMuted", "{\"identity\":\"bob\",\"muted\":\"true\"}");
        assertEquals(View.INVISIBLE, remote.getVisibility());
        send(alice, "setParticipantMuted", "{\"identity\":\"bob\",\"muted\":\"false\"}");
        assertEquals(View.VISIBLE, remote.getVisibility());

        // The microphone track is read by reflection from the private fields _chat and
        // Chat._localAudioTrack, so renaming either field makes this test fail at run time.
        Field chat = MainActivity.class.getDeclaredField("_chat");
        Field track = Chat.class.getDeclaredField("_localAudioTrack");
        chat.setAccessible(true);
        track.setAccessible(true);
        LocalAudioTrack microphone = (LocalAudioTrack)track.get(chat.get(alice.activity));
        // Muting one's own identity disables the local audio track, while muting a remote identity
        // only hides that participant's tile.
        send(alice, "setParticipantMuted", "{\"identity\":\"alice\",\"muted\":\"true\"}");
        assertFalse(microphone.isEnabled());
        send(alice, "setParticipantMuted", "{\"identity\":\"alice\",\"muted\":\"false\"}");
        assertTrue(microphone.isEnabled());
    }

    @Test
    public void resizePutsTheVideoAreaOnTopInPortraitAndRightInLandscape() throws Exception {
        Phone alice = connect("alice", "turn", true);
        RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams)alice.activity.findViewById(R.id.videoArea).getLayoutParams();
        // Under the default portrait qualifiers the area is pinned to the top with a positive
        // height.
        assertEquals(RelativeLayout.TRUE, area.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertTrue(area.height > 0);

        RuntimeEnvironment.setQualifiers("+land");
        // The activity is read again after the change, because the area's params are expected to
        // be replaced.
        alice.controller.configurationChange();
        area = (RelativeLayout.LayoutParams)alice.activity.findViewById(R.id.videoArea).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, area.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertTrue(area.width > 0);
    }
}
