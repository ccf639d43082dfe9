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
     * TextButton label for location_set_all
     */
    internal val setAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.location_set_all),
        )
    }

    /**
     * TextButton label for action_ok
     */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_ok),
        )
    }

    /**
     * TextButton label for action_cancel
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_cancel),
        )
    }

    /**
     * TextButton label for action_retry
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_retry),
        )
    }

    /**
     * Text for location_custom_hint
     */
    internal val customLocationHint: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.location_custom_hint),
        )
    }

    /**
     * OutlinedButton label for location_clear_custom
     */
    internal val clearCustomLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.location_clear_custom),
        )
    }

    /**
     * Button label for action_apply
     */
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.action_apply),
        )
    }

    /**
     * Trash icon of the History clear button
     */
    internal val trashIcon: @Composable () -> Unit = {
        LIcon(
            resId = R.drawable.ic_trash_2,
        )
    }
}
