/*
 * Draws one filmstrip thumbnail for a photo index and styles it by whether that index is the view
 * model's current photo. The selected thumbnail animates to full size and gets a 3 dp
 * primary-colour border. Other thumbnails ease to 0.9 scale with a transparent border. The
 * animated value is applied through FilmstripScaleLayer, and taps go to FilmstripItemClick.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.components.Thumbnail

class FilmstripItemContent(
    private val items: List<PhotoItem>,
    private val vm: AppViewModel,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // Indexing throws if the index is outside the list, so the items list and the lazy list's
        // count must match.
        val photo = items[index]
        // Recomputed from vm.current on each recomposition, so changing the current photo restyles
        // both the old and the new thumbnail.
        val selected = index == vm.current
        val scale = animateFloatAsState(if (selected) 1f else 0.9f, label = "thumb")
        // graphicsLayer comes first so the scale also covers the clipped, bordered shape. The
        // layer block is remembered per scale State, and the click handler is rebuilt only when
        // selected, vm or index changes.
        Thumbnail(
            uri = photo.uri,
            modifier = Modifier.size(56.dp)
                .graphicsLayer(remember(scale) { FilmstripScaleLayer(scale) })
                .clip(RoundedCornerShape(16.dp))
                .border(
                    if (selected) 3.dp else 0.dp,
                    if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                    RoundedCornerShape(16.dp),
                )
                .clickable(onClick = remember(selected, vm, index) { FilmstripItemClick(selected, vm, index) }),
            rotation = photo.rotation,
        )
    }
}
