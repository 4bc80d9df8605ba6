/*
 * Handles a login response: on failure passes the error or a fixed message to the caller; on
 * success stores token and phone on the engine and in prefs, then connects.
 */
package com.melnovo.link

import org.json.JSONObject

internal class LoginCallback(
    private val callback: (String?) -> Unit,
    private val engine: SessionEngine,
) : (JSONObject?, String?) -> Unit {
    override fun invoke(obj: JSONObject?, err: String?) {
        if (obj == null) callback(err ?: "登录失败") else {
            engine.token = obj.getString("token")
            engine.phone = obj.getJSONObject("identity").getString("phone")
            engine.prefs.edit().putString("token", engine.token).putString("phone", engine.phone).apply()
            engine.error = ""
            engine.connect()
            callback(null)
        }
    }
}
