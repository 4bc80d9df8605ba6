/*
 * Clears the edited field's own error and the shared form error on every text change, so a message
 * never outlives the input it described.
 */
package com.melnovo.link

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

internal class ErrorClearingWatcher(
    private val label: TextView,
    private val input: EditText,
    private val formError: TextView,
    private val activity: MainActivity,
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * Only this hook acts; the before and after hooks just return Unit.
     */
    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
        clearError(activity, label, input)
        clearError(activity, formError)
    }

    override fun afterTextChanged(value: Editable?) = Unit
}
