/*
 * Bridges commands from the page in a WebView to a video room, keeping native video views laid out
 * around that page. handle receives each command and posts its work to the UI thread. A connect
 * request checks and, if needed, requests camera and microphone permission, and the result comes
 * back through onRequestPermissionsResult, which the host activity must forward. _connectToRoom
 * then takes audio focus, creates local tracks and connects with a listener whose callbacks add or
 * remove a VideoView per video track. _participantSides (identity to side) drives _resizeVideo,
 * _participantVideoViews (SID to views) tracks views for cleanup, and outcomes go back to the page
 * as _reply or _notify calls.
 */
package com.ralvibex.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralvibex.R;
import com.twilio.video.AudioTrack;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.RoomState;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoConstraints;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * One instance serves one activity and its web view; handle posts every recognised command to the
 * UI thread because the work changes Android views and tracks.
 */
public class Chat {

    /**
     * onRequestPermissionsResult ignores any other request code, so this value must be the one
     * passed to requestPermissions.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;

    /**
     * For each result forwarded to onRequestPermissionsResult, exactly one of these is called;
     * deny then gets an exception with the message "Permission Denied".
     */
    public interface PermissionCallback {
        void grant();
        void deny(Exception ex);
    }

    private Activity _activity;
    private WebView _webView;
    private AudioManager _audioManager;
    /**
     * Whether the camera is used and the video area gets space; set by connectToRoom and
     * showVideo, cleared by stop, read by resize and _resizeVideo.
     */
    private boolean _includeVideo;
    private LocalAudioTrack _localAudioTrack;
    private LocalVideoTrack _localVideoTrack;
    /**
     * Identity to side name; _resizeVideo treats a missing entry the same as an empty side and
     * gives the view zero size.
     */
    private Hashtable<String,String> _participantSides;
    /**
     * Keyed by participant SID, not identity; every view made by _addVideoTrack is registered here
     * so _removeParticipant can detach whatever remains.
     */
    private Hashtable<String,HashSet<VideoView>> _participantVideoViews;
    private Room _room;
    /**
     * Only the latest callback is kept, so a second request before the first result arrives
     * replaces the first caller.
     */
    private PermissionCallback _recordingPermissionCallback;
    private String _accessToken;
    private String _roomName;
    /**
     * Name of the page-side callback for the pending connect; reset to "" after replying, so each
     * connect is answered at most once.
     */
    private String _connectCallback;

    // Constraints
    private int _maxPlayers = 4;

    // Previous Audio State
    private boolean _previousSpeakerMode;
    /**
     * Filled by _setAudioFocus(true) and written back by _setAudioFocus(false).
     */
    private int _previousAudioMode;

    // Views
    private FrameLayout _rootView;
    /**
     * RelativeLayout holding the web view; the local preview is added here, so its layout params
     * must be RelativeLayout ones.
     */
    private RelativeLayout _webViewWrapper;
    /**
     * FrameLayout for remote video; views inside it need FrameLayout layout params.
     */
    private FrameLayout _videoArea;


    /**
     * The views are looked up by id in the activity, so the activity's content view must already
     * be set when this runs.
     */
    public Chat(Activity activity, WebView webView) {
        _activity = activity;
        _audioManager = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);

        _includeVideo = false;
        _localAudioTrack = null;
        _localVideoTrack = null;
        _participantSides = new Hashtable<>();
        _participantVideoViews = new Hashtable<>();
        _room = null;

        _rootView = _activity.findViewById(R.id.root);
        _videoArea = _activity.findViewById(R.id.videoArea);

