/*
 * Runs once a remote description is set: flushes queued ICE candidates, then answers a remote
 * offer or closes a local offer round, rechecking rtcEpoch so a replaced connection is left alone.
 */
package com.melnovo.link

import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

internal class HandleSignalAction(
    private val epoch: Int,
    private val engine: SessionEngine,
    private val offer: Boolean,
    private val connection: PeerConnection,
) : () -> Unit {
    override fun invoke() {
        if (epoch != engine.rtcEpoch) return
        // Queued candidates go to this connection and the shared list is emptied, so none is added
        // twice.
        engine.candidates.forEach(connection::addIceCandidate)
        engine.candidates.clear()
        if (offer) engine.syncAnswerTracks()
        if (offer) connection.createAnswer(engine.sdpObserver(onCreate = { answer ->
            if (epoch != engine.rtcEpoch) return@sdpObserver
            connection.setLocalDescription(
                engine.sdpObserver(onSet = {
                    if (epoch != engine.rtcEpoch) return@sdpObserver
                    engine.signal(JSONObject().put("type", "answer").put("sdp", answer.description))
                }),
                answer,
            )
        }), MediaConstraints()) else {
            engine.makingOffer = false
            // A deferred offer request is sent now.
            if (engine.pendingOffer) {
                engine.pendingOffer = false
                engine.offer()
            }
        }
    }
}
