/*
 * Shows a modal bottom sheet for editing export settings. Every control reads its value from
 * vm.settings and, on change, sends a copy-transform to vm.updateOutput, so the sheet keeps no
 * copy of the settings. Its only local state is whether the folder menu is open. Rows that open
 * other screens call vm.open, and folder picking and processing go through HomeActions. The layout
 * has a fixed header, a weighted scrolling middle and a button row pinned at the bottom, where the
 * export button calls onDismiss before actions.process.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dranotix.watermarkandroid.R
import com.dranotix.watermarkandroid.engine.OutputTarget
import com.dranotix.watermarkandroid.model.OutputFormat
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.Screen
import com.dranotix.watermarkandroid.ui.components.CardGroup
import com.dranotix.watermarkandroid.ui.components.LIcon
import com.dranotix.watermarkandroid.ui.components.ParamSpec
import com.dranotix.watermarkandroid.ui.components.PillChip
import com.dranotix.watermarkandroid.ui.components.ParamStrip
import com.dranotix.watermarkandroid.ui.components.RowDivider
import com.dranotix.watermarkandroid.ui.components.Segmented
import com.dranotix.watermarkandroid.ui.components.SectionTitle
import com.dranotix.watermarkandroid.ui.components.SettingRow
import com.dranotix.watermarkandroid.ui.components.SwitchRow
import kotlin.math.roundToInt

/**
 * Bottom sheet with the export configuration: output format and quality,
 * output folder, resize and rename summaries, metadata options and extension
 * case. Changes are written to [AppViewModel]'s settings as the user edits
 * controls; the primary action closes the sheet and starts processing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportSheet(vm: AppViewModel, actions: HomeActions, onDismiss: () -> Unit) {
    // This snapshot is read once per composition for display only. The update lambdas below copy
    // the value that updateOutput passes them, not this captured one.
    val outputTarget = vm.settings.output
    // A null folderLabel means no folder has been chosen, and the header and folder row then show
    // OutputTarget.defaultLabel(). Resetting the folder in the menu below clears the label, so the
    // display falls back here.
    val outputFolder = outputTarget.folderLabel
        ?: OutputTarget.defaultLabel()

    // With skipPartiallyExpanded set, the sheet opens fully expanded instead of stopping at a
    // half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        // The sheet takes 75 % of the screen height.
        val maxH = (LocalConfiguration.current.screenHeightDp * 0.75f).dp
        // The height is fixed rather than capped, so the sheet keeps this size even when its
        // content is short. For example, an 800 dp screen gives a 600 dp sheet.
        // navigationBarsPadding keeps the bottom buttons above the system navigation bar.
        Column(Modifier.navigationBarsPadding().height(maxH)) {
            // Header
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(stringResource(R.string.export_title), style = MaterialTheme.typography.headlineSmall)
                // The photo count is passed twice: once to choose the plural form and once as its
                // format argument. The resulting phrase and the folder label then fill the two
                // placeholders of export_summary.
                Text(
                    stringResource(
                        R.string.export_summary,
                        pluralStringResource(R.plurals.photo_count, vm.photos.size, vm.photos.size),
                        outputFolder,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // weight(1f) gives this column whatever height the header and button row leave free.
            // That bounded height is what lets verticalScroll work here while the buttons stay in
            // view.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                SectionTitle(stringResource(R.string.output_format))
                CardGroup {
                    FlowRow(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each enum entry gets one chip, in declaration order. A chip shows as
                        // selected when it equals the current format, and tapping it replaces only
                        // the format field.
                        OutputFormat.entries.forEach { fmt ->
                            PillChip(
                                fmt.label,
                                outputTarget.format == fmt,
                                { vm.updateOutput { it.copy(format = fmt) } },
                            )
                        }
                    }
                    // Quality slider only for formats that use a quality setting.
                    if (outputTarget.format.usesQuality) {
                        val qualityLabel = stringResource(R.string.output_quality)
                        // The slider runs from 10 to 100 as a Float. The text next to it shows the
                        // stored Int quality, not the raw slider position.
                        ParamStrip(
                            listOf(
                                ParamSpec(
                                    key = "quality",
                                    label = qualityLabel,
                                    value = outputTarget.quality.toFloat(),
                                    range = 10f..100f,
                                    display = outputTarget.quality.toString(),
                                ) {
                                    // Here it is the slider's Float and out is the current output.
                                    // A drag to 72.6 is stored as quality 73.
                                    vm.updateOutput { out -> out.copy(quality = it.roundToInt()) }
                                },
                            ),
                        )
                    }
                    RowDivider()
                    // This only navigates to the Compare screen. The sheet does not call onDismiss
                    // here.
                    SettingRow(
                        title = stringResource(R.string.compare_button),
                        iconRes = R.drawable.ic_eye,
                        onClick = { vm.open(Screen.Compare) },
                    )
                }

                SectionTitle(stringResource(R.string.output_more))
                CardGroup {
                    // Output folder: a menu to reset to the default folder or pick another one.
                    var folderMenu by remember { mutableStateOf(false) }
                    // The Box anchors the DropdownMenu to the folder row, so the menu opens at
                    // that row.
                    Box {
                        SettingRow(
                            title = stringResource(R.string.output_folder),
                            iconRes = R.drawable.ic_folder_open,
                            subtitle = outputFolder,
                            onClick = { folderMenu = true },
                        )
                        // The menu stays composed and is shown or hidden by folderMenu. Tapping
                        // outside it or choosing an item sets the flag back to false.
                        DropdownMenu(expanded = folderMenu, onDismissRequest = { folderMenu = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.output_folder_default)) },
                                onClick = {
                                    folderMenu = false
                                    vm.updateOutput { it.copy(folderUri = null, folderLabel = null) }
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.output_folder_choose)) },
                                onClick = {
                                    folderMenu = false
                                    actions.pickOutputFolder()
                                },
                            )
                        }
                    }
                    RowDivider()
                    // Resize + rename summaries — clicking opens the matching
                    // sub-screen to edit the config.
                    val resize = vm.settings.resize
                    // Disabled shows the Off text. Percent mode shows only percentWidth, for
                    // example "50% · " plus the mode label. Otherwise the row shows width ×
                    // height, for example "1920 × 1080 · " plus the mode label. The height
                    // percentage is never shown.
                    val resizeVal = when {
                        !resize.enabled -> stringResource(R.string.state_off)
                        resize.byPercent -> "${resize.percentWidth}% · ${resizeModeLabel(resize.mode)}"
                        else -> "${resize.width} × ${resize.height} · ${resizeModeLabel(resize.mode)}"
                    }
                    SettingRow(
                        title = stringResource(R.string.resize_title),
                        iconRes = R.drawable.ic_scaling,
                        subtitle = resizeVal,
                        onClick = { vm.open(Screen.Resize) },
                    )
                    RowDivider()
                    val rename = vm.settings.rename
                    // When renaming is on, the rule string itself is shown as the subtitle, with
                    // no formatting.
                    val renameVal = when {
                        !rename.enabled -> stringResource(R.string.state_off)
                        else -> rename.rule
                    }
                    SettingRow(
                        title = stringResource(R.string.rename_title),
                        iconRes = R.drawable.ic_pencil_line,
                        subtitle = renameVal,
                        onClick = { vm.open(Screen.Rename) },
                    )
                }

                SectionTitle(stringResource(R.string.output_extension))
                CardGroup {
                    // This switch, like the two below it, writes its Boolean straight into the
                    // matching OutputTarget field on each toggle.
                    SwitchRow(
                        title = stringResource(R.string.keep_date),
                        checked = outputTarget.keepDate,
                        onChange = { vm.updateOutput { out -> out.copy(keepDate = it) } },
                        subtitle = stringResource(R.string.keep_date_desc),
                    )
                    RowDivider()
                    SwitchRow(
                        title = stringResource(R.string.remove_exif),
                        checked = outputTarget.removeExif,
                        onChange = { vm.updateOutput { out -> out.copy(removeExif = it) } },
                        subtitle = stringResource(R.string.remove_exif_desc),
                    )
                    RowDivider()
                    SwitchRow(
                        title = stringResource(R.string.overwrite),
                        checked = outputTarget.overwrite,
                        onChange = { vm.updateOutput { out -> out.copy(overwrite = it) } },
                        subtitle = stringResource(R.string.overwrite_desc),
                    )
                    RowDivider()
                    Text(
                        stringResource(R.string.output_ext_case),
                        modifier = Modifier.padding(start = 16.dp, top = 12.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Segmented receives extCase as its selection and onSelect's value is stored
                    // back unchanged. A stored extCase therefore maps to a label through this
                    // list's order: keep, upper, lower.
                    val extOpts = listOf(
                        stringResource(R.string.ext_keep),
                        stringResource(R.string.ext_upper),
                        stringResource(R.string.ext_lower),
                    )
                    Segmented(
                        options = extOpts,
                        selected = outputTarget.extCase,
                        onSelect = { vm.updateOutput { out -> out.copy(extCase = it) } },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }

                // This adds space below the last card so it does not sit flush against the button
                // row.
                Spacer(Modifier.height(16.dp))
            }

            // The button row is outside the scrolling column, so it stays visible however far the
            // settings are scrolled.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp, 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only closes the sheet. Edits made above were already written to the
                // settings as they happened, and they stay applied.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) {
                    Text(stringResource(R.string.action_cancel))
                }
                // Export is enabled only when there is at least one photo and vm.process is null.
                // The sheet is dismissed first, and then actions.process() starts.
                Button(
                    onClick = { onDismiss(); actions.process() },
                    enabled = vm.photos.isNotEmpty() && vm.process == null,
                    modifier = Modifier.weight(2f).height(48.dp),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    // The icon is tinted onPrimary to match the button's default content colour.
                    LIcon(R.drawable.ic_send, tint = MaterialTheme.colorScheme.onPrimary, size = 18.dp)
                    Spacer(Modifier.width(8.dp))
                    // The label uses the same photo count for both the plural form and the number
                    // shown.
                    Text(
                        pluralStringResource(R.plurals.export_n, vm.photos.size, vm.photos.size),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
