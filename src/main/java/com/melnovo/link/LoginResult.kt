/*
 * Handles the outcome of a login request: a null error means success, so the activity refreshes
 * and requests notifications; otherwise the button is re-enabled and the error may be shown.
 */
package com.melnovo.link

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal class LoginResult(
    private val activity: MainActivity,
    private val login: Button,
    private val number: EditText,
    private val submittedPhone: String,
    private val code: EditText,
    private val submittedCode: String,
    private val phoneError: TextView,
    private val phoneGroup: LinearLayout,
    private val codeError: TextView,
    private val codeGroup: LinearLayout,
    private val formError: TextView,
    private val red: Int,
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        if (error == null) {
            activity.update()
            activity.requestNotifications()
            return
        }
        // Skips resetting views once the button is no longer attached to a window.
        if (!login.isAttachedToWindow) {
            return
        }
        login.isEnabled = true
        login.text = "登录 / 注册"
        // Shows the error only if neither field changed since submission, since an edited field
        // would make the message describe stale input.
        if (number.text.toString() == submittedPhone && code.text.toString() == submittedCode) {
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
                error,
            )
        }
    }
}
