/*
 * Invites the device named by its JSON device_id; getString throws when that key is absent.
 */
package com.melnovo.link

import org.json.JSONObject

internal class InviteAction(
    private val activity: MainActivity,
    private val device: JSONObject,
) : () -> Unit {
    override fun invoke() = activity.engine.invite(device.getString("device_id"))
}
