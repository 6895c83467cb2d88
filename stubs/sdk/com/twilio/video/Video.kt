// Stand-in for Twilio Video (com.twilio.video), written for this build: Twilio's cloud and its
// native WebRTC can't run here. Only the members the app calls. Rooms are local to the process: a
// participant connects to the room its access token names ("identity@room", or the whole token as
// the room name), sees the others that joined the same room, their published video tracks and
// the enabling and disabling of those tracks. Callbacks come on the main looper. No media flows.
package com.twilio.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/** Where a video track's frames go. */
interface VideoRenderer

/** A view that shows a video track. */
class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), VideoRenderer

open class VideoTrack internal constructor(val name: String) {
    private val renderers = mutableListOf<VideoRenderer>()
    open val isEnabled: Boolean get() = true

    fun addRenderer(renderer: VideoRenderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer)
    }

    fun removeRenderer(renderer: VideoRenderer) {
        renderers.remove(renderer)
    }

}

class CameraCapturer(context: Context, var cameraSource: CameraSource) {
    enum class CameraSource { FRONT_CAMERA, BACK_CAMERA }

    /**
     * Only flips the value here; Twilio also moves capture to the other camera.
     */
    fun switchCamera() {
        cameraSource = if (cameraSource == CameraSource.FRONT_CAMERA) CameraSource.BACK_CAMERA
        else CameraSource.FRONT_CAMERA
    }
}

class LocalVideoTrack private constructor(val capturer: CameraCapturer, enabled: Boolean) :
    VideoTrack("camera") {
    private var enabledState = enabled
    internal var room: Room? = null
    override val isEnabled: Boolean get() = enabledState

    fun enable(enabled: Boolean) {
        if (enabledState != enabled) {
            enabledState = enabled
            room?.trackEnabledChanged(this)
        }
    }

    /**
     * Only unpublishes here; Twilio's release also frees the track's native memory.
     */
    fun release() {
        room?.localParticipant?.unpublishTrack(this)
    }

    companion object {
        /**
         * Always returns a track here; Twilio returns null when the track can't be created.
         */
        @JvmStatic
        fun create(context: Context, enabled: Boolean, capturer: CameraCapturer): LocalVideoTrack? =
            LocalVideoTrack(capturer, enabled)
    }
}

class LocalAudioTrack private constructor(enabled: Boolean) {
    var isEnabled: Boolean = enabled
        private set

    fun enable(enabled: Boolean) {
        isEnabled = enabled
    }

    /**
     * Does nothing here; Twilio's release frees the track's native memory.
     */
    fun release() {}

    companion object {
        /**
         * Always returns a track here; Twilio returns null when the track can't be created.
         */
        @JvmStatic
        fun create(context: Context, enabled: Boolean): LocalAudioTrack? = LocalAudioTrack(enabled)
    }
}

class TwilioException(val code: Int, override val message: String) : Exception(message)

class ConnectOptions private constructor(
    val accessToken: String,
    val audioTracks: List<LocalAudioTrack>,
    val videoTracks: List<LocalVideoTrack>
) {
    class Builder(private val accessToken: String) {
        private var audioTracks = listOf<LocalAudioTrack>()
        private var videoTracks = listOf<LocalVideoTrack>()
        fun audioTracks(tracks: List<LocalAudioTrack>) = apply { audioTracks = tracks }
        fun videoTracks(tracks: List<LocalVideoTrack>) = apply { videoTracks = tracks }
        fun build() = ConnectOptions(accessToken, audioTracks, videoTracks)
    }
}

class LocalParticipant internal constructor(private val room: Room, val identity: String) {
    internal val videoTracks = mutableListOf<LocalVideoTrack>()

    fun publishTrack(track: LocalVideoTrack): Boolean {
        if (room.state == Room.State.DISCONNECTED || videoTracks.contains(track)) return false
        videoTracks.add(track)
        track.room = room
        room.trackPublished(track)
        return true
    }

    fun unpublishTrack(track: LocalVideoTrack): Boolean {
        if (!videoTracks.remove(track)) return false
        track.room = null
        room.trackUnpublished(track)
        return true
    }
}

