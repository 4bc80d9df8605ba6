/*
 * Fetches the latest release record from the session server on one background thread, then decides
 * on the main thread whether to offer it. An offer is held in pending until the activity can show
 * a dialog. check runs the request and filters the result by package and version code. maybeShow
 * shows the dialog only when the activity is focused and no call is active, ringing or incoming;
 * calling it again later shows an offer that was held back. offeredCode stops automatic checks
 * from offering the same version twice, and close dismisses the dialog and stops the executor.
 */
package com.melnovo.link

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.Executors

class AppUpdates(
    private val activity: Activity,
    private val engine: SessionEngine
) {
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private var pending: JSONObject? = null
    private var dialog: AlertDialog? = null
    private var checkedAt = 0L
    private var busy = false
    private var offeredCode = 0L

    fun check(manual: Boolean = false) {
        val now = System.currentTimeMillis()
        // Automatic checks are skipped within six hours (21,600,000 ms) of the last one; manual
        // checks bypass this throttle but not a check already in flight.
        if (busy || (!manual && now - checkedAt < 6 * 60 * 60 * 1000L)) return
        busy = true
        checkedAt = now
        // The server is captured here so that the callback can drop a result fetched from a server
        // that has since changed.
        val server = engine.server
        io.execute {
            val release = runCatching {
                val request = Request.Builder().url("$server/v1/releases/latest").build()
                engine.http.newCall(request).execute().use { response ->
                    kotlin.check(response.isSuccessful)
                    val root = JSONObject(response.body?.string() ?: "{}")
                    root.optJSONObject("release")
                }
            }
            main.post {
                busy = false
                // busy is cleared before this early return so that a later check can still run.
                if (activity.isFinishing || activity.isDestroyed || server != engine.server) return@post
                val value = release.getOrNull()
                if (release.isFailure) {
                    // Resetting the timestamp lets the next automatic check retry at once instead
                    // of waiting six hours.
                    checkedAt = 0L
                    if (manual) Toast.makeText(activity, "暂时无法检查更新，请稍后重试", Toast.LENGTH_LONG).show()
                } else if (value != null && value.optString("package") == BuildConfig.APPLICATION_ID &&
                    value.optLong("version_code") > BuildConfig.VERSION_CODE
                ) {
                    // For example, once version code 42 has been offered, automatic checks stay
                    // silent about 42, but a manual check shows it again.
                    if (manual || value.optLong("version_code") != offeredCode) {
                        pending = value
                        maybeShow()
                    }
                } else if (manual) {
                    Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun maybeShow() {
        val value = pending ?: return
        if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus() || engine.active ||
            engine.ringing || engine.incomingPhone.isNotEmpty() || dialog?.isShowing == true
        ) return
        val url = Uri.parse(value.optString("url"))
        // The download link must use https on the same host as the session server; otherwise the
        // offer is discarded, not kept for later.
        if (url.scheme != "https" || url.host != Uri.parse(engine.server).host) {
            pending = null
            return
        }
        pending = null
        offeredCode = value.optLong("version_code")
        // Converts bytes to MiB, so 15728640 / 1048576 = 15.0, which is shown with one decimal
        // place.
        val size = value.optLong("size") / 1048576.0
        dialog = AlertDialog.Builder(activity)
            .setTitle("发现新版本 ${value.optString("version_name")}")
            .setMessage(
                value.optString("notes") + "\n\n安装包 ${String.format("%.1f", size)} MB，下载后按系统提示安装。"
            )
            .setPositiveButton("下载更新") { _, _ ->
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, url)) }
                    .onFailure { Toast.makeText(activity, "请用浏览器打开 ${engine.server}/download", Toast.LENGTH_LONG).show() }
            }
            .setNegativeButton("稍后", null)
            .create()
        dialog?.show()
    }

    fun close() {
        dialog?.dismiss()
        io.shutdownNow()
    }
}
