/*
 * Counts the resend button down by reposting itself each second, restoring its label and enabling
 * it when the shared counter reaches zero.
 */
package com.melnovo.link

import android.widget.Button
import kotlin.jvm.internal.Ref

internal class ResendTicker(
    private val send: Button,
    private val seconds: Ref.IntRef,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        // Ends the chain once the button is detached.
        if (!send.isAttachedToWindow) return
        seconds.element -= 1
        send.text = if (seconds.element > 0) "${seconds.element}s 后重发" else "获取验证码"
        if (seconds.element > 0) {
            activity.main.postDelayed(this, 1_000)
        } else {
            send.isEnabled = true
        }
    }
}
