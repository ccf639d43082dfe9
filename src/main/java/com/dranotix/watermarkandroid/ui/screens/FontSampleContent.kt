package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.dranotix.watermarkandroid.engine.WatermarkRenderer

internal class FontSampleContent(
    private val family: String,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C559@28785L103:EditorScreen.kt#q74nf6")
        // The sample is drawn only when the composer asks for it. Otherwise skipToGroupEnd moves
        // past the group so later slots stay aligned.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-406467232, changed, -1, "com.dranotix.watermarkandroid.ui.screens.FontTool.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EditorScreen.kt:559)")
            }
            // Shows the family's typeface at a fixed 22 sp.
            Text(
                "Aa",
                fontSize = 22.sp,
                fontFamily = FontFamily(WatermarkRenderer.typeface(family, false, false)),
            )
            // Closes the trace opened above, under the same check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
