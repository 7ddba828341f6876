/*
 * Maps a list index to the key that the given function computes for the phase there.
 */
package com.mivenex.technician.presentation

import com.mivenex.technician.data.TechPhase

private class JobsItemKey(private val key: (TechPhase) -> Any?, private val items: List<TechPhase>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
