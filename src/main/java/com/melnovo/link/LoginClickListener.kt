/*
 * Forwards login button clicks to handleLoginClick, together with the phone and code fields, their
 * error labels and groups, the send button and the red value.
 */
package com.melnovo.link

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal class LoginClickListener(
    private val number: EditText,
    private val code: EditText,
    private val send: Button,
    private val activity: MainActivity,
    private val phoneError: TextView,
    private val codeError: TextView,
    private val formError: TextView,
    private val phoneGroup: LinearLayout,
    private val codeGroup: LinearLayout,
    private val red: Int,
) : View.OnClickListener {
    /**
     * Keeps no state of its own; each click passes the same captured views plus the clicked view.
     */
    override fun onClick(view: View) {
        handleLoginClick(
            number,
            code,
            send,
            activity,
            phoneError,
            codeError,
            formError,
            phoneGroup,
            codeGroup,
            red,
            view,
        )
    }
}
