/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot load on
 * the JVM. Only the classes and members the app calls, with the library's signatures. Descriptions
 * are text naming the connection, its tracks and its data channel; two connections in one process
 * that hold each other's descriptions are paired and their data channels carry messages.
 */
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.nio.ByteBuffer

class MediaConstraints

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class SessionDescription(val type: Type, val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm() = name.lowercase()

        companion object {
            @JvmStatic fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

open class MediaStreamTrack(private val id: String) {
    fun id() = id
}

class AudioSource
class AudioTrack(id: String) : MediaStreamTrack(id)
class VideoTrack(id: String) : MediaStreamTrack(id)

class VideoSource {
    /** Takes the frames as a device's encoder would, and does nothing more with them. */
    val capturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = Unit
        override fun onCapturerStopped() = Unit
        override fun onFrameCaptured(frame: VideoFrame) = Unit
    }
}

class RtpSender(private val track: MediaStreamTrack?) {
    fun track() = track
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        fun retain()
        fun release()
    }

    fun retain() = buffer.retain()
    fun release() = buffer.release()
}

interface EglBase {
    interface Context
}

class SurfaceTextureHelper private constructor() {
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

/** A device stand-in: each start delivers one blank frame to its observer. */
class ScreenCapturerAndroid(data: Intent, callback: MediaProjection.Callback) {
    private var observer: CapturerObserver? = null

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {
        this.observer = observer
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        val sink = observer ?: return
        sink.onCapturerStarted(true)
        val frame = VideoFrame(object : VideoFrame.Buffer {
            override fun retain() = Unit
            override fun release() = Unit
        }, 0, System.nanoTime())
        sink.onFrameCaptured(frame)
        frame.release()
    }

    fun stopCapture() {
        observer?.onCapturerStopped()
    }
}

class DataChannel(private val label: String) {
    class Init
    class Buffer(val data: ByteBuffer, val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    interface Observer {
        fun onBufferedAmountChange(previous: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    private var observer: Observer? = null
    private var state = State.CONNECTING
    internal var peer: DataChannel? = null

    fun label() = label
    fun state() = state
    fun registerObserver(observer: Observer) { this.observer = observer }
    fun unregisterObserver() { observer = null }

    fun send(buffer: Buffer): Boolean {
        val other = peer ?: return false
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        other.observer?.onMessage(Buffer(ByteBuffer.wrap(bytes), buffer.binary))
        return true
    }

    internal fun change(next: State) {
        state = next
        observer?.onStateChange()
    }

    fun close() {
        if (state == State.CLOSED) return
        change(State.CLOSED)
        peer?.let { peer = null; it.peer = null; it.close() }
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    class IceServer
    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onDataChannel(dataChannel: DataChannel)
    }

    private val name = "pc${++count}"
    private val added = mutableListOf<RtpSender>()
    private var channel: DataChannel? = null
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    val senders: List<RtpSender> get() = added.toList()

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = RtpSender(track).also { added.add(it) }

    fun createDataChannel(label: String, init: DataChannel.Init) = DataChannel(label).also { channel = it }

    private fun describe() = (listOf("connection $name") + added.map { "track ${it.track()?.id()}" } +
        listOfNotNull(channel?.let { "channel ${it.label()}" })).joinToString("\n")

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, describe()))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        if (remoteDescription?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, describe()))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        observer.onSetSuccess()
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        pair()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        remoteDescription = sdp
        observer.onSetSuccess()
        pair()
    }

    fun addIceCandidate(candidate: IceCandidate) = remoteDescription != null

    /** Once both sides hold each other's descriptions, the offerer's data channel opens on both. */
    private fun pair() {
        val other = live[remoteDescription?.description?.lineSequence()?.first()?.removePrefix("connection ")] ?: return
        if (localDescription == null || other.remoteDescription?.description?.lineSequence()?.first() != "connection $name") return
        val offerer = if (channel != null) this else other
        val answerer = if (offerer === this) other else this
        val mine = offerer.channel ?: return
        if (mine.peer != null) return
        val theirs = DataChannel(mine.label()).also { answerer.channel = it }
        mine.peer = theirs
        theirs.peer = mine
        mine.change(DataChannel.State.OPEN)
        theirs.change(DataChannel.State.OPEN)
        answerer.observer.onDataChannel(theirs)
    }

    init {
        live[name] = this
    }

    fun close() {
        live.remove(name)
        channel?.close()
    }

    fun dispose() = close()

    private companion object {
        var count = 0
        val live = mutableMapOf<String, PeerConnection>()
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}
