/*
 * Bridges an OkHttp WebSocket to the engine on its main handler: authenticates with the stored
 * token on open, feeds each text message to receive, and reports a close or failure. Messages and
 * auth are dropped once socketEpoch has moved on.
 */
package com.melnovo.link

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class SessionSocketListener(
    private val engine: SessionEngine,
    private val epoch: Int,
) : WebSocketListener() {
    override fun onOpen(ws: WebSocket, response: Response) {
        engine.main.post {
            if (epoch != engine.socketEpoch) return@post
            ws.send(JSONObject().put("type", "auth").put("token", engine.token).toString())
        }
    }

    override fun onMessage(ws: WebSocket, text: String) {
        engine.main.post {
            if (epoch != engine.socketEpoch) return@post
            runCatching { engine.receive(JSONObject(text)) }.onFailure { engine.report("收到无效会话消息") }
        }
    }

    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        // No epoch check here; disconnected receives the epoch itself.
        engine.main.post { engine.disconnected(epoch) }
    }

    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        engine.main.post { engine.disconnected(epoch) }
    }
}
