package com.melnovo.link

import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal fun handleSendClick(
    number: EditText,
    send: Button,
    activity: MainActivity,
    phoneError: TextView,
    codeError: TextView,
    code: EditText,
    formError: TextView,
    phoneGroup: LinearLayout,
    codeGroup: LinearLayout,
    red: Int,
    view: View,
) {
    val phone = number.text.toString()
    if (!PhoneNumbers.isCompleteMobile(phone)) {
        showError(number, phoneError, phoneGroup, code, codeError, codeGroup, formError, activity, red, "请输入正确的手机号")
        return
    }
    view.isEnabled = false
    send.text = "发送中…"
    activity.engine.sendCode(
        phone,
        LoginSendResult(number, send, phone, code, activity, phoneError, phoneGroup, codeError, codeGroup, formError, red),
    )
}

internal fun handleLoginClick(
    number: EditText,
    code: EditText,
    send: Button,
    activity: MainActivity,
    phoneError: TextView,
    codeError: TextView,
    formError: TextView,
    phoneGroup: LinearLayout,
    codeGroup: LinearLayout,
    red: Int,
    view: View,
) {
    val phone = number.text.toString()
    val value = code.text.toString()
    val message = when {
        !PhoneNumbers.isCompleteMobile(phone) -> "请输入正确的手机号"
        value.isBlank() -> "请输入验证码"
        else -> null
    }
    if (message != null) {
        showError(number, phoneError, phoneGroup, code, codeError, codeGroup, formError, activity, red, message)
        return
    }
    val login = view as Button
    login.isEnabled = false
    login.text = "登录中…"
    activity.engine.login(
        phone,
        value,
        LoginResult(activity, login, number, phone, code, value, phoneError, phoneGroup, codeError, codeGroup, formError, red),
    )
}

/**
 * A message about the number goes under the number, one about the code under the code, any other
 * on the form-wide label; the field is marked red and its group scrolled into view.
 */
internal fun showError(
    number: EditText,
    phoneError: TextView,
    phoneGroup: LinearLayout,
    code: EditText,
    codeError: TextView,
    codeGroup: LinearLayout,
    formError: TextView,
    activity: MainActivity,
    red: Int,
    error: String,
) {
    val (label, input, group) = when {
        "手机号" in error -> Triple(phoneError, number, phoneGroup)
        "验证码" in error -> Triple(codeError, code, codeGroup)
        else -> Triple(formError, null, formError)
    }
    label.text = error
    label.setTextColor(red)
    label.visibility = View.VISIBLE
    input?.backgroundTintList = ColorStateList.valueOf(red)
    group.viewTreeObserver.addOnGlobalLayoutListener(RevealOnLayout(group.viewTreeObserver, group, activity))
}

internal fun clearError(activity: MainActivity, label: TextView, input: EditText? = null) {
    label.text = ""
    label.visibility = View.GONE
    input?.backgroundTintList = null
}
