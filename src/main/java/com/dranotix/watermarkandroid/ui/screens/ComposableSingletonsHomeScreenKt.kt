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
     * Lambda-1: ComposableLambdaImpl @[HomeScreen.kt:427]
     */
    internal val lambda1448299264: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.add_photos),
        )
    }

    /**
     * Lambda-2: ComposableLambdaImpl @[HomeScreen.kt:428]
     */
    internal val lambda761929411: @Composable () -> Unit = {
        LIcon(
            resId = R.drawable.ic_image_plus,
            size = 18.dp,
        )
    }

    /**
     * Lambda-3: ComposableLambdaImpl @[HomeScreen.kt:432]
     */
    internal val lambda215138697: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.add_folder),
        )
    }

    /**
     * Lambda-4: ComposableLambdaImpl @[HomeScreen.kt:433]
     */
    internal val lambda1608396154: @Composable () -> Unit = {
        LIcon(
            resId = R.drawable.ic_folder_plus,
            size = 18.dp,
        )
    }

    /**
     * Lambda-5: ComposableLambdaImpl @[HomeScreen.kt:609]
     */
    internal val lambda1653231939: @Composable () -> Unit = {
        LIcon(
            resId = R.drawable.ic_ellipsis_vertical,
            contentDescription = stringResource(id = R.string.cd_more),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            size = 18.dp,
        )
    }

    /**
     * Lambda-6: ComposableLambdaImpl @[HomeScreen.kt:701]
     */
    internal val lambda973141342: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.location_manage),
        )
    }
}
