/*
 * A shared function value whose invocation does nothing and returns Unit.
 */
package com.melnovo.link

internal object SendNoopAction : () -> Unit {
    override fun invoke() = Unit
}
