package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

class FontToolItemContent(
    private val items: List<Pair<Int, String>>,
    private val current: String,
    private val onChange: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Scope and index whose change state isn't already known are compared here, so the skip
        // check sees current values.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // When scope and index are unchanged and the composer allows it, the whole item is
        // skipped.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Each item is a string resource id and a family name. The card is selected when its
            // family equals current.
            val (nameRes, family) = items[index]
            composer.startReplaceGroup(743054748)
            sourceInformation(composer, "C*558@28699L21,558@28741L20,558@28763L143,558@28690L216:EditorScreen.kt#q74nf6")
            val name = stringResource(nameRes, composer, 0)
            val selected = current == family
            sourceInformationMarkerStart(composer, -945860381, "CC(remember):EditorScreen.kt#9igjgp")
            // The click callback is rebuilt only when onChange or family changes. Otherwise
            // FontCard gets the same instance across recompositions.
            val invalid = (composer.changed(onChange) or composer.changed(family))
            val remembered = composer.rememberedValue()
            val onClick = (if (invalid || remembered === Composer.Empty) {
                FontToolSelectAction(onChange, family).also { composer.updateRememberedValue(it) }
            } else {
                remembered
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            FontCard(
                name = name,
                selected = selected,
                onClick = onClick,
                sample = rememberComposableLambda(
                    -406467232,
                    true,
                    FontSampleContent(family),
                    composer,
                    54,
                ),
                composer,
                3072,
            )
            // Ends the replace group started before the item's content, keeping the group
            // structure balanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
