/*
 * Maps a list index to its phase's content type, which the Nothing? return type forces to be null.
 */
package com.mivenex.technician.presentation

import com.mivenex.technician.data.TechPhase

private class JobsItemContentType(private val contentType: (TechPhase) -> Nothing?, private val items: List<TechPhase>) : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? = contentType(items[index])
}
