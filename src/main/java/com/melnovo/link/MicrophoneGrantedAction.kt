/*
 * Tells the activity's engine that microphone permission was granted.
 */
package com.melnovo.link

internal class MicrophoneGrantedAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.engine.microphoneGranted()
}
