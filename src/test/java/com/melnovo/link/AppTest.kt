package com.melnovo.link

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.melnovo.link.stub.StubServer
import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.webrtc.*
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val stub = StubServer()
    private val url = stub.start()
    private val app = RuntimeEnvironment.getApplication() as EhelpApp
    private val engine get() = app.engine
    private lateinit var activity: MainActivity
    private val helper = Helper()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After
    fun stop() = stub.stop()

    private fun launch() {
        engine.server = url
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
    }

    private fun json(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

    private fun account(phone: String): String {
        fun post(path: String, body: JSONObject) = JSONObject(OkHttpClient().newCall(
            Request.Builder().url(url + path).post(body.toString().toRequestBody()).build()).execute().body!!.string())
        val code = post("/v1/auth/code", json("phone" to phone)).getString("test_code")
        return post("/v1/auth/login", json("phone" to phone, "code" to code)).getString("token")
    }

    private fun signIn() {
        app.getSharedPreferences("ehelp", 0).edit().putString("token", account("+8613800138000")).putString("phone", "+8613800138000").commit()
        launch()
        waitFor { stub.devices[engine.token]?.socket != null }
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            looper.idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun screen() = views().filter { it.isShown }.mapNotNull {
        if (it is EditText && it.text.isEmpty()) "[${it.hint}]" else (it as? TextView)?.text?.toString()
    }

    private fun button(label: String) = views().first { it is Button && it.text == label } as Button

    private fun field(hint: String) = views().first { it is EditText && it.hint == hint } as EditText

    private fun click(label: String) {
        button(label).performClick()
        looper.idle()
    }

    /** The family member at the other end: a second client at the stub, answering with its own connection. */
    inner class Helper : WebSocketListener(), PeerConnection.Observer, DataChannel.Observer {
        val seen = CopyOnWriteArrayList<JSONObject>()
        val received = CopyOnWriteArrayList<String>()
        private lateinit var socket: WebSocket
        private lateinit var connection: PeerConnection
        private var channel: DataChannel? = null

        fun connect() = apply {
            val token = account("+8613900139000")
            socket = OkHttpClient().newWebSocket(Request.Builder().url("$url/v1/session").build(), this)
            send("auth", "token" to token)
            waitFor { stub.devices[token]?.socket != null }
            connection = PeerConnectionFactory.builder().createPeerConnectionFactory()
                .createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
        }

        fun send(type: String, vararg more: Pair<String, Any>) = socket.send(json("type" to type, *more).toString())

        fun got(type: String) = seen.any { it.getString("type") == type }

        fun offers(track: String = "") = seen.count { "\"offer\"" in it.toString() && track in it.toString() }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val data = JSONObject(text).also(seen::add).optJSONObject("data")?.takeIf { it.getString("type") != "candidate" } ?: return
            val type = SessionDescription.Type.fromCanonicalForm(data.getString("type"))
            connection.setRemoteDescription(engine.sdpObserver(), SessionDescription(type, data.getString("sdp")))
            if (type == SessionDescription.Type.OFFER) connection.createAnswer(engine.sdpObserver(onCreate = ::describe), MediaConstraints())
        }

        override fun onMessage(buffer: DataChannel.Buffer) = received.add(Charsets.UTF_8.decode(buffer.data).toString()).let { }
        override fun onDataChannel(dataChannel: DataChannel) = dataChannel.registerObserver(this).also { channel = dataChannel }
        override fun onIceCandidate(candidate: IceCandidate) = Unit
        override fun onBufferedAmountChange(previous: Long) = Unit
        override fun onStateChange() = Unit
        private fun describe(sdp: SessionDescription) {
            connection.setLocalDescription(engine.sdpObserver(), sdp)
            send("signal", "data" to json("type" to sdp.type.name.lowercase(), "sdp" to sdp.description))
        }

        /** Invites the app and offers once accepted; answer() is invited by the app instead. */
        fun call() {
            connect().send("invite", "device_id" to stub.devices.getValue(engine.token).id)
            waitFor { screen().contains("13900139000 邀请你协助") }
            click("接受")
            waitFor { got("accepted") }
            channel = connection.createDataChannel("control", DataChannel.Init()).apply { registerObserver(this@Helper) }
            connection.createOffer(engine.sdpObserver(onCreate = ::describe), MediaConstraints())
            waitFor { received.any { "geometry" in it } }
        }

        fun answer() {
            connect()
            field("对方手机号").setText("139-0013-9000")
            click("查找")
            waitFor { screen().contains("邀请") }
            click("邀请")
            waitFor { engine.ringing && seen.any { it.optString("phone") == "+8613800138000" } }
            send("accept")
            waitFor { received.any { "geometry" in it } }
        }

        fun control(type: String) = channel!!.send(DataChannel.Buffer(ByteBuffer.wrap(json("type" to type, "x" to 9, "y" to 9).toString().toByteArray()), false))
    }

    /** Also the README's start command: prints what the app shows when it starts signed out. */
    @Test
    fun startsSignedOutOnTheSignInForm() {
        launch()
        screen().forEach(::println)
        assertTrue(screen().containsAll(listOf("[手机号]", "[验证码]", "获取验证码", "登录 / 注册")))
    }

    @Test
    fun aCodeIsFilledTheButtonCountsDownAndSigningInReachesHome() {
        launch()
        field("手机号").setText("138 0013 8000")
        click("获取验证码")
        waitFor { field("验证码").text.isNotEmpty() }
        val send = button("60s 后重发")
        assertFalse(send.isEnabled)
        looper.idleFor(Duration.ofSeconds(60))
        assertTrue(send.isEnabled && send.text == "获取验证码")
        click("登录 / 注册")
        waitFor { screen().contains("本机号码 13800138000") && stub.devices[engine.token]?.socket != null }
        assertEquals(engine.token, engine.prefs.getString("token", null))
    }

    @Test
    fun formErrorsShowWhereTheyBelongAndClearOnTheNextEdit() {
        launch()
        field("手机号").setText("1380013")
        click("获取验证码")
        assertTrue(screen().contains("请输入正确的手机号") && button("获取验证码").isEnabled)
        field("手机号").setText("13800138000")
        field("验证码").setText("000000")
        click("登录 / 注册")
        waitFor { screen().contains("验证码错误，请重新输入") }
        field("验证码").setText("1")
        assertFalse(screen().contains("验证码错误，请重新输入"))
    }

    @Test
    fun startsSignedInWithASocketThatComesBackAfterADropAndSigningOutEndsTheToken() {
        signIn()
        assertTrue(screen().containsAll(listOf("本机号码 13800138000", "[对方手机号]", "退出登录")))
        val token = engine.token
        val device = stub.devices.getValue(token)
        val first = device.socket
        stub.restart()
        waitFor { device.socket.let { it != null && it !== first } }
        click("退出登录")
        assertTrue(screen().contains("[手机号]") && engine.prefs.getString("token", null) == null)
        waitFor { stub.devices[token] == null }
    }

    @Test
    fun acceptingStartsTheSessionTheHelpersControlsReachTheAccessibilityServiceAndEndHangsUp() {
        signIn()
        helper.call()
        val call = shadowOf(app).nextStartedService
        assertTrue(engine.active && call.component!!.className == CallService::class.java.name)
        assertTrue("\"width\":${activity.resources.displayMetrics.widthPixels}" in helper.received.first())
        helper.control("back")
        waitFor { engine.error.isNotEmpty() }
        val service = shadowOf(Robolectric.setupService(ControlService::class.java))
        listOf("tap", "back", "home").forEach(helper::control)
        waitFor { service.globalActionsPerformed.size == 2 && service.gesturesDispatched.size == 1 }
        Robolectric.buildService(CallService::class.java, call.setAction("END")).create().startCommand(0, 1)
        waitFor { helper.got("hangup") }
        assertFalse(engine.active || screen().contains("结束协助"))
    }

    @Test
    fun grantingTheMicrophoneAndSharingTheScreenRenegotiateWithTheirTracks() {
        signIn()
        helper.answer()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        waitFor { helper.offers("track audio0") > 0 }
        click("共享屏幕")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // The service's types: microphone (0x80) and media projection (0x20).
        assertTrue(engine.sharing && engine.lastCapturedAt > 0 && service.foregroundServiceType == 0xa0)
        waitFor { helper.offers("track video0") > 0 }
    }

    @Test
    fun anOfferMadeWhileAnotherIsInFlightIsSentAfterTheAnswer() {
        signIn()
        helper.answer()
        engine.offer()
        engine.offer()
        assertTrue(engine.pendingOffer)
        waitFor { helper.offers() == 3 && !engine.makingOffer }
    }

    @Test
    fun hangingUpIsListedInHistoryWhichKeepsItWhenALoadFails() {
        signIn()
        helper.answer()
        click("结束协助")
        waitFor { helper.got("hangup") && !engine.ringing }
        click("历史")
        waitFor { screen().any { it.startsWith("13900139000") } }
        stub.stop()
        click("历史")
        waitFor { engine.historyError.isNotEmpty() }
        assertTrue(screen().any { it.startsWith("13900139000") } && screen().contains(engine.historyError))
    }

    @Test
    fun theInvitationLinkAndANewerReleaseShowInDialogsAndNoneSaysItIsCurrent() {
        signIn()
        click("邀请家人")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue("$url/join/" in shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        click("检查更新")
        waitFor { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
        stub.release.put("version_code", 27).put("version_name", "0.1.26")
        click("检查更新")
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "发现新版本 0.1.26" }
    }
}
