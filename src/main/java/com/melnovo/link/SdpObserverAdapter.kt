/*
 * Adapts WebRTC SDP callbacks onto the engine's main handler, running the given create or set
 * continuation on success.
 */
package com.melnovo.link

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SdpObserverAdapter(
    private val engine: SessionEngine,
    private val onCreate: (SessionDescription) -> Unit,
    private val onSet: () -> Unit,
) : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription) {
        engine.main.post { onCreate(s) }
    }

    override fun onSetSuccess() {
        engine.main.post { onSet() }
    }

    /**
     * Either failure clears makingOffer and reports the error text to the engine.
     */
    override fun onCreateFailure(error: String) {
        engine.main.post {
            engine.makingOffer = false
            engine.report("音视频协商失败：$error")
        }
    }

    override fun onSetFailure(error: String) {
        engine.main.post {
            engine.makingOffer = false
            engine.report("音视频协商失败：$error")
        }
    }
}
