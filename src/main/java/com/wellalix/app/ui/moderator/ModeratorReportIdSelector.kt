/*
 * Returns a report's id typed as Any, so it fits where a (ModReportDto) -> Any selector is
 * expected.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.ModReportDto

internal object ModeratorReportIdSelector : Function1<ModReportDto, Any> {
    override fun invoke(report: ModReportDto): Any {
        val it = report
        return it.id
    }
}
