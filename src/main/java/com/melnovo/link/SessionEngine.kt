package com.melnovo.link

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/** Holds the signed-in state, talks to the server and runs the help session. */
class SessionEngine(private val context: Context) {
    val main = Handler(Looper.getMainLooper())
    val http = OkHttpClient()
    val prefs = context.getSharedPreferences("ehelp", Context.MODE_PRIVATE)
    private val io = Executors.newCachedThreadPool()
    var server = BuildConfig.SERVER_URL
    var token = prefs.getString("token", null).orEmpty()
    var phone = prefs.getString("phone", null).orEmpty()
    var error = ""
    var activity: MainActivity? = null

    private var socket: WebSocket? = null
    var socketEpoch = 0
    var ringing = false
    var active = false
    var incomingPhone = ""
    val inSession get() = active || ringing || incomingPhone.isNotEmpty()

    private val factory by lazy {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }
    private var connection: PeerConnection? = null
    private var channel: DataChannel? = null
    private var audio: AudioTrack? = null
    private var video: VideoTrack? = null
    private var capturer: ScreenCapturerAndroid? = null
    var rtcEpoch = 0
    val candidates = mutableListOf<IceCandidate>()
    var makingOffer = false
    var pendingOffer = false
    var projectionData: Intent? = null
    var projectionPending = false
    var sharing = false
    var lastCapturedAt = 0L

    var history = JSONArray()
    var historyEpoch = 0
    var historyLoading = false
    var historyError = ""

