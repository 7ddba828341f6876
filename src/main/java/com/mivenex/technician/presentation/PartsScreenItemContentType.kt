/*
 * Adapts a per-item content-type function to index lookup by applying it to items[index].
 */
package com.mivenex.technician.presentation

internal class PartsScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
