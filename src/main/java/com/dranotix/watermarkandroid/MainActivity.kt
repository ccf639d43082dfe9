package com.dranotix.watermarkandroid

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dranotix.watermarkandroid.model.ImageLayer
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.Screen
import com.dranotix.watermarkandroid.ui.screens.CompareScreen
import com.dranotix.watermarkandroid.ui.screens.EditorActions
import com.dranotix.watermarkandroid.ui.screens.EditorScreen
import com.dranotix.watermarkandroid.ui.screens.HistoryScreen
import com.dranotix.watermarkandroid.ui.screens.HomeActions
import com.dranotix.watermarkandroid.ui.screens.HomeScreen
import com.dranotix.watermarkandroid.ui.screens.LocationsScreen
import com.dranotix.watermarkandroid.ui.screens.PreferencesScreen
import com.dranotix.watermarkandroid.ui.screens.ProcessDialog
import com.dranotix.watermarkandroid.ui.screens.RenameScreen
import com.dranotix.watermarkandroid.ui.screens.ResizeScreen
import com.dranotix.watermarkandroid.ui.theme.WatermarkandroidTheme

/**
 * The app's one activity: shows [App] in the app's theme and hands photos shared in from another
 * app (ACTION_SEND / ACTION_SEND_MULTIPLE) to the view model.
 */
class MainActivity : ComponentActivity() {
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its view model, whose photos already hold the shared ones.
        if (savedInstanceState == null) model.sharedIn = sharedUris(intent)
        setContent { WatermarkandroidTheme { App(model) } }
    }

    /** The image URIs an incoming share carries; none for any other intent. */
    private fun sharedUris(intent: Intent?): List<Uri> = when (intent?.action) {
        Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else -> emptyList()
    }
}

/**
 * Root composable: wires the system pickers and permission requests to the view model and shows
 * the current screen.
 */