        _webView = webView;
        _webViewWrapper = _activity.findViewById(R.id.webViewWrapper);
    }



    /**
     * Uses the system display density and truncates; for example, 42 dp at density 2.75 gives
     * 115.5, stored as 115 px.
     */
    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Inverse of dpToPx, also truncating; 1080 px at density 2.75 gives 392 dp.
     */
    private static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * Returns true as soon as the command is recognised, before the posted work runs, and false
     * for unknown commands so the caller can route them elsewhere. Flags count as set only when
     * the parameter is exactly "true".
     */
    public boolean handle(String command, Hashtable<String,String> params) {
        switch (command) {
            case "setParticipantMuted": {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // For remote identities this toggles video visibility; for the local
                        // identity it toggles the microphone track.
                        _muteParticipant(params.get("identity"), params.get("muted").equals("true"));
                    }
                });
                return true;
            }
            case "moveParticipantVideo": {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        _moveParticipantVideo(params.get("identity"), params.get("side"));
                    }
                });
                return true;
            }
            case "connectToRoom": {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Kept in fields because the grant callback calls _connectToRoom later,
                        // without access to these parameters.
                        _accessToken = params.get("accessToken");
                        _includeVideo = params.get("includeVideo").equals("true");
                        _roomName = params.get("room");
                        _connectCallback = params.get("callback");

                        // Permission is requested only when a needed one is missing; without video
                        // only the microphone is checked.
                        if (!checkRecordingPermission(_includeVideo)) {
                            requestRecordingPermission(_includeVideo, new Chat.PermissionCallback() {
                                @Override
                                public void grant() {
                                    _connectToRoom();
                                }

                                @Override
                                public void deny(Exception ex) {
                                    // Single quotes in the message are escaped because it is
                                    // placed inside a single-quoted JavaScript string; "can't"
                                    // becomes "can\'t".
                                    if (!_connectCallback.equals("")) {
                                        String errorMessage = ex == null ? "" : ex.getMessage().replace("'", "\\'");
                                        _webView.evaluateJavascript("_reply(" + _connectCallback + ", '" + errorMessage + "')", null);
                                        // Cleared so no later room callback replies to the same
                                        // request a second time.
                                        _connectCallback = "";
                                    }
                                }
                            });
                        } else {
                            _connectToRoom();
                        }
                    }
                });
                return true;
            }
            case "disconnectFromRoom": {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Nothing is sent back to the page for this command.
                        stop();
                    }
                });
                return true;
            }
            case "requestRecordingPermission": {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only checks or requests permission; no connection state is touched and
                        // the callback stays local to this request.
                        boolean includeVideo = params.get("includeVideo").equals("true");
                        String callback = params.get("callback");

                        if (checkRecordingPermission(includeVideo)) {
                            // An empty second argument tells the page that permission is granted.
                            _webView.evaluateJavascript("_reply(" + callback + ", '')", null);
                        } else {
                            requestRecordingPermission(includeVideo, new PermissionCallback() {
                                @Override
                                public void grant() {
                                    _webView.evaluateJavascript("_reply(" + callback + ", '')", null);
                                }

                                @Override
                                public void deny(Exception ex) {
                                    _webView.evaluateJavascript("_reply(" + callback + ", 'Permission Denied')", null);
                                }
                            });
                        }
                    }
                });
                return true;
            }
            case "showVideo": {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Turns the local camera on or off and resizes the layout.
                        _showVideo(params.get("enabled").equals("true"));
                    }
                });
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * The host activity forwards its permission results here; false means the request code belongs
     * to someone else. All results must be granted for grant to run, and an empty result array
     * leaves the flag true, so grant is called.
     */
    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != Chat.CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            return false;
        }

        boolean allPermissionsGranted = true;
        for (int grantResult : grantResults) {
            allPermissionsGranted = allPermissionsGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
        }

        if (allPermissionsGranted) {
            // This is the callback stored by the most recent requestRecordingPermission call.
            this._recordingPermissionCallback.grant();
        } else {
            this._recordingPermissionCallback.deny(new Exception("Permission Denied"));
        }

        return true;
    }

    /**
     * Clears the video flag, removes the local participant's and every remote participant's views,
     * disconnects, gives back audio focus, releases both local tracks and resizes. Audio focus is
     * restored only when a room is set, matching _connectToRoom, which takes focus just before
     * creating one.
     */
    public void stop() {
        _includeVideo = false;

        if (_room != null) {
            LocalParticipant local = _room.getLocalParticipant();
            if (local != null) {
                for (VideoTrack videoTrack : local.getVideoTracks()) {
                    // Local views are registered under the local SID, as in onConnected and
                    // _showVideo.
                    _removeVideoTrack(local.getSid(), videoTrack);
                }
            }

            for (Participant participant : _room.getParticipants()) {
                _removeParticipant(participant);
            }

            _room.disconnect();
            _setAudioFocus(false);
            _room = null;
        }

        if (_localAudioTrack != null) {
            _localAudioTrack.release();
            _localAudioTrack = null;
        }

        if (_localVideoTrack != null) {
            _localVideoTrack.release();
            _localVideoTrack = null;
        }

        // With the flag now false, resize collapses the video area to zero size.
        this.resize();
    }

    /**
     * Sizes the video area and every video view in the room from the root view's current size.
     * narrowAll and wideAll follow the orientation: portrait 1080x1920 gives 1080 and 1920,
     * landscape 1920x1080 gives 1920 and 1080.
     */
    public void resize() {
        RelativeLayout.LayoutParams videoAreaLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        boolean isPortrait = (_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        int rootWidth = _rootView.getWidth();
        int rootHeight = _rootView.getHeight();
        int narrowAll = (isPortrait ? Math.min(rootWidth, rootHeight) : Math.max(rootWidth, rootHeight));
        int wideAll = (isPortrait ? Math.max(rootWidth, rootHeight) : Math.min(rootWidth, rootHeight));

        if (_includeVideo) {
            // The video area takes a third of the shorter side: portrait 1080x1920 gives a 360 px
            // band at the top, landscape 1920x1080 a 360 px column on the right.
            if (isPortrait) {
                videoAreaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                videoAreaLayoutParams.height = narrowAll / 3;
            } else {
                videoAreaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                videoAreaLayoutParams.width = wideAll / 3;
            }
        } else {
            // With video off the area stays in the layout but takes no space.
            videoAreaLayoutParams.width = 0;
            videoAreaLayoutParams.height = 0;
        }
        _videoArea.setLayoutParams(videoAreaLayoutParams);

        // Every remote and local VideoView is laid out again with the same two sizes so tiles
        // follow orientation and side changes.
        if (_room != null) {
            for (Participant participant : _room.getParticipants()) {
                for (VideoTrack track : participant.getVideoTracks()) {
                    for(VideoRenderer renderer : track.getRenderers()) {
                        if (renderer instanceof VideoView) {
                            _resizeVideo((VideoView)renderer, participant.getIdentity(), narrowAll, wideAll);
                        }
                    }
                }
            }

            LocalParticipant local = _room.getLocalParticipant();
            if (local != null) {
                for(LocalVideoTrack track : local.getVideoTracks()) {
                    for (VideoRenderer renderer : track.getRenderers()) {
                        if (renderer instanceof VideoView) {
                            _resizeVideo((VideoView)renderer, local.getIdentity(), narrowAll, wideAll);
                        }
                    }
                }
            }
        }

        // Setting layout params on the root again makes it lay out with the new sizes.
        _rootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The camera counts only when video is wanted; the microphone is always required.
     */
    public boolean checkRecordingPermission(boolean includeVideo) {
        int cameraPermission = ContextCompat.checkSelfPermission(this._activity, Manifest.permission.CAMERA);
        int microphonePermission = ContextCompat.checkSelfPermission(this._activity, Manifest.permission.RECORD_AUDIO);

        return (!includeVideo || cameraPermission == PackageManager.PERMISSION_GRANTED) && microphonePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores the callback before asking; the answer arrives later through the activity into
     * onRequestPermissionsResult.
     */
    public void requestRecordingPermission(boolean includeVideo, PermissionCallback callback) {
        _recordingPermissionCallback = callback;

        String[] requests;
        if (includeVideo) {
            requests = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        } else {
            requests = new String[] { Manifest.permission.RECORD_AUDIO };
        }
        ActivityCompat.requestPermissions(this._activity, requests, CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }



    /**
     * Audio is always created; video only when the flag is set. The resize afterwards sizes the
     * video area for that flag.
     */
    private void _getLocalMedia() {
        _localAudioTrack = LocalAudioTrack.create(_activity, true);


        if (_includeVideo) {
            _getLocalVideo();
        }

        this.resize();
    }

    /**
     * Opens the front camera capped at 352x288 and 15 fps. Up to three attempts are made while
     * creation throws IllegalStateException, stopping at the first success; after three failures
     * the track stays null, which every caller checks.
     */
    private void _getLocalVideo() {
        CameraCapturer camera = new CameraCapturer(_activity, CameraCapturer.CameraSource.FRONT_CAMERA);
        VideoConstraints videoConstraints = new VideoConstraints.Builder().maxVideoDimensions(new VideoDimensions(352, 288)).maxFps(15).build();

        int max = 3;
        for (int attempt = 0 ; _localVideoTrack == null && attempt < max ; attempt++) {
            try {
                _localVideoTrack = LocalVideoTrack.create(_activity, true, camera, videoConstraints);
            } catch (IllegalStateException e) {
                if (attempt < max - 1) {
                    Log.w("LocalVideoTrack", "Attempt " + (attempt + 1) + ": " + e.getMessage());
                } else {
                    Log.e("LocalVideoTrack", "Max retries reached: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A repeated request for the same room returns here while that room is not disconnected, so
     * the current session is kept.
     */
    private void _connectToRoom() {
        if (_room != null && _room.getName().equals(_roomName) && _room.getState() != RoomState.DISCONNECTED) {
            return;
        }

        // Any other room, including one that failed or was disconnected, is left first, so its
        // views, tracks and audio focus are released before new ones are taken.
        boolean includeVideo = _includeVideo;
        // stop resets _includeVideo to false, so the requested value is saved around it; without
        // this the new session would start without a camera.
        stop();
        _includeVideo = includeVideo;

        // Focus is taken before the tracks are created; stop gives it back only while _room is
        // set, which happens at the end of this method.
        _setAudioFocus(true);
        this._getLocalMedia();

        // Token and room name come from the last connectToRoom command.
        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(_accessToken).roomName(_roomName);
        // Only tracks that exist are published; a camera that failed to open leaves the connection
        // audio-only.
        if (_localAudioTrack != null) {
            connectOptionsBuilder.audioTracks(Collections.singletonList(_localAudioTrack));
        }
        if (_localVideoTrack != null) {
            connectOptionsBuilder.videoTracks(Collections.singletonList(_localVideoTrack));
        }

        Room.Listener roomListener = new Room.Listener() {
            public void onConnected(@NonNull Room room) {
                Log.i("Room.Listener", "Connected to room '" + room + "'");

                // Participants already in the room are passed through the same handler so their
                // tracks get views and a listener.
                for (Participant participant : room.getParticipants()) {
                    onParticipantConnected(room, participant);
                }

                // The local identity matches, so _addVideoTrack puts these views in the web view
                // wrapper, mirrored.
                LocalParticipant local = room.getLocalParticipant();
                if (local != null) {
                    for (VideoTrack videoTrack : local.getVideoTracks()) {
                        _addVideoTrack(local.getIdentity(), local.getSid(), videoTrack);
                    }
                }

                // A reply with no error argument means the connection succeeded.
                if (!_connectCallback.equals("")) {
                    _webView.evaluateJavascript("_reply(" + _connectCallback + ")", null);
                    _connectCallback = "";
                }
            }

            public void onConnectFailure(@NonNull Room room, @NonNull TwilioException e) {
                Log.e("Room.Listener", "Unable to connect to room '" + room + "': " + e.getMessage());

                if (!_connectCallback.equals("")) {
                    // Failure replies carry the escaped message as the error argument.
                    _webView.evaluateJavascript("_reply(" + _connectCallback + ", '" + e.getMessage().replace("'", "\\'") + "')", null);
                    _connectCallback = "";
                }
            }

            // Sends a twilioDisconnected event to the page with the escaped message, or "" when
            // there is none. _room stays set; _connectToRoom treats a DISCONNECTED room as absent,
            // so a later connect still proceeds.
            public void onDisconnected(@NonNull Room room, @Nullable TwilioException e) {
                Log.w("Room.Listener", "Disconnected from room '" + room + "': " + (e != null ? e.getMessage() : ""));
                String errorMessage = (e == null ? "" : e.getMessage().replace("'", "\\'"));
                _webView.evaluateJavascript("_notify('twilioDisconnected', '"+errorMessage+"')", null);
            }

            public void onParticipantConnected(@NonNull Room room, @NonNull Participant participant) {
                Log.i("Room.Listener", participant.getIdentity() + " has joined the room.");

                _addParticipant(participant);
            }

            public void onParticipantDisconnected(@NonNull Room room, @NonNull Participant participant) {
                Log.i("Room.Listener", participant.getIdentity() + " has left the room.");

                _removeParticipant(participant);
            }

            public void onRecordingStarted(@NonNull Room room) {

            }

            public void onRecordingStopped(@NonNull Room room) {

            }
        };

        // connect returns the Room at once; whether it succeeds is reported later through the
        // listener.
        _room = Video.connect(_activity, connectOptionsBuilder.build(), roomListener);
    }

    /**
     * Returns early when the side is unchanged. An empty side removes the entry, which hides that
     * identity's views; otherwise the side is stored, and resize lays out every view again.
     */
    private void _moveParticipantVideo(String identity, String side) {
        if (_participantSides.containsKey(identity) && _participantSides.get(identity).equals(side)) {
            return;
        }

        if (side.equals("")) {
            _participantSides.remove(identity);
        } else {
            _participantSides.put(identity, side);
        }

        this.resize();
    }

    /**
     * Remote identities have their video views hidden or shown, with audio left alone; the local
     * identity has its microphone track disabled or enabled instead.
     */
    private void _muteParticipant(String identity, Boolean muted) {
        if (_room == null) { return; }

        for (Participant participant : _room.getParticipants()) {
            if (participant.getIdentity().equals(identity)) {
                for (VideoTrack videoTrack : participant.getVideoTracks()) {
                    if (muted) {
                        _hideVideoTrack(videoTrack);
                    } else {
                        _showVideoTrack(videoTrack);
                    }
                }
            }
        }

        LocalParticipant local = _room.getLocalParticipant();
        if (local != null && local.getIdentity().equals(identity)) {
            // The audio track is disabled rather than released, so unmuting needs no new track.
            _localAudioTrack.enable(!muted);
        }
    }

    /**
     * Creates a scaled, cropping VideoView for the track. The local one is mirrored and placed in
     * the web view wrapper, remote ones in the video area. The view is registered under the SID,
     * attached as a renderer, then sized with the root width and height, the same values resize
     * computes when orientation and dimensions agree.
     */
    private void _addVideoTrack(String identity, String sid, VideoTrack track) {
        VideoView videoView = new VideoView(_activity);
        videoView.setVideoScaleType(VideoScaleType.ASPECT_FILL);

        LocalParticipant local = (_room == null ? null : _room.getLocalParticipant());
        // The parent chosen here decides which layout params class _resizeVideo must use.
        if (local != null && identity.equals(local.getIdentity())) {
            videoView.setMirror(true);
            _webViewWrapper.addView(videoView);
        } else {
            _videoArea.addView(videoView);
        }

        if (!_participantVideoViews.containsKey(sid)) {
            _participantVideoViews.put(sid, new HashSet<VideoView>());
        }
        _participantVideoViews.get(sid).add(videoView);

        track.addRenderer(videoView);

        _resizeVideo(videoView, identity, _rootView.getWidth(), _rootView.getHeight());
    }

    /**
     * INVISIBLE keeps the view, its space and its renderer, so _showVideoTrack can bring it back
     * without rebuilding anything.
     */
    private void _hideVideoTrack(VideoTrack track) {
        for(VideoRenderer renderer : track.getRenderers()) {
            if (renderer instanceof VideoView) {
                ((VideoView)renderer).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Iterates over a copy because removeRenderer changes the track's renderer list. Each
     * VideoView is detached from its parent, dropped from the SID's set, unhooked from the track
     * and released; other renderers are left in place.
     */
    private void _removeVideoTrack(String participantSid, VideoTrack track) {
        for(VideoRenderer renderer : new ArrayList<>(track.getRenderers())) {
            if (renderer instanceof VideoView) {
                VideoView videoView = (VideoView)renderer;
                ((ViewGroup)videoView.getParent()).removeView(videoView);
                _participantVideoViews.get(participantSid).remove(videoView);
                track.removeRenderer(videoView);
                videoView.release();
            }
        }
    }

    /**
     * Counterpart of _hideVideoTrack; it only changes visibility.
     */
    private void _showVideoTrack(VideoTrack track) {
        for(VideoRenderer renderer : track.getRenderers()) {
            if (renderer instanceof VideoView) {
                ((VideoView)renderer).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sizes one view by its identity's side. An empty side gives zero size, "bottom" a small
     * square in the web view wrapper, and any other side a square tile in the video area. Tiles
     * are a third of the band (_maxPlayers - 1 = 3).
     */
    private void _resizeVideo(VideoView view, String identity, int narrowAll, int wideAll) {
        int remoteVideoCount = _maxPlayers - 1;
        String side = (_participantSides.containsKey(identity) ? _participantSides.get(identity) : "");

        if (side.equals("")) {
            // A zero-size view must still get params matching its parent's class, FrameLayout or
            // RelativeLayout.
            if (view.getParent() == _videoArea) {
                view.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            } else {
                view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }
        } else if (side.equals("bottom")) {
            // Compares in dp: if either dimension is below 480 dp the square is 42 dp, otherwise
            // 62 dp. A 1080x1920 screen at density 2.75 is 392x698 dp, giving 42 dp, which is 115
            // px.
            int widthDp = pxToDp(narrowAll);
            int heightDp = pxToDp(wideAll);

            int length = 0;
            if (_includeVideo) {
                length = dpToPx(widthDp < 480 || heightDp < 480 ? 42 : 62);
            }

            RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(length, length);
            // narrowAll exceeds wideAll in landscape, where the video area is a right column, so
            // the square sits at the top just left of it; in portrait it sits at the right, below
            // the top band.
            if (narrowAll > wideAll) {
                videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                videoLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.videoArea);
            } else {
                videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                videoLayoutParams.addRule(RelativeLayout.BELOW, R.id.videoArea);
            }
            view.setLayoutParams(videoLayoutParams);
        } else {
            // Other sides get a square tile in the video area; without video it stays 0x0. Any
            // side name not matched below falls into slot 2.
            FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(0, 0);
            if (_includeVideo) {
                // Landscape stacks tiles down the right column: top is slot 0, right slot 1,
                // others slot 2. With 1920x1080, size is 1080 / 3 = 360, so top margins are 0, 360
                // or 720.
                if (narrowAll > wideAll) {
                    int size = wideAll / remoteVideoCount;

                    int slot = 2;
                    if (side.equals("top")) {
                        slot = 0;
                    } else if (side.equals("right")) {
                        slot = 1;
                    }

                    videoLayoutParams.width = size;
                    videoLayoutParams.height = size;
                    videoLayoutParams.topMargin = slot * size;
                } else {
                    // Portrait lines tiles along the top band: left is slot 0, top slot 1, others
                    // slot 2. With 1080x1920, size is 360 and left margins are 0, 360 or 720.
                    int size = narrowAll / remoteVideoCount;

                    int slot = 2;
                    if (side.equals("left")) {
                        slot = 0;
                    } else if (side.equals("top")) {
                        slot = 1;
                    }

                    videoLayoutParams.width = size;
                    videoLayoutParams.height = size;
                    videoLayoutParams.leftMargin = slot * size;
                }
            }
            view.setLayoutParams(videoLayoutParams);
        }
    }

    /**
     * On true, saves the audio mode and speakerphone state, then requests transient focus on the
     * voice call stream, switches to communication mode and turns the speaker on. On false,
     * restores the saved mode and speaker state and abandons focus. Two true calls in a row
     * overwrite the saved state.
     */
    private void _setAudioFocus(boolean focus) {
        if (focus) {
            _previousAudioMode = _audioManager.getMode();
            _previousSpeakerMode = _audioManager.isSpeakerphoneOn();

            _audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            _audioManager.setSpeakerphoneOn(true);
        } else {
            _audioManager.setMode(_previousAudioMode);
            _audioManager.abandonAudioFocus(null);
            _audioManager.setSpeakerphoneOn(_previousSpeakerMode);
        }
    }

    /**
     * Sets the video flag and enables or disables an existing camera track. Inside a room, turning
     * video on with no track opens the camera, publishes it and adds a preview. The local views
     * are then shown or hidden, and resize sizes the video area.
     */
    private void _showVideo(Boolean showVideo) {
        _includeVideo = showVideo;

        if (_localVideoTrack != null) {
            // Disabling keeps the track, so turning video back on does not reopen the camera.
            _localVideoTrack.enable(showVideo);
        }

        if (_room != null) {
            LocalParticipant local = _room.getLocalParticipant();
            if (showVideo && _localVideoTrack == null && local != null) {
                _getLocalVideo();

                // The track stays null when the camera could not be opened; nothing is published.
                if (_localVideoTrack != null) {
                    local.addVideoTrack(_localVideoTrack);
                    _addVideoTrack(local.getIdentity(), local.getSid(), _localVideoTrack);
                }
            }

            // Preview visibility follows the flag even when no new track was created.
            if (local != null) {
                for(LocalVideoTrack track : local.getVideoTracks()) {
                    for(VideoRenderer renderer : track.getRenderers()) {
                        if (renderer instanceof VideoView) {
                            ((VideoView)renderer).setVisibility(showVideo ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }
            }
        }

        this.resize();
    }

    /**
     * Builds views for the participant's current video tracks, then registers a listener so tracks
     * added, enabled, disabled or removed later update the views. The audio events need no view
     * work.
     */
    private void _addParticipant(Participant participant) {
        for (VideoTrack videoTrack : participant.getVideoTracks()) {
            _addVideoTrack(participant.getIdentity(), participant.getSid(), videoTrack);
        }

        participant.setListener(new Participant.Listener() {
            public void onAudioTrackAdded(@NonNull Participant participant, @NonNull AudioTrack audioTrack) {

            }

            public void onAudioTrackEnabled(@NonNull Participant participant, @NonNull AudioTrack audioTrack) {

            }

            public void onAudioTrackDisabled(@NonNull Participant participant, @NonNull AudioTrack audioTrack) {

            }

            public void onAudioTrackRemoved(@NonNull Participant participant, @NonNull AudioTrack audioTrack) {

            }

            public void onVideoTrackAdded(@NonNull Participant participant, @NonNull VideoTrack videoTrack) {
                _addVideoTrack(participant.getIdentity(), participant.getSid(), videoTrack);
            }

            public void onVideoTrackEnabled(@NonNull Participant participant, @NonNull VideoTrack videoTrack) {
                _showVideoTrack(videoTrack);
            }

            public void onVideoTrackDisabled(@NonNull Participant participant, @NonNull VideoTrack videoTrack) {
                _hideVideoTrack(videoTrack);
            }

            public void onVideoTrackRemoved(@NonNull Participant participant, @NonNull VideoTrack videoTrack) {
                _removeVideoTrack(participant.getSid(), videoTrack);
            }
        });
    }

    /**
     * Removes the views of the participant's current tracks, then detaches and releases any views
     * still registered under its SID and drops the entry, so none of that participant's views stay
     * in the layout.
     */
    private void _removeParticipant(Participant participant) {
        for (VideoTrack videoTrack : participant.getVideoTracks()) {
            _removeVideoTrack(participant.getSid(), videoTrack);
        }

        String participantSid = participant.getSid();
        if (_participantVideoViews.containsKey(participantSid)) {
            for(VideoView videoView : _participantVideoViews.get(participantSid)) {
                ((ViewGroup)videoView.getParent()).removeView(videoView);
                videoView.release();
            }
            _participantVideoViews.remove(participantSid);
        }
    }
}
