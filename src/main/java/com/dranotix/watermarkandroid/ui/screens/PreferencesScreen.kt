/*
 * Renders the settings screen: a signature row that opens an edit dialog, chip groups for date,
 * time and unit formats, rows leading to the location and history screens, and an about row with
 * the app version. Each choice is written back through vm.updateSettings as a copy of the current
 * settings, and the screen reads them again from vm.settings. Chip labels are live previews: each
 * option is put into a copy of the settings, passed through vm.textFormats, and the resulting
 * pattern formats one timestamp. The signature dialog is driven by a local flag and sits outside
 * SubScreen.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dranotix.watermarkandroid.R
import com.dranotix.watermarkandroid.model.ClockStyle
import com.dranotix.watermarkandroid.model.DateStyle
import com.dranotix.watermarkandroid.model.UnitSystem
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.Screen
import com.dranotix.watermarkandroid.ui.components.CardGroup
import com.dranotix.watermarkandroid.ui.components.PillChip
import com.dranotix.watermarkandroid.ui.components.RowDivider
import com.dranotix.watermarkandroid.ui.components.SectionTitle
import com.dranotix.watermarkandroid.ui.components.SettingRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lays out one titled group of wrapping chips. A chip is highlighted when its value equals
 * selected by ==, and tapping a chip passes that chip's value to onSelect without changing any
 * state itself.
 */
@Composable
private fun <T> OptionChips(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp)
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(10.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            options.forEach { (value, label) ->
                PillChip(label, value == selected, { onSelect(value) })
            }
        }
    }
}

/**
 * Formats the epoch milliseconds with the given pattern in the device's default locale, building a
 * new formatter on every call.
 */
private fun sample(ms: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))

@Composable
fun PreferencesScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val s = vm.settings
    // Captured once and remembered, so every preview chip formats the same instant and the
    // examples stay the same across recompositions.
    val now = remember { System.currentTimeMillis() }
    var editingSignature by remember { mutableStateOf(false) }
    val autoLabel = stringResource(R.string.settings_auto)

    // Looked up once per entry into composition. If the package lookup throws or versionName is
    // null, the version becomes an empty string.
    val version = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }.getOrDefault("")
    }

    SubScreen(title = stringResource(R.string.settings_title), onBack = vm::back) {
        SectionTitle(stringResource(R.string.settings_personal))
        CardGroup {
            // A blank signature shows the placeholder text instead of an empty subtitle.
            SettingRow(
                title = stringResource(R.string.settings_signature),
                iconRes = R.drawable.ic_user_pen,
                subtitle = s.signature.ifBlank { stringResource(R.string.settings_signature_empty) },
                onClick = { editingSignature = true }
            )
        }

        SectionTitle(stringResource(R.string.settings_formats))
        CardGroup {
            OptionChips(
                title = stringResource(R.string.settings_date),
                options = DateStyle.entries.map { style ->
                    val example = sample(now, vm.textFormats(s.copy(dateStyle = style)).date)
                    // The AUTO entry is prefixed with the localized auto label, giving "<auto> ·
                    // <example>", while every other style shows only its example.
                    style to (if (style == DateStyle.AUTO) "$autoLabel · $example" else example)
                },
                selected = s.dateStyle,
                onSelect = { v -> vm.updateSettings { it.copy(dateStyle = v) } }
            )
            RowDivider()
            OptionChips(
                title = stringResource(R.string.settings_time),
                options = ClockStyle.entries.map { style ->
                    val example = sample(now, vm.textFormats(s.copy(clockStyle = style)).time)
                    style to (if (style == ClockStyle.AUTO) "$autoLabel · $example" else example)
                },
                selected = s.clockStyle,
                onSelect = { v -> vm.updateSettings { it.copy(clockStyle = v) } }
            )
            RowDivider()
            val feet = stringResource(R.string.settings_units_feet)
            val meters = stringResource(R.string.settings_units_meters)
            OptionChips(
                title = stringResource(R.string.settings_units),
                options = UnitSystem.entries.map { u ->
                    u to when (u) {
                        // AUTO asks textFormats which unit system it resolves to. For example, if
                        // imperial comes back true, the chip reads "<auto> · <feet label>".
                        UnitSystem.AUTO -> {
                            val resolved = vm.textFormats(s.copy(units = u)).imperial
                            "$autoLabel · ${if (resolved) feet else meters}"
                        }
                        // METRIC and IMPERIAL use fixed labels and never call textFormats.
                        UnitSystem.METRIC -> meters
                        UnitSystem.IMPERIAL -> feet
                    }
                },
                selected = s.units,
                onSelect = { v -> vm.updateSettings { it.copy(units = v) } }
            )
        }

        SectionTitle(stringResource(R.string.settings_more))
        CardGroup {
            SettingRow(
                title = stringResource(R.string.location_title),
                iconRes = R.drawable.ic_map_pin,
                subtitle = locationFormatLabel(s.locationFormat),
                onClick = { vm.open(Screen.Locations) }
            )
            RowDivider()
            SettingRow(
                title = stringResource(R.string.history_title),
                iconRes = R.drawable.ic_history,
                subtitle = stringResource(R.string.settings_history_desc),
                onClick = { vm.open(Screen.History) }
            )
        }

        SectionTitle(stringResource(R.string.settings_about))
        CardGroup {
            SettingRow(
                title = stringResource(R.string.app_name),
                iconRes = R.drawable.ic_stamp,
                subtitle = stringResource(R.string.settings_about_desc, version)
            )
        }

        Spacer(Modifier.height(24.dp))
    }

    // Shown only while the flag is true. Dismissing clears the flag without saving. Confirming
    // trims the text before saving, so a whitespace-only entry is stored as empty and the row
    // falls back to its placeholder.
    if (editingSignature) {
        TextInputDialog(
            title = stringResource(R.string.settings_signature),
            initial = s.signature,
            onDismiss = { editingSignature = false },
            hint = stringResource(R.string.signature_hint),
            onConfirm = {
                vm.updateSettings { st -> st.copy(signature = it.trim()) }
                editingSignature = false
            }
        )
    }
}
