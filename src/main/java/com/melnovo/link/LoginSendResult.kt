/*
 * Handles the reply to a verification-code request: failure restores the send button and may show
 * an error, while success reports delivery and starts a 60-second resend countdown run by
 * ResendTicker.
 */
package com.melnovo.link

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class LoginSendResult(
    private val number: EditText,
    private val send: Button,
    private val requestedPhone: String,
    private val code: EditText,
    private val activity: MainActivity,
    private val phoneError: TextView,
    private val phoneGroup: LinearLayout,
    private val codeError: TextView,
    private val codeGroup: LinearLayout,
    private val formError: TextView,
    private val red: Int,
) : (JSONObject?, String?) -> Unit {
    override fun invoke(data: JSONObject?, error: String?) {
        // Drops the reply entirely if the phone field has left the window.
        if (!number.isAttachedToWindow) return
        if (data == null) {
            send.isEnabled = true
            send.text = "获取验证码"
            // Shows the error only while the field still holds the requested number.
            if (number.text.toString() == requestedPhone) {
                showError(
                    number,
                    phoneError,
                    phoneGroup,
                    code,
                    codeError,
                    codeGroup,
                    formError,
                    activity,
                    red,
                    error ?: "发送失败，请重试",
                )
            }
            return
        }

        // Test accounts return the code in test_code, which is filled in only when the field still
        // matches.
        if (data.optBoolean("test_only")) {
            if (number.text.toString() == requestedPhone) {
                code.setText(data.getString("test_code"))
            }
            activity.toast("当前为白名单测试账号")
        } else {
            activity.toast("验证码已发送")
        }
        // Boxed counter shared with ResendTicker, which decrements it once a second and re-enables
        // the button at zero.
        val seconds = Ref.IntRef()
        seconds.element = 60
        send.text = "${seconds.element}s 后重发"
        activity.main.postDelayed(ResendTicker(send, seconds, activity), 1_000)
    }
}
