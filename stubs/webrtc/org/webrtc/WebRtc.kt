/*
 * Stand-in for the WebRTC Android library, whose native engine cannot load on the JVM. Connections
 * holding each other's descriptions are paired, and the offerer's data channel opens on both.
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
        OFFER, ANSWER;

        companion object {
            fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase())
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
class RtpSender(private val track: MediaStreamTrack?) {
    fun track() = track
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

class VideoSource {
    val capturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = Unit
        override fun onCapturerStopped() = Unit
        override fun onFrameCaptured(frame: VideoFrame) = Unit
    }
}

class VideoFrame(val buffer: Buffer, val rotation: Int, timestampNs: Long) {
    interface Buffer {
        fun retain()
        fun release()
    }

    fun release() = buffer.release()
}

interface EglBase {
    interface Context
}

class SurfaceTextureHelper {
    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

/** A device stand-in: starting delivers one blank frame to the observer. */
class ScreenCapturerAndroid(data: Intent, callback: MediaProjection.Callback) {
    private var observer: CapturerObserver? = null

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {
        this.observer = observer
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        observer?.onCapturerStarted(true)
        observer?.onFrameCaptured(VideoFrame(Blank, 0, System.nanoTime()))
    }

    private object Blank : VideoFrame.Buffer {
        override fun retain() = Unit
        override fun release() = Unit
    }

    fun stopCapture() {
        observer?.onCapturerStopped()
    }
}

class DataChannel(private val label: String) {
    class Init
    class Buffer(val data: ByteBuffer, val binary: Boolean)
    enum class State { CONNECTING, OPEN }

    interface Observer {
        fun onBufferedAmountChange(previous: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    private var observer: Observer? = null

    /** The paired channel: once set, this one is open. */
    internal var peer: DataChannel? = null
        set(value) {
            field = value
            observer?.onStateChange()
        }

    fun label() = label
    fun state() = if (peer == null) State.CONNECTING else State.OPEN
    fun registerObserver(observer: Observer) = run { this.observer = observer }
    /**
     * Unlike the library, which sends over the network asynchronously, this stub hands the buffer
     * at once to the paired channel's observer on the calling thread, and returns false when there
     * is no peer or that observer is unset.
     */
    fun send(buffer: Buffer) = peer?.observer?.onMessage(buffer) != null
}

class PeerConnection internal constructor(private val observer: Observer) {
    class IceServer
    class RTCConfiguration(iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onDataChannel(dataChannel: DataChannel)
    }

    private val name = "pc${++made}"
    private val added = mutableListOf<RtpSender>()
    private var channel: DataChannel? = null
    val senders: List<RtpSender> get() = added.toList()
    private var localDescription: SessionDescription? = null
    var remoteDescription: SessionDescription? = null
        private set

    init {
        live[name] = this
    }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = RtpSender(track).also { added.add(it) }

    fun createDataChannel(label: String, init: DataChannel.Init) = DataChannel(label).also { channel = it }

    private fun describe(type: SessionDescription.Type) =
        SessionDescription(type, (listOf(name) + added.map { "track ${it.track()?.id()}" }).joinToString("\n"))

    /**
     * Unlike the library, which answers on its signaling thread with SDP text, this stub calls
     * onCreateSuccess before returning, never calls onCreateFailure, and fills the description
     * with the connection's name and track ids.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(describe(SessionDescription.Type.OFFER))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(describe(SessionDescription.Type.ANSWER))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        observer.onSetSuccess()
        // The library gathers ICE candidates later and may report several; this stub reports one
        // fixed candidate before setLocalDescription returns.
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        pair()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        remoteDescription = sdp
        observer.onSetSuccess()
        pair()
    }

    fun addIceCandidate(candidate: IceCandidate) = remoteDescription != null

    private fun pair() {
        val other = live[remoteDescription?.description?.lineSequence()?.first()] ?: return
        if (localDescription == null || other.remoteDescription?.description?.lineSequence()?.first() != name) return
        val (offerer, answerer) = if (channel != null) this to other else other to this
        val mine = offerer.channel?.takeIf { it.peer == null } ?: return
        val theirs = DataChannel(mine.label()).also { answerer.channel = it }
        mine.peer = theirs
        theirs.peer = mine
        answerer.observer.onDataChannel(theirs)
    }

    fun close() {
        live.remove(name)
    }

    private companion object {
        var made = 0
        val live = mutableMapOf<String, PeerConnection>()
    }
}

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? = PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        // This stub loads no native code, unlike the library's initialize.
        fun initialize(options: InitializationOptions) = Unit
        fun builder() = Builder()
    }
}