    /** Calls back on the main thread with the reply, or with the server's error message. */
    fun request(path: String, body: JSONObject?, callback: (JSONObject?, String?) -> Unit) {
        val builder = Request.Builder().url(server + path)
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        val request = builder.build()
        io.execute {
            val reply = runCatching {
                http.newCall(request).execute().use { response ->
                    val obj = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject() }
                    if (response.isSuccessful) obj to null
                    else null to obj.optString("error").ifEmpty { "服务器错误（${response.code}）" }
                }
            }.getOrElse { null to "网络连接失败，请稍后重试" }
            main.post { callback(reply.first, reply.second) }
        }
    }

    fun sendCode(phone: String, callback: (JSONObject?, String?) -> Unit) =
        request("/v1/auth/code", JSONObject().put("phone", PhoneNumbers.searchKey(phone)), callback)

    fun login(phone: String, code: String, callback: (String?) -> Unit) = request(
        "/v1/auth/login", JSONObject().put("phone", PhoneNumbers.searchKey(phone)).put("code", code.trim()),
        LoginCallback(callback, this),
    )

    fun logout() {
        hangup()
        request("/v1/auth/logout", JSONObject(), LogoutCallback)
        token = ""
        phone = ""
        prefs.edit().remove("token").remove("phone").apply()
        socketEpoch++
        socket?.close(1000, null)
        socket = null
        changed()
    }

    fun connect() {
        if (socket != null || token.isEmpty()) return
        socketEpoch++
        val url = server.replaceFirst("http", "ws") + "/v1/session"
        socket = http.newWebSocket(Request.Builder().url(url).build(), SessionSocketListener(this, socketEpoch))
    }

    fun disconnected(epoch: Int) {
        if (epoch != socketEpoch) return
        socket = null
        endSession()
        main.postDelayed({ if (epoch == socketEpoch) connect() }, 2_000)
    }

    private fun send(message: JSONObject) = socket?.send(message.toString())

    fun receive(message: JSONObject) {
        when (message.getString("type")) {
            "ring" -> incomingPhone = message.getString("phone")
            "accepted" -> begin(true)
            "signal" -> receiveSignal(message.getJSONObject("data"))
            "hangup" -> endSession()
            "error" -> {
                ringing = false
                report(message.optString("message"))
            }
        }
        changed()
    }

    fun report(message: String) {
        error = message
        changed()
    }

    fun changed() = activity?.update()

    fun invite(deviceId: String) {
        send(JSONObject().put("type", "invite").put("device_id", deviceId))
        ringing = true
        changed()
    }

    fun accept() {
        if (incomingPhone.isEmpty()) return
        send(JSONObject().put("type", "accept"))
        begin(false)
    }

    fun hangup() {
        if (inSession) send(JSONObject().put("type", "hangup"))
        endSession()
    }

    private fun endSession() {
        if (!inSession) return
        rtcEpoch++
        capturer?.stopCapture()
        connection?.close()
        connection = null
        channel = null
        capturer = null
        audio = null
        video = null
        candidates.clear()
        makingOffer = false
        pendingOffer = false
        projectionPending = false
        sharing = false
        active = false
        ringing = false
        incomingPhone = ""
        context.stopService(Intent(context, CallService::class.java))
        changed()
        activity?.updates?.maybeShow()
    }

    fun startCall() = context.startForegroundService(Intent(context, CallService::class.java))

    private fun microphone() = factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints()))

    fun hasMic() = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun microphoneGranted() {
        if (!active || audio != null) return
        audio = microphone()
        offer()
        startCall()
    }

    fun foregroundReady() {
        val data = projectionData ?: return
        if (!projectionPending || !active) return
        projectionPending = false
        val source = factory.createVideoSource(true)
        capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {}).apply {
            initialize(SurfaceTextureHelper.create("capture", null), context, ForegroundCapturerObserver(source.capturerObserver, this@SessionEngine))
            val metrics = context.resources.displayMetrics
            startCapture(metrics.widthPixels, metrics.heightPixels, 15)
        }
        sharing = true
        video = factory.createVideoTrack("video0", source)
        sendGeometry()
        offer()
        changed()
    }

    /** The inviter, once accepted, makes the data channel and the first offer. */
    private fun begin(offerer: Boolean) {
        ringing = false
        incomingPhone = ""
        active = true
        startCall()
        changed()
        val epoch = ++rtcEpoch
        if (hasMic()) audio = microphone()
        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                main.post {
                    if (epoch != rtcEpoch) return@post
                    signal(JSONObject().put("type", "candidate").put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))
                }
            }

            override fun onDataChannel(dataChannel: DataChannel) {
                dataChannel.registerObserver(BindDataObserver(this@SessionEngine, epoch))
                main.post {
                    if (epoch != rtcEpoch) return@post
                    channel = dataChannel
                    sendGeometry()
                    changed()
                }
            }
        }
        val created = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
            ?: return report("无法建立音视频连接")
        connection = created
        if (!offerer) return
        channel = created.createDataChannel("control", DataChannel.Init())
        channel?.registerObserver(BindDataObserver(this, epoch))
        offer()
    }

    fun sdpObserver(
        onCreate: (SessionDescription) -> Unit = IgnoreSessionDescription,
        onSet: () -> Unit = IgnoreSdpSet,
    ) = SdpObserverAdapter(this, onCreate, onSet)

    fun signal(data: JSONObject) = send(JSONObject().put("type", "signal").put("data", data))

    fun offer() {
        val created = connection ?: return
        if (makingOffer) {
            pendingOffer = true
            return
        }
        makingOffer = true
        syncAnswerTracks()
        created.createOffer(sdpObserver(onCreate = LocalOfferAction(rtcEpoch, this, created)), MediaConstraints())
    }

    /** Puts the local tracks that are not on the connection yet onto it. */
    fun syncAnswerTracks() {
        val created = connection ?: return
        listOfNotNull(audio, video).filter { track -> created.senders.none { it.track() === track } }
            .forEach { created.addTrack(it, listOf("ehelp")) }
    }

    private fun receiveSignal(data: JSONObject) {
        val created = connection ?: return
        val type = data.getString("type")
        if (type == "candidate") {
            val candidate = IceCandidate(data.getString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate"))
            if (created.remoteDescription == null) candidates.add(candidate) else created.addIceCandidate(candidate)
            return
        }
        created.setRemoteDescription(
            sdpObserver(onSet = HandleSignalAction(rtcEpoch, this, type == "offer", created)),
            SessionDescription(SessionDescription.Type.fromCanonicalForm(type), data.getString("sdp")),
        )
    }

    fun sendGeometry() {
        val open = channel?.takeIf { it.state() == DataChannel.State.OPEN } ?: return
        val metrics = context.resources.displayMetrics
        val text = JSONObject().put("type", "geometry").put("width", metrics.widthPixels).put("height", metrics.heightPixels)
        open.send(DataChannel.Buffer(ByteBuffer.wrap(text.toString().toByteArray()), false))
    }

    fun receiveData(message: JSONObject) {
        val service = ControlService.instance ?: return report("请在系统设置中开启 快帮帮 的无障碍服务")
        when (message.getString("type")) {
            "tap" -> service.tap(message.getDouble("x").toFloat(), message.getDouble("y").toFloat())
            "back" -> service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
            "home" -> service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
        }
    }

    fun loadHistory() {
        historyEpoch++
        historyLoading = true
        request("/v1/history", null, LoadHistoryCallback(token, this, historyEpoch))
        changed()
    }
}
