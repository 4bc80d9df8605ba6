/*
 * Applies a history request's result to the engine, ignoring it if the token or historyEpoch
 * changed since the request was made.
 */
package com.melnovo.link

import org.json.JSONArray
import org.json.JSONObject

internal class LoadHistoryCallback(
    private val auth: String,
    private val engine: SessionEngine,
    private val epoch: Int,
) : (JSONObject?, String?) -> Unit {
    override fun invoke(obj: JSONObject?, err: String?) {
        if (auth != engine.token || epoch != engine.historyEpoch) return
        engine.historyLoading = false
        // A null obj keeps the previous history.
        if (obj != null) engine.history = obj.optJSONArray("items") ?: JSONArray()
        engine.historyError = err.orEmpty()
        engine.changed()
    }
}
