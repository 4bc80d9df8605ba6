/*
 * Passes an invitation URL to the activity unless it is finishing or destroyed.
 */
package com.melnovo.link

internal class InvitationShower(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(url: String) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.showInvitation(url)
        }
    }
}
