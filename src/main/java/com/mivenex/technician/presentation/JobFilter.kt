/*
 * Lists the job-list filter choices, each mapping to a localized label.
 */
package com.mivenex.technician.presentation

import com.mivenex.technician.ui.i18n.Str

enum class JobFilter {
    ALL,
    IN_PROGRESS,
    WAITING_ON_ME,
    AWAITING_SUPERVISOR,
    COMPLETED_TODAY;

    val label: String
        get() = when (this) {
            ALL -> Str.filterAll
            IN_PROGRESS -> Str.filterInProgress
            WAITING_ON_ME -> Str.filterWaitingOnMe
            AWAITING_SUPERVISOR -> Str.filterAwaitingSupervisor
            COMPLETED_TODAY -> Str.filterCompletedToday
        }
}
