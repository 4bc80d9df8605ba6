/*
 * A no-op callback for SDP set success where nothing follows.
 */
package com.melnovo.link

internal object IgnoreSdpSet : () -> Unit {
    override fun invoke() = Unit
}