/** Another participant of the room, as this one sees it. */
class RemoteParticipant internal constructor(internal val local: LocalParticipant) {
    val identity: String get() = local.identity
    val videoTracks: List<VideoTrack> get() = local.videoTracks.toList()
    internal var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    interface Listener {
        fun onVideoTrackSubscribed(participant: RemoteParticipant, track: VideoTrack)
        fun onVideoTrackUnsubscribed(participant: RemoteParticipant, track: VideoTrack)
        fun onVideoTrackEnabled(participant: RemoteParticipant, track: VideoTrack)
        fun onVideoTrackDisabled(participant: RemoteParticipant, track: VideoTrack)
    }
}

class Room internal constructor(val name: String, identity: String, private val listener: Listener) {
    enum class State { CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED }

    interface Listener {
        fun onConnected(room: Room)
        fun onConnectFailure(room: Room, twilioException: TwilioException)
        fun onReconnecting(room: Room, twilioException: TwilioException)
        fun onReconnected(room: Room)
        fun onDisconnected(room: Room, twilioException: TwilioException?)
        fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant)
        fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant)
    }

    var state: State = State.CONNECTING
        private set
    /**
     * Set from the start here; Twilio's is null until the room is connected.
     */
    val localParticipant: LocalParticipant? = LocalParticipant(this, identity)
    private val remotes = mutableMapOf<Room, RemoteParticipant>()
    val remoteParticipants: List<RemoteParticipant> get() = synchronized(Video.rooms) { remotes.values.toList() }

    fun disconnect() {
        synchronized(Video.rooms) {
            if (state == State.DISCONNECTED) return
            state = State.DISCONNECTED
            val peers = Video.rooms[name].orEmpty().filter { it !== this }
            Video.rooms[name]?.remove(this)
            peers.forEach { peer -> peer.remotes.remove(this)?.let { gone -> post { peer.listener.onParticipantDisconnected(peer, gone) } } }
        }
        post { listener.onDisconnected(this, null) }
    }

    internal fun join() {
        synchronized(Video.rooms) {
            val peers = Video.rooms.getOrPut(name) { mutableListOf() }
            peers.forEach { peer ->
                remotes[peer] = RemoteParticipant(peer.localParticipant!!)
                val me = RemoteParticipant(localParticipant!!)
                peer.remotes[this] = me
                post { peer.listener.onParticipantConnected(peer, me) }
            }
            peers.add(this)
            state = State.CONNECTED
        }
        post { listener.onConnected(this) }
    }

    internal fun trackPublished(track: LocalVideoTrack) = forEachPeerView { r -> r.listener?.onVideoTrackSubscribed(r, track) }
    internal fun trackUnpublished(track: LocalVideoTrack) = forEachPeerView { r -> r.listener?.onVideoTrackUnsubscribed(r, track) }
    internal fun trackEnabledChanged(track: LocalVideoTrack) = forEachPeerView { r ->
        if (track.isEnabled) r.listener?.onVideoTrackEnabled(r, track) else r.listener?.onVideoTrackDisabled(r, track)
    }

    /** Tells each other participant's view of this one. */
    private fun forEachPeerView(call: (RemoteParticipant) -> Unit) {
        val views = synchronized(Video.rooms) {
            Video.rooms[name].orEmpty().filter { it !== this }.mapNotNull { peer -> peer.remotes[this]?.let { peer to it } }
        }
        views.forEach { (_, view) -> post { call(view) } }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

object Video {
    internal val rooms = mutableMapOf<String, MutableList<Room>>()
    private var participants = 0

    @JvmStatic
    fun connect(context: Context, connectOptions: ConnectOptions, roomListener: Room.Listener): Room {
        val token = connectOptions.accessToken
        val identity = if (token.contains('@')) token.substringBefore('@') else "participant-${++participants}"
        val room = Room(token.substringAfter('@'), identity, roomListener)
        // Audio tracks in the options are not published here, unlike in Twilio.
        connectOptions.videoTracks.forEach { room.localParticipant!!.videoTracks.add(it); it.room = room }
        // Joins at once and never fails here: the room is CONNECTED when returned, while Twilio
        // returns it CONNECTING and connects over the network.
        room.join()
        return room
    }
}
