/*
 * A shared function value that does nothing when invoked and returns Unit.
 */
package com.melnovo.link

internal object LoginNoopAction : () -> Unit {
    override fun invoke() = Unit
}
