/*
 * Content-type function that gives every phase the same null type.
 */
package com.mivenex.technician.presentation

import com.mivenex.technician.data.TechPhase

private class JobsItemNoContentType : Function1<TechPhase, Nothing?> {
    override fun invoke(value: TechPhase): Nothing? = null
}
