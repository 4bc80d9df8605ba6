/*
 * Applies a freshly created local offer to its connection and, once set, signals it as an offer
 * message, skipping either step if rtcEpoch has changed meanwhile.
 */
package com.melnovo.link

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class LocalOfferAction(
    private val epoch: Int,
    private val engine: SessionEngine,
    private val connection: PeerConnection,
) : (SessionDescription) -> Unit {
    override fun invoke(offer: SessionDescription) {
        if (epoch != engine.rtcEpoch) return
        connection.setLocalDescription(engine.sdpObserver(onSet = {
            if (epoch != engine.rtcEpoch) return@sdpObserver
            engine.signal(JSONObject().put("type", "offer").put("sdp", offer.description))
        }), offer)
    }
}
