/*
 * Forwards capturer events to another observer, restamping each frame with the current monotonic
 * time and recording the capture time on the engine.
 */
package com.melnovo.link

import android.os.SystemClock
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

class ForegroundCapturerObserver(
    private val sink: CapturerObserver,
    private val engine: SessionEngine,
) : CapturerObserver {
    override fun onCapturerStarted(success: Boolean) = sink.onCapturerStarted(success)

    override fun onCapturerStopped() = sink.onCapturerStopped()

    override fun onFrameCaptured(frame: VideoFrame) {
        engine.lastCapturedAt = SystemClock.elapsedRealtime()
        // Forward the same buffer with a fresh timestamp.
        frame.buffer.retain()
        val stamped = VideoFrame(frame.buffer, frame.rotation, SystemClock.elapsedRealtimeNanos())
        try {
            sink.onFrameCaptured(stamped)
        } finally {
            stamped.release()
        }
    }
}
