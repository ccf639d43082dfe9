package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dranotix.watermarkandroid.R
import com.dranotix.watermarkandroid.ui.components.LIcon

/** Composable lambda objects used by MoreScreens.kt. */
internal object ComposableSingletonsMoreScreensKt {

    /**
     * Lambda-1: ComposableLambdaImpl @[MoreScreens.kt:294]
     * TextButton label for location_set_all
     */
    internal val lambda2091803234: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.location_set_all),
        )
    }

    /**
     * Lambda-2: ComposableLambdaImpl @[MoreScreens.kt:370]
     * TextButton label for action_ok
     */
    internal val lambda1163772636: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_ok),
        )
    }

    /**
     * Lambda-3: ComposableLambdaImpl @[MoreScreens.kt:371]
     * TextButton label for action_cancel
     */
    internal val lambda777910234: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_cancel),
        )
    }

    /**
     * Lambda-4: ComposableLambdaImpl @[MoreScreens.kt:391]
     * TextButton label for action_retry
     */
    internal val lambda2134340341: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_retry),
        )
    }

    /**
     * Lambda-5: ComposableLambdaImpl @[MoreScreens.kt:426]
     * Text for location_custom_hint
     */
    internal val lambda576877441: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.location_custom_hint),
        )
    }

    /**
     * Lambda-6: ComposableLambdaImpl @[MoreScreens.kt:430]
     * OutlinedButton label for location_clear_custom
     */
    internal val lambda296072798: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.location_clear_custom),
        )
    }

    /**
     * Lambda-7: ComposableLambdaImpl @[MoreScreens.kt:433]
     * Button label for action_apply
     */
    internal val lambda1912723164: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_apply),
        )
    }

    /**
     * Lambda-8: ComposableLambdaImpl @[MoreScreens.kt:451]
     * Trash icon
     */
    internal val lambda1812667877: @Composable () -> Unit = {
        LIcon(
            resId = R.drawable.ic_trash_2,
        )
    }
}
