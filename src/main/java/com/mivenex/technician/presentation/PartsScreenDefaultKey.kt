/*
 * A function object that returns null for every item, whatever its argument.
 */
package com.mivenex.technician.presentation

internal object PartsScreenDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
