package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dranotix.watermarkandroid.R
import com.dranotix.watermarkandroid.ui.components.LIcon

/**
 * Composable lambda objects for HomeScreen.
 */
internal object ComposableSingletonsHomeScreenKt {

    /**
     * Label of the filmstrip menu's "Add photos" item.
     */
    internal val addPhotosLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.add_photos),
        )
    }

    /**
     * Leading icon of the filmstrip menu's "Add photos" item.
     */
    internal val addPhotosIcon: @Composable () -> Unit = {
        LIcon(
            resId = R.drawable.ic_image_plus,
            size = 18.dp,
        )
    }

    /**
     * Label of the filmstrip menu's "Add folder" item.
     */
    internal val addFolderLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.add_folder),
        )
    }

    /**
     * Leading icon of the filmstrip menu's "Add folder" item.
     */
    internal val addFolderIcon: @Composable () -> Unit = {
        LIcon(
            resId = R.drawable.ic_folder_plus,
            size = 18.dp,
        )
    }

    /**
     * "More options" icon of a layer card's menu button.
     */
    internal val layerMoreIcon: @Composable () -> Unit = {
        LIcon(
            resId = R.drawable.ic_ellipsis_vertical,
            contentDescription = stringResource(id = R.string.cd_more),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            size = 18.dp,
        )
    }

    /**
     * Label of the Location tab's "Manage locations" button.
     */
    internal val manageLocationsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.location_manage),
        )
    }
}
