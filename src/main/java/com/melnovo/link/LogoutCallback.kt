/*
 * Ignores the logout response, whether it succeeded or failed.
 */
package com.melnovo.link

import org.json.JSONObject

internal object LogoutCallback : (JSONObject?, String?) -> Unit {
    override fun invoke(obj: JSONObject?, err: String?) = Unit
}