@Composable
fun App(model: AppViewModel = viewModel()) {
    val context = LocalContext.current
    val activity = context as ComponentActivity

    // Pick photos from the system photo picker.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { model.addUris(it) }

    val pickDocuments = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { model.addUris(it) }

    // Pick a folder of image files as an input source.
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { tree -> tree?.let { model.addFolder(it) } }

    // Pick a single image: replaces the image of the edited image layer, otherwise adds a new image.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            // Replaces the picture only when the editor is open on an image layer; anywhere else a
            // new image is made.
            if (model.screen == Screen.Editor && model.draft is ImageLayer) model.replaceDraftImage(it)
            else model.newImage(it)
        }
    }

    // Pick the output folder; access to it is kept as a persistable permission.
    val pickOutputFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { tree ->
        tree?.let {
            // Read and write are kept; without a persisted grant the folder can't be written after
            // the app restarts. A failure is ignored so the folder is still chosen.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
            // The document's display name is preferred; the URI's last segment is used when it
            // can't be read.
            val folderName = DocumentFile.fromTreeUri(context, it)?.name
                ?: it.lastPathSegment
            model.updateOutput {
                // The URI is saved as a string so the setting can be stored.
                it.copy(folderUri = tree.toString(), folderLabel = folderName)
            }
        }
    }

    // Import a user-provided font file. Keeps the callback of the requesting control.
    val importCallback = remember<Array<((String) -> Unit)?>> { arrayOfNulls(1) }
    // The font is only imported when both a file was picked and a requesting control left its
    // callback.
    val pickFont = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val cb = importCallback[0]
        if (uri != null && cb != null) model.importFont(uri, cb)
    }

    // Ask for a runtime permission on demand. The pending action runs whether or not the
    // permission was granted.
    val permissionCallback = remember<Array<(() -> Unit)?>> { arrayOfNulls(1) }
    // The stored action is cleared after running, so a later answer can't repeat it.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> permissionCallback[0]?.invoke(); permissionCallback[0] = null }

    // Photos handed to the model from outside are consumed once: clear the hand-off, then import
    // them after asking for media location access.
    LaunchedEffect(model.sharedIn) {
        val shared = model.sharedIn
        if (shared.isNotEmpty()) {
            // The hand-off is cleared before importing so the same photos aren't added twice when
            // the effect runs again.
            model.sharedIn = emptyList()
            withMediaLocation(context, permissionCallback, requestPermission) { model.addUris(shared) }
        }
    }

    // On Android 9 and below, saving without a chosen output folder needs WRITE_EXTERNAL_STORAGE;
    // processing starts once it is granted.
    val requestWritePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) model.startProcessing() }

    // Actions handed to the screens so they stay independent of the launchers.
    val homeActions = HomeActions(
        addPhotos = { model.chooseSource = true },
        pickFromAlbum = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        pickFromFiles = {
            withMediaLocation(context, permissionCallback, requestPermission) {
                pickDocuments.launch(arrayOf("image/*"))
            }
        },
        addFolder = {
            withMediaLocation(context, permissionCallback, requestPermission) { pickFolder.launch(null) }
        },
        pickOverlay = { pickImage.launch(arrayOf("image/*")) },
        pickOutputFolder = { pickOutputFolder.launch(null) },
        process = {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                model.settings.output.folderUri == null &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                // If the permission is refused, processing doesn't start.
                requestWritePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                model.startProcessing()
            }
        },
    )

    val editorActions = EditorActions(
        pickFont = { cb ->
            importCallback[0] = cb
            pickFont.launch(
                arrayOf(
                    "font/*", "application/x-font-ttf", "application/x-font-otf",
                    "application/octet-stream", "*/*",
                ),
            )
        },
        pickOverlay = { pickImage.launch(arrayOf("image/*")) },
    )

    // Back: in the editor ask to close it, elsewhere go back one screen. On Home with photos
    // loaded, a second press within two seconds exits.
    BackHandler(enabled = model.screens.size > 1) {
        // Enabled only while more than one screen is on the stack, so Home falls through to the
        // handler below.
        if (model.screen == Screen.Editor) model.requestCloseEditor() else model.back()
    }
    val lastBackTapMs = remember { longArrayOf(0L) }
    // This handler only applies on the last screen, while photos are loaded; with no photos the
    // system back acts as usual.
    BackHandler(enabled = model.screens.size == 1 && model.photos.isNotEmpty()) {
        val now = System.currentTimeMillis()
        // Uses a two-second window: a press at 1000 ms and another at 2500 ms exits; a press at
        // 3100 ms only shows the hint again. The first press always shows the hint because the
        // stored time starts at zero.
        if (now - lastBackTapMs[0] < 2000) activity.finish() else {
            lastBackTapMs[0] = now
            model.message = context.getString(R.string.msg_back_again)
        }
    }
    // Keep the screen on while processing runs.
    val p = model.process
    val processing = p != null && !p.finished
    DisposableEffect(processing) {
        // Processing counts as running only while a process exists and isn't finished.
        if (processing) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The flag is cleared whenever processing changes or the app leaves, so it never outlives
        // a run.
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(model.message) {
        model.message?.let { text ->
            snackbar.showSnackbar(text)
            // Cleared after the snackbar is dismissed, so a repeated identical message starts the
            // effect again.
            model.message = null
        }
    }

    // Home uses the surface color behind the status bar so it matches its top area; other screens
    // use the background color.
    val statusBarBackground =
        if (model.screen == Screen.Home) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.background
    Box(
        Modifier
            .fillMaxSize()
            .background(statusBarBackground)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        AnimatedContent(
            targetState = model.screen,
            transitionSpec = {
                if (targetState.ordinal > initialState.ordinal) {
                    (slideInHorizontally { it / 3 } + fadeIn()) togetherWith fadeOut()
                } else {
                    fadeIn() togetherWith (slideOutHorizontally { it / 3 } + fadeOut())
                }
            },
            label = "screen",
        ) { screen ->
            when (screen) {
                Screen.Home -> HomeScreen(model, homeActions)
                Screen.Editor -> EditorScreen(model, editorActions)
                Screen.Resize -> ResizeScreen(model)
                Screen.Rename -> RenameScreen(model)
                Screen.Compare -> CompareScreen(model)
                Screen.Locations -> LocationsScreen(model)
                Screen.History -> HistoryScreen(model)
                Screen.Settings -> PreferencesScreen(model)
            }
        }
        SnackbarHost(
            snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 250.dp),
        )
    }
    // The dialog stays shown while a process object exists, including after it finishes, until it
    // is dismissed.
    p?.let { ProcessDialog(it, model::cancelProcessing, model::dismissProcess) }
}

/** Asks for ACCESS_MEDIA_LOCATION on Android 10+ (needed to read a photo's original GPS tags)
 *  before running [start], which then runs regardless of the answer. On older releases, or when
 *  already granted, runs immediately. */
private fun withMediaLocation(
    context: Context,
    permissionCallback: Array<(() -> Unit)?>,
    requestPermission: ManagedActivityResultLauncher<String, Boolean>,
    start: () -> Unit,
) {
    // ACCESS_MEDIA_LOCATION exists only from Android 10 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // Only one request can be pending: a second call before the answer overwrites the first
        // action, which then never runs.
        permissionCallback[0] = start
        requestPermission.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
    } else {
        start()
    }
}
