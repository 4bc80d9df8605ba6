/*
 * After the next layout pass, unregisters itself and scrolls the target, plus 12 dp below it, into
 * view.
 */
package com.melnovo.link

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

internal class RevealOnLayout(
    private val observer: ViewTreeObserver,
    private val target: View,
    private val activity: MainActivity,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing a listener from a dead observer throws, so liveness is checked first.
        if (observer.isAlive) {
            observer.removeOnGlobalLayoutListener(this)
        }
        if (target.isAttachedToWindow) {
            target.requestRectangleOnScreen(
                Rect(0, 0, target.width, target.height + activity.dp(12)),
                true,
            )
        }
    }
}
