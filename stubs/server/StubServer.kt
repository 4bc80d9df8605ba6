/*
 * Stand-in for the app's server, which cannot be had: a small working replacement on okhttp's
 * mockwebserver, on 127.0.0.1. It keeps accounts, codes, tokens, devices, sessions and history in
 * memory and relays the session messages. SMS cannot be sent here: each code is printed instead,
 * and numbers on the whitelist get it back as test_only.
 */
package com.melnovo.link.stub

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.util.UUID

class StubServer : Dispatcher() {
    class Device(val id: String, val phone: String) {
        var socket: WebSocket? = null
        var peer: Device? = null
        var startedAt = 0L
    }

    private val server = MockWebServer()
    val whitelist = mutableSetOf("+8613800138000", "+8613900139000")
    var release = JSONObject(File("stubs/server/release.json").readText())
    val devices = mutableMapOf<String, Device>()
    private val codes = mutableMapOf<String, String>()
    private val history = mutableListOf<Pair<String, JSONObject>>()

    /** Starts on 127.0.0.1 and gives the base URL. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.shutdown()

    private fun reply(body: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status).setBody(body.toString())

    private fun error(status: Int, message: String) = reply(JSONObject().put("error", message), status)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() }
        val phone = body.optString("phone")
        val path = request.requestUrl!!.encodedPath
        when (path) {
            "/v1/session" -> return MockResponse().withWebSocketUpgrade(Session())
            "/v1/releases/latest" -> return reply(JSONObject().put("release", release))
            "/v1/auth/code" -> {
                if (!phone.matches(Regex("\\+861[3-9][0-9]{9}"))) return error(400, "手机号格式不正确")
                val code = (100000..999999).random().toString()
                codes[phone] = code
                if (phone in whitelist) return reply(JSONObject().put("test_only", true).put("test_code", code))
                println("SMS to $phone: 快帮帮 验证码 $code")
                return reply(JSONObject())
            }
            "/v1/auth/login" -> {
                if (codes[phone] == null || codes[phone] != body.optString("code")) return error(400, "验证码错误，请重新输入")
                val token = UUID.randomUUID().toString()
                devices[token] = Device(token.take(8), phone)
                return reply(JSONObject().put("token", token).put("identity", JSONObject().put("phone", phone)))
            }
        }
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        val device = devices[token] ?: return error(401, "登录已失效，请重新登录")
        return when (path) {
            "/v1/auth/logout" -> {
                devices.remove(token)?.socket?.close(1000, "logout")
                reply(JSONObject())
            }
            "/v1/devices" -> reply(JSONObject().put("items", JSONArray(devices.values.filter {
                it.phone == request.requestUrl!!.queryParameter("phone")
            }.map { JSONObject().put("device_id", it.id).put("phone", it.phone).put("online", it.socket != null) })))
            "/v1/invitations" -> reply(JSONObject().put("url", server.url("/join/${device.id}").toString()))
            "/v1/history" -> reply(JSONObject().put("items", JSONArray(history.filter { it.first == device.phone }.map { it.second }.reversed())))
            else -> error(404, "未知请求")
        }
    }

    /** Tells the peer, and writes one history item for each side. */
    private fun end(device: Device) {
        val peer = device.peer ?: return
        val now = System.currentTimeMillis()
        peer.socket?.send(JSONObject().put("type", "hangup").toString())
        for ((owner, other) in listOf(device to peer, peer to device)) {
            owner.peer = null
            history.add(owner.phone to JSONObject().put("peer_phone", other.phone).put("started_at", owner.startedAt).put("ended_at", now))
        }
    }

    private inner class Session : WebSocketListener() {
        private var device: Device? = null

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@StubServer) {
            val message = JSONObject(text)
            val me = device ?: devices[message.optString("token")]?.takeIf { message.optString("type") == "auth" }
            if (me == null) {
                webSocket.close(4001, "auth")
                return
            }
            if (device == null) {
                device = me
                me.socket = webSocket
                return
            }
            when (message.optString("type")) {
                "invite" -> {
                    val target = devices.values.find { it.id == message.optString("device_id") }
                    if (target?.socket == null || target.peer != null) {
                        webSocket.send(JSONObject().put("type", "error").put("message", "对方不在线或正忙").toString())
                    } else {
                        me.peer = target
                        target.peer = me
                        me.startedAt = System.currentTimeMillis()
                        target.startedAt = me.startedAt
                        target.socket?.send(JSONObject().put("type", "ring").put("phone", me.phone).toString())
                    }
                }
                "accept" -> me.peer?.socket?.send(JSONObject().put("type", "accepted").toString())
                "signal" -> me.peer?.socket?.send(JSONObject().put("type", "signal").put("data", message.get("data")).toString())
                "hangup" -> end(me)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = closed(webSocket)

        private fun closed(webSocket: WebSocket) = synchronized(this@StubServer) {
            val me = device?.takeIf { it.socket === webSocket } ?: return
            me.socket = null
            end(me)
        }
    }
}
