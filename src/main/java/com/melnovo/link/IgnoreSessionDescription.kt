/*
 * A no-op callback that discards a created session description.
 */
package com.melnovo.link

import org.webrtc.SessionDescription

internal object IgnoreSessionDescription : (SessionDescription) -> Unit {
    override fun invoke(it: SessionDescription) = Unit
}
