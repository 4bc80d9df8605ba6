/*
 * Adapts the activity engine's accept call into a no-argument function.
 */
package com.melnovo.link

internal class AcceptAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.engine.accept()
}
