/*
 * Relays WebRTC data-channel events onto the engine's main handler, dropping any that arrive after
 * the engine's rtcEpoch has moved past the epoch this observer was created with.
 */
package com.melnovo.link

import org.json.JSONObject
import org.webrtc.DataChannel

class BindDataObserver(
    private val engine: SessionEngine,
    private val epoch: Int,
) : DataChannel.Observer {
    override fun onBufferedAmountChange(previous: Long) = Unit

    override fun onStateChange() {
        engine.main.post {
            // Callbacks from a replaced connection are ignored.
            if (epoch != engine.rtcEpoch) return@post
            engine.sendGeometry()
            engine.changed()
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        if (buffer.binary) return
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        // Payloads over 8192 bytes are dropped before posting.
        if (bytes.size > 8192) return
        engine.main.post {
            if (epoch != engine.rtcEpoch) return@post
            // Malformed JSON or an exception inside receiveData is silently discarded by
            // runCatching.
            runCatching { engine.receiveData(JSONObject(String(bytes, Charsets.UTF_8))) }
        }
    }
}
