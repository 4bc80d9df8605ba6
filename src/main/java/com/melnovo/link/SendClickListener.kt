/*
 * Forwards clicks on the send-code button to handleSendClick, together with the captured phone and
 * code fields, error labels, groups and the red value.
 */
package com.melnovo.link

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal class SendClickListener(
    private val number: EditText,
    private val send: Button,
    private val activity: MainActivity,
    private val phoneError: TextView,
    private val codeError: TextView,
    private val code: EditText,
    private val formError: TextView,
    private val phoneGroup: LinearLayout,
    private val codeGroup: LinearLayout,
    private val red: Int,
) : View.OnClickListener {
    /**
     * Keeps no state of its own; each click passes the same captured views plus the clicked view.
     */
    override fun onClick(view: View) {
        handleSendClick(
            number,
            send,
            activity,
            phoneError,
            codeError,
            code,
            formError,
            phoneGroup,
            codeGroup,
            red,
            view,
        )
    }
}
