/*
 * Stand-in for the app's server, which cannot be had: accounts, devices, sessions and history in
 * memory on 127.0.0.1. SMS codes are printed, and given back as test_only to the whitelist.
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
import java.net.ServerSocket
import java.util.UUID

class StubServer : Dispatcher() {
    class Device(val id: String, val phone: String) {
        var socket: WebSocket? = null
        var peer: Device? = null
        var startedAt = 0L
    }

    private var server = MockWebServer()
    val whitelist = setOf("+8613800138000", "+8613900139000")
    var release = JSONObject(File("stubs/server/release.json").readText())
    val devices = mutableMapOf<String, Device>()
    private val codes = mutableMapOf<String, String>()
    private val history = mutableListOf<Pair<String, JSONObject>>()

    fun start(port: Int = ServerSocket(0).use { it.localPort }): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    /** Drops every connection, as a restarting server does. */
    fun restart() {
        val port = server.port
        server.shutdown()
        server = MockWebServer()
        start(port)
    }

    fun stop() = server.shutdown()

    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject(mapOf(*pairs))

    private fun reply(vararg pairs: Pair<String, Any?>, status: Int = 200) =
        MockResponse().setResponseCode(status).setBody(json(*pairs).toString())

    private fun WebSocket?.say(type: String, vararg more: Pair<String, Any?>) = this?.send(json("type" to type, *more).toString())

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() }
        val phone = body.optString("phone")
        val url = request.requestUrl!!
        when (url.encodedPath) {
            "/v1/session" -> return MockResponse().withWebSocketUpgrade(Session())
            "/v1/releases/latest" -> return reply("release" to release)
            "/v1/auth/code" -> {
                if (!phone.matches(Regex("\\+861[3-9][0-9]{9}"))) return reply("error" to "手机号格式不正确", status = 400)
                val code = (100000..999999).random().toString()
                codes[phone] = code
                if (phone in whitelist) return reply("test_only" to true, "test_code" to code)
                println("SMS to $phone: 快帮帮 验证码 $code")
                return reply()
            }
            "/v1/auth/login" -> {
                if (codes[phone] != body.optString("code")) return reply("error" to "验证码错误，请重新输入", status = 400)
                val token = UUID.randomUUID().toString()
                devices[token] = Device(token.take(8), phone)
                return reply("token" to token, "identity" to json("phone" to phone))
            }
        }
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        val device = devices[token] ?: return reply("error" to "登录已失效，请重新登录", status = 401)
        return when (url.encodedPath) {
            "/v1/auth/logout" -> reply().also { devices.remove(token) }
            "/v1/devices" -> reply("items" to JSONArray(devices.values.filter { it.phone == url.queryParameter("phone") }
                .map { json("device_id" to it.id, "phone" to it.phone, "online" to (it.socket != null)) }))
            "/v1/invitations" -> reply("url" to "http://127.0.0.1:${server.port}/join/${device.id}")
            "/v1/history" -> reply("items" to JSONArray(history.filter { it.first == device.phone }.map { it.second }.reversed()))
            else -> reply("error" to "未知请求", status = 404)
        }
    }

    /** Tells the peer, and writes one history item for each side. */
    private fun end(device: Device) {
        val peer = device.peer ?: return
        peer.socket.say("hangup")
        for ((owner, other) in listOf(device to peer, peer to device)) {
            owner.peer = null
            history.add(owner.phone to json("peer_phone" to other.phone, "started_at" to owner.startedAt, "ended_at" to System.currentTimeMillis()))
        }
    }

    private inner class Session : WebSocketListener() {
        private var device: Device? = null

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@StubServer) {
            val message = JSONObject(text)
            val me = device
            if (me == null) {
                val found = devices[message.optString("token")]?.takeIf { message.optString("type") == "auth" }
                if (found == null) webSocket.close(4001, "auth") else found.socket = webSocket
                device = found
                return
            }
            when (message.optString("type")) {
                "invite" -> {
                    val target = devices.values.find { it.id == message.optString("device_id") && it.socket != null && it.peer == null }
                    if (target == null) webSocket.say("error", "message" to "对方不在线或正忙") else {
                        me.peer = target
                        target.peer = me
                        me.startedAt = System.currentTimeMillis()
                        target.startedAt = me.startedAt
                        target.socket.say("ring", "phone" to me.phone)
                    }
                }
                "accept" -> me.peer?.socket.say("accepted")
                "signal" -> me.peer?.socket.say("signal", "data" to message.get("data"))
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
