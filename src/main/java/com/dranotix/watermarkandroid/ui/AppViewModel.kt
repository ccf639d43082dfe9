/*
 * Holds the app's photo list, watermark layer stack, settings, history and screen stack as Compose
 * snapshot state, so screens recompose when any of it changes. Layer edits go through a draft with
 * its own coalescing undo and redo stacks, and they reach the saved stack only when the draft is
 * saved. Settings and layer-stack mutators call persist, which debounces one disk write of a
 * combined snapshot. A snapshotFlow started in init watches the photo, the effective layers and
 * the preview-relevant settings, re-renders the live preview, and cancels any render that is still
 * running. Photo metadata and reverse-geocoded addresses are filled lazily into per-id maps that
 * preview, compare and batch processing share, while batch runs work on copies and report back on
 * the main thread.
 */
package com.dranotix.watermarkandroid.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dranotix.watermarkandroid.R
import com.dranotix.watermarkandroid.data.Store
import com.dranotix.watermarkandroid.engine.ImagePipeline
import com.dranotix.watermarkandroid.engine.LocationResolver
import com.dranotix.watermarkandroid.engine.MetaReader
import com.dranotix.watermarkandroid.engine.OutputTarget
import com.dranotix.watermarkandroid.engine.PhotoMeta
import com.dranotix.watermarkandroid.engine.PlaceholderContext
import com.dranotix.watermarkandroid.engine.Placeholders
import com.dranotix.watermarkandroid.engine.Processor
import com.dranotix.watermarkandroid.engine.RenderPipeline
import com.dranotix.watermarkandroid.engine.RenderResult
import com.dranotix.watermarkandroid.engine.TextFormats
import com.dranotix.watermarkandroid.engine.WatermarkTemplate
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.HistoryRecord
import com.dranotix.watermarkandroid.model.ImageLayer
import com.dranotix.watermarkandroid.model.LocationFormat
import com.dranotix.watermarkandroid.model.OutputOptions
import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.model.PhotoLocation
import com.dranotix.watermarkandroid.model.RenameOptions
import com.dranotix.watermarkandroid.model.ResizeOptions
import com.dranotix.watermarkandroid.model.StoredState
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.model.WatermarkLayer
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Single source of truth for the whole app.
 * Persists state to disk, decodes/caches the current photo for fast live preview,
 * and runs batch processing off the main thread.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Returns the Application given to the constructor; it is used for string resources, the
     * content resolver and the cache directory.
     */
    internal val ctx: Application
        get() = getApplication()

    val store = Store(app)
    val locationResolver = LocationResolver(app)

    /* ---------------- state ---------------- */

    val photos = mutableStateListOf<PhotoItem>()

    /**
     * Index into photos. It stays 0 when the list is empty, and currentItem is then null.
     */
    var current by mutableIntStateOf(0)
        private set

    /** The watermark stack (base layer rendered first, topmost last). */
    val layers = mutableStateListOf<WatermarkLayer>()

    var settings by mutableStateOf(AppSettings())
        private set

    val history = mutableStateListOf<HistoryRecord>()

    /** Per-photo EXIF cache. */
    val metas = mutableStateMapOf<Long, PhotoMeta>()

    /** Per-photo reverse-geocoded address. */
    val locations = mutableStateMapOf<Long, PhotoLocation>()

    /** Screen back-stack; top is the current screen. */
    val screens = mutableStateListOf(Screen.Home)

    /** Working copy being edited on the editor screen (null when not editing). */
    var draft by mutableStateOf<WatermarkLayer?>(null)
    /**
     * Position in layers of the layer being edited; -1 means the draft is a new layer that saving
     * appends on top.
     */
    var editIndex by mutableIntStateOf(-1)
        private set

    /** Last rendered live preview. */
    var preview by mutableStateOf<RenderResult?>(null)
        /**
         * Written only by the preview collector in init.
         */
        internal set
    var previewBusy by mutableStateOf(false)
        internal set
    /**
     * Stays true until a later render succeeds.
     */
    var previewFailed by mutableStateOf(false)
        internal set

    var importing by mutableStateOf(false)
        private set

    /**
     * Non-null while a batch run is shown; startProcessing creates it and dismissProcess clears
     * it.
     */
    var process by mutableStateOf<ProcessState?>(null)
        internal set

    var resolvingAll by mutableStateOf(false)
        private set

    var message by mutableStateOf<String?>(null)

    var homeTab by mutableStateOf(HomeTab.Templates)
    var showExport by mutableStateOf(false)
    var confirmDiscard by mutableStateOf(false)

    /**
     * Source of PhotoItem ids. It is only incremented, so ids stay unique after removals and the
     * id-keyed maps never see a reused id.
     */
    private var nextId = 1L

    /**
     * Serializes previewBase, so concurrent renders neither decode the same photo twice nor race
     * on baseCache.
     */
    private val decodeLock = Mutex()

    /* ---------------- lifecycle ---------------- */

    init {
        // A stored state restores settings, layers and history together; without one, only the
        // locale default below applies.
        val stored = store.load()
        if (stored != null) {
            settings = stored.settings
            layers.addAll(stored.layers)
            history.addAll(stored.history)
        } else if (Locale.getDefault().country in setOf("US", "CA")) {
            // US/CA users start with the city/state location format.
            settings = settings.copy(locationFormat = LocationFormat.CITY_STATE)
        }
        // Opens on the layer list when saved layers exist; otherwise the default template tab
        // stays selected.
        if (layers.isNotEmpty()) homeTab = HomeTab.Layers

        // Re-render the live preview whenever the photo, layer stack or settings change.
        viewModelScope.launch {
            // snapshotFlow re-runs this block whenever state it reads changes and emits only when
            // the new key differs from the last one by equality.
            snapshotFlow {
                // While the editor is on top the key carries no photo, so renderPreview draws this
                // preview on the demo picture.
                val item = if (screen == Screen.Editor) null else currentItem
                // Output and rename options are reset to their defaults in the key, so changing
                // only them yields an equal settings value and triggers no re-render.
                PreviewKey(item, effectiveLayers(), settings.copy(output = OutputOptions(), rename = RenameOptions()),
                    item?.let { metas[it.id] }, item?.let { locations[it.id] })
            }.collectLatest { key ->
                previewBusy = true
                // collectLatest cancels this block when a newer key arrives, so only the latest
                // render ends up in preview.
                try {
                    preview = renderPreview(key.item, key.layers, key.settings)
                    previewFailed = false
                } catch (e: CancellationException) {
                    // Rethrown so that a superseded render is cancelled instead of being reported
                    // as a failed preview.
                    throw e
                } catch (e: Exception) {
                    previewFailed = true
                } finally {
                    previewBusy = false
                }
            }
        }
    }

    /* ---------------- navigation ---------------- */

    val screen: Screen get() = screens.last()
    /**
     * Null when photos is empty; select and removeCurrent keep current within bounds.
     */
    val currentItem: PhotoItem? get() = photos.getOrNull(current)

    fun open(s: Screen) { screens.add(s) }

    /** @return true if the back press was consumed (otherwise let the activity exit). */
    fun back(): Boolean {
        // The root screen is never popped; returning false lets the caller handle the press.
        if (screens.size <= 1) return false
        // Leaving the editor always drops the draft, and saveDraft, deleteDraft and discardDraft
        // all rely on this to end editing.
        if (screen == Screen.Editor) draft = null
        screens.removeAt(screens.lastIndex)
        return true
    }

    private var saveJob: Job? = null
    /**
     * Debounces disk writes. Each call cancels the pending job, so a burst of changes less than
     * 250 ms apart ends in a single save of the last state.
     */
    internal fun persist() {
        saveJob?.cancel()
        // The snapshot is taken on the calling thread before the delay, so later edits don't leak
        // into this write; they schedule their own.
        val snapshot = StoredState(settings, layers.toList(), history.toList())
        saveJob = viewModelScope.launch(Dispatchers.IO) {
            delay(250)
            store.save(snapshot)
        }
    }

    override fun onCleared() {
        // Clearing cancels viewModelScope first, so a debounced save that was still waiting is
        // written here; the current state is the one it would have saved.
        if (saveJob?.isCancelled == true) store.save(StoredState(settings, layers.toList(), history.toList()))
    }

    /* ---------------- settings & options ---------------- */

    fun updateOutput(f: (OutputOptions) -> OutputOptions) { settings = settings.copy(output = f(settings.output)); persist() }
    fun updateResize(f: (ResizeOptions) -> ResizeOptions) { settings = settings.copy(resize = f(settings.resize)); persist() }
    fun updateRename(f: (RenameOptions) -> RenameOptions) { settings = settings.copy(rename = f(settings.rename)); persist() }
    /**
     * Applies any transformation to the whole settings object and persists the result.
     */
    fun updateSettings(f: (AppSettings) -> AppSettings) { settings = f(settings); persist() }

    /* ---------------- photos ---------------- */

    fun addUris(uris: List<Uri>) {
        // An empty pick returns at once, so importing is never toggled.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            importing = true
            // URIs already in the list are gathered on the main thread before the switch to IO and
            // are passed to buildUriItems.
            val existing = photos.map { it.uri }.toHashSet()
            val items = withContext(Dispatchers.IO) {
                buildUriItems(uris, existing)
            }
            // Runs back on the main thread, because addItems mutates the snapshot list.
            addItems(items)
            importing = false
        }
    }

    fun addFolder(tree: Uri) {
        viewModelScope.launch {
            importing = true
            // found holds (uri, display name, relative directory) triples from the whole tree.
            val found = withContext(Dispatchers.IO) { scanTree(tree) }
            val existing = photos.map { it.uri }.toHashSet()
            // Photos already imported are skipped by URI, so adding the same folder twice adds
            // nothing.
            val items = found.filter { it.first !in existing }
            addItems(items)
            // The test uses found, not items: a folder whose images were all imported before shows
            // no message.
            if (found.isEmpty()) {
                message = ctx.getString(R.string.msg_no_images_in_folder)
            }
            importing = false
        }
    }

    /**
     * Recursively lists a document tree and appends every file whose extension is in imageExt to
     * out as (document uri, name, relative directory). The files of a directory are appended in
     * cursor order before its subdirectories are visited, so a folder's own images come before
     * those of its subfolders. rel is the path below the picked root: the root has "", its child
     * "A" gets "A", and A's child "B" gets "A/B".
     */
    internal fun walk(tree: Uri, docId: String, rel: String, out: MutableList<Triple<Uri, String, String>>) {
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val proj = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        val dirs = mutableListOf<Pair<String, String>>()
        ctx.contentResolver.query(childUri, proj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val childDoc = c.getString(0)
                // Rows without a display name are skipped, and a missing MIME type is treated as a
                // plain file.
                val name = c.getString(1) ?: continue
                val mime = c.getString(2) ?: ""
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    // Directories whose names begin with a dot are not descended into.
                    if (!name.startsWith(".")) dirs += childDoc to name
                } else if (name.substringAfterLast('.', "").lowercase() in imageExt) {
                    // The extension match ignores case, and a name without a dot gives "", which
                    // never matches; the uri is built under the tree uri.
                    out += Triple(DocumentsContract.buildDocumentUriUsingTree(tree, childDoc), name, rel)
                }
            }
        }
        // Subdirectories are walked in order of their document ids, not their names.
        dirs.sortedBy { it.first }.forEach { (childDoc, name) ->
            walk(tree, childDoc, if (rel.isEmpty()) name else "$rel/$name", out)
        }
    }

    /**
     * Lowercase extensions accepted by walk.
     */
    private val imageExt = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif", "dng")

    /**
     * Appends new PhotoItems with fresh ids, then starts loading their metadata in the background.
     */
    private fun addItems(items: List<Triple<Uri, String, String>>) {
        if (items.isEmpty()) return
        val wasEmpty = photos.isEmpty()
        val created = items.map { (uri, name, rel) -> PhotoItem(nextId++, uri, name, rel) }
        photos.addAll(created)
        // The selection is reset to the first photo only when the list was empty; otherwise the
        // current photo stays selected.
        if (wasEmpty) current = 0
        // Launched separately, so addItems returns before any metadata is read.
        viewModelScope.launch { ensureMetaFor(created) }
    }

    /**
     * Returns the metadata cached under the photo id, or reads it on IO and caches it under that
     * id.
     */
    suspend fun ensureMeta(item: PhotoItem): PhotoMeta {
        metas[item.id]?.let { return it }
        val m = withContext(Dispatchers.IO) { MetaReader.read(ctx, item.uri) }
        metas[item.id] = m
        return m
    }

    fun select(index: Int) {
        // Out-of-range indexes are ignored, including -1 when the list is empty.
        if (index in photos.indices) current = index
    }
    /**
     * Clamped at the ends: on the last photo next re-selects it, and on an empty list lastIndex is
     * -1, which select ignores.
     */
    fun next() = select((current + 1).coerceAtMost(photos.lastIndex))
    fun prev() = select((current - 1).coerceAtLeast(0))

    private fun updateCurrent(f: (PhotoItem) -> PhotoItem) {
        val item = currentItem ?: return
        photos[current] = f(item)
    }
    /**
     * Keeps rotation in 0..359 for negative deltas too: from 0 with delta -90, (-90 % 360 + 360) %
     * 360 = 270.
     */
    fun rotate(delta: Int) = updateCurrent { it.copy(rotation = ((it.rotation + delta) % 360 + 360) % 360) }
    fun flipH() = updateCurrent { it.copy(flipH = !it.flipH) }
    fun flipV() = updateCurrent { it.copy(flipV = !it.flipV) }

    fun removeCurrent() {
        val item = currentItem ?: return
        photos.removeAt(current)
        metas.remove(item.id)
        locations.remove(item.id)
        // Keeps the same position, or the new last one: removing index 2 of three photos selects
        // 1, and removing the only photo leaves 0.
        current = current.coerceAtMost(max(0, photos.lastIndex))
    }
    /**
     * Also drops cached metadata and addresses; nextId is not reset.
     */
    fun clearAll() { photos.clear(); metas.clear(); locations.clear(); current = 0 }

    /* ---------------- layers & draft ---------------- */

    /** base layer first … topmost last, with the editor draft applied. */
    fun effectiveLayers(): List<WatermarkLayer> {
        // Without a draft, or outside the editor, the saved stack is returned unchanged.
        val d = draft ?: return layers.toList()
        if (screen != Screen.Editor) return layers.toList()
        // An edited layer replaces its own slot, and a new layer is drawn on top of the stack.
        return if (editIndex in layers.indices) {
            layers.toMutableList().also { it[editIndex] = d }
        } else {
            layers.toList() + d
        }
    }

    /** The draft as it was when editing started (null for a new layer). */
    private var draftOriginal: WatermarkLayer? = null

    /**
     * Earlier draft versions, oldest at the front and newest at the back.
     */
    private val undoStack = ArrayDeque<WatermarkLayer>()
    private val redoStack = ArrayDeque<WatermarkLayer>()
    /**
     * Uptime of the last draft change; 0 makes the next change open a new undo step.
     */
    private var lastDraftChange = 0L
    var canUndo by mutableStateOf(false); private set
    var canRedo by mutableStateOf(false); private set
    private fun syncUndoState() { canUndo = undoStack.isNotEmpty(); canRedo = redoStack.isNotEmpty() }
    private fun resetUndo() { undoStack.clear(); redoStack.clear(); lastDraftChange = 0L; syncUndoState() }

    /** Sets a new draft; changes less than 600 ms apart share one undo step (at most 60 steps kept). */
    fun updateDraft(next: WatermarkLayer) {
        // Ignored when nothing is being edited, and an unchanged value records no step.
        val previous = draft ?: return
        if (next == previous) return
        val now = SystemClock.uptimeMillis()
        // Example: changes at 1000, 1300 and 2100 ms push the drafts before the first and third.
        // The one at 1300 merges into the first step, because lastDraftChange moves with every
        // change.
        if (now - lastDraftChange > 600) {
            undoStack.addLast(previous)
            // The oldest step is dropped once more than 60 are kept.
            if (undoStack.size > 60) undoStack.removeFirst()
        }
        lastDraftChange = now
        // Any new change discards the redo history.
        redoStack.clear()
        draft = next
        syncUndoState()
    }

    fun undo() {
        // The current draft moves to the redo stack, so redo returns to it.
        val prev = undoStack.removeLastOrNull() ?: return
        draft?.let { redoStack.addLast(it) }
        draft = prev
        // Reset so that the first change after an undo or redo always opens its own step.
        lastDraftChange = 0L
        syncUndoState()
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        // The mirror of undo: the current draft goes back on the undo stack.
        draft?.let { undoStack.addLast(it) }
        draft = next
        lastDraftChange = 0L
        syncUndoState()
    }

    fun startNew(layer: WatermarkLayer) {
        draft = layer
        resetUndo()
        // With no original, requestCloseEditor always asks before closing a new layer.
        draftOriginal = null
        editIndex = -1
        open(Screen.Editor)
    }

    fun newText() = startNew(TextLayer(name = ctx.getString(R.string.layer_text_default), text = "\u00a9 [year]"))
    fun newFrame() = startNew(FrameLayer(name = ctx.getString(R.string.tpl_frame)))
    fun newImage(uri: Uri) {
        viewModelScope.launch {
            // importOverlayFile runs on IO and yields a file, or null on failure.
            val file = withContext(Dispatchers.IO) { importOverlayFile(uri) }
            if (file == null) {
                message = ctx.getString(R.string.msg_image_failed)
                return@launch
            }
            // A bounds-only decode reads the size without allocating pixels; a non-positive width
            // means the file is not a decodable image.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)
            if (opts.outWidth <= 0) {
                // The copied file is removed, so a failed import leaves nothing behind.
                file.delete()
                message = ctx.getString(R.string.msg_image_failed)
                return@launch
            }
            val box = 320f
            // Fits the image into a 320-unit box without enlarging it: 4000×3000 gives s = 0.08
            // and a 320×240 layer, while 100×50 keeps s = 1.
            val s = min(1f, box / max(opts.outWidth, opts.outHeight))
            // The layer takes the picked file's display name without its last extension, or a
            // default label when no name is available.
            val name = MetaReader.queryNameAndSize(ctx, uri).first?.substringBeforeLast('.')
                ?: ctx.getString(R.string.layer_image_default)
            startNew(
                ImageLayer(
                    name = name,
                    path = file.absolutePath,
                    width = (opts.outWidth * s).toInt().coerceIn(4, 1000),
                    height = (opts.outHeight * s).toInt().coerceIn(4, 1000),
                ),
            )
        }
    }

    /**
     * The template waiting for a signature; it is non-null while the name prompt should show.
     */
    var signatureFor by mutableStateOf<WatermarkTemplate?>(null)
    var chooseSource by mutableStateOf(false)
    /** Images shared in from another app. */
    var sharedIn by mutableStateOf<List<Uri>>(emptyList())

    /** A template using [signature] asks for a name first when none is set; others open immediately. */
    fun addTemplate(t: WatermarkTemplate) {
        // Built once here to test its texts; setSignature builds the template again after the name
        // is saved.
        val layer = t.build()
        // Opening is deferred only when the signature is blank and some text of the layer contains
        // the [signature] token.
        if (settings.signature.isBlank() && layerTexts(layer).any { it.contains("[signature]") }) {
            signatureFor = t
        } else {
            startNew(layer)
        }
    }

    /** Saves the signature and opens the pending signature template, if any. */
    fun setSignature(name: String) {
        // Stored trimmed and persisted through updateSettings.
        updateSettings { it.copy(signature = name.trim()) }
        // Cleared before startNew, so the prompt closes as the editor opens; with no pending
        // template only the signature changes.
        signatureFor?.let { t -> signatureFor = null; startNew(t.build()) }
    }

    fun replaceDraftImage(uri: Uri) {
        // Only image drafts can swap their picture; d is the draft at the time of the call.
        val d = draft as? ImageLayer ?: return
        viewModelScope.launch {
            // ReplaceDraftImageFile runs on IO and yields the new file or null.
            val file = withContext(Dispatchers.IO) { ReplaceDraftImageFile(this@AppViewModel, uri).run() }
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            file?.let { BitmapFactory.decodeFile(it.absolutePath, opts) }
            if (file == null || opts.outWidth <= 0) {
                message = ctx.getString(R.string.msg_image_failed)
                return@launch
            }
            // Keep the layer's width and adapt the height to the new image's aspect ratio.
            val height = ((d.width * opts.outHeight).toFloat() / opts.outWidth).toInt().coerceIn(4, 1000)
            // Width 200 with a 1000×500 image gives height 200 × 500 / 1000 = 100. The draft is
            // assigned directly, not through updateDraft, so no undo step is recorded.
            draft = d.copy(path = file.absolutePath, height = height)
        }
    }

    /* ---------------- editor ---------------- */

    fun textFormats(s: AppSettings = settings): TextFormats = TextFormats.from(s, ctx)

    /** Placeholder context of the current photo, or of the demo picture when there is none. */
    fun sampleContext(): PlaceholderContext {
        // Placeholder samples in the editor are resolved against this context.
        val item = currentItem
        return if (item == null) {
            PlaceholderContext("demo.jpg", demoMeta, demoLocation, settings.locationFormat, textFormats())
        } else {
            // A photo whose metadata isn't loaded yet gets an empty PhotoMeta, and its location
            // may be null.
            PlaceholderContext(item.name, metas[item.id] ?: PhotoMeta(), locations[item.id], settings.locationFormat, textFormats())
        }
    }

    /**
     * Invalid indexes do nothing.
     */
    fun edit(index: Int) {
        val src = layers.getOrNull(index) ?: return
        draft = src
        resetUndo()
        // Kept so that requestCloseEditor can detect unsaved changes by equality.
        draftOriginal = draft
        editIndex = index
        open(Screen.Editor)
    }

    /**
     * Writes the draft into its slot, or appends it for a new layer, persists, and leaves the
     * editor; back then clears the draft.
     */
    fun saveDraft() {
        val d = draft ?: return
        if (editIndex in layers.indices) layers[editIndex] = d else layers.add(d)
        persist()
        homeTab = HomeTab.Layers
        back()
    }

    /** Flushes the current draft into the stack, then edits another layer. */
    fun switchEdit(layerId: String) {
        // The draft is written to the stack first, so switching keeps the edits made so far; only
        // the undo history is reset.
        val d = draft ?: return
        // Choosing the layer already being edited does nothing.
        if (layerId == d.id) return
        if (editIndex in layers.indices) layers[editIndex] = d else layers.add(d)
        persist()
        // The lookup runs after the flush, so a new draft that was just appended can be found by
        // its id too.
        val idx = layers.indexOfFirst { it.id == layerId }
        // An unknown id leaves the flushed draft open in the editor.
        if (idx < 0) return
        draft = layers[idx]
        draftOriginal = draft
        editIndex = idx
        resetUndo()
    }

    /**
     * A new draft is only dropped; a saved layer is removed from the stack and the change is
     * persisted.
     */
    fun deleteDraft() {
        if (editIndex in layers.indices) { layers.removeAt(editIndex); persist() }
        draft = null
        back()
    }

    fun requestCloseEditor() {
        // Any change against the original, or any new layer, asks for confirmation; otherwise the
        // editor closes at once.
        if (draft != null && draft != draftOriginal) confirmDiscard = true else back()
    }

    /**
     * Closes the prompt and leaves the editor; back drops the draft without saving it.
     */
    fun discardDraft() { confirmDiscard = false; back() }

    /* ---------------- layer stack ---------------- */

    fun toggle(index: Int) { layers.getOrNull(index)?.let { layers[index] = it.withEnabled(!it.enabled); persist() } }
    /**
     * Out-of-range indexes are ignored.
     */
    fun delete(index: Int) { if (index in layers.indices) { layers.removeAt(index); persist() } }
    fun duplicate(index: Int) {
        // The copy gets a new id and the suffix " 2" on its name, and it is inserted directly
        // above the source in the stack.
        layers.getOrNull(index)?.let { src ->
            layers.add(index + 1, src.withNewId().withName(src.name + " 2"))
            persist()
        }
    }
    /**
     * Moves a layer by delta positions. Example: [a, b, c] with index 1 and delta 1 removes b and
     * inserts it at 2, giving [a, c, b]; a move past either end is ignored.
     */
    fun move(index: Int, delta: Int) {
        val to = index + delta
        if (index in layers.indices && to in layers.indices) {
            layers.add(to, layers.removeAt(index))
            persist()
        }
    }

    /**
     * On success onDone gets the copied file's absolute path prefixed with "file:"; a failure only
     * sets message.
     */
    fun importFont(uri: Uri, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val file = withContext(Dispatchers.IO) { importFontFile(uri) }
            if (file == null) message = ctx.getString(R.string.msg_font_failed)
            else onDone("file:${file.absolutePath}")
        }
    }

    /* ---------------- location ---------------- */

    private fun layerTexts(l: WatermarkLayer): List<String> = when (l) {
        is TextLayer -> listOf(l.text)
        is FrameLayer -> listOf(l.leftTitle, l.leftSubtitle, l.rightTitle, l.rightSubtitle)
        is ImageLayer -> emptyList()
    }

    /**
     * Only enabled layers count. layerTexts is a when expression without else over the layer
     * types, so a new layer type needs a branch there before it can take part.
     */
    fun needsLocation(list: List<WatermarkLayer> = effectiveLayers()): Boolean =
        list.any { it.enabled && layerTexts(it).any(Placeholders::needsLocation) }

    /**
     * Resolves and caches the address of a photo's GPS position.
     */
    suspend fun ensureLocation(item: PhotoItem): PhotoLocation? {
        // Resolved and custom entries are final; a failed entry falls through, so a later call
        // tries again.
        locations[item.id]?.let { if (it.resolved || it.custom != null) return it }
        val m = ensureMeta(item)
        // Without coordinates nothing is resolved, and whatever entry exists, possibly null, is
        // returned.
        val lat = m.latitude ?: return locations[item.id]
        val lon = m.longitude ?: return locations[item.id]
        // Any exception from the resolver becomes null and is stored as a failed entry with no
        // candidates.
        val parts = runCatching { locationResolver.resolve(lat, lon) }.getOrNull()
        val res = PhotoLocation(candidates = parts ?: emptyList(), resolved = parts != null, failed = parts == null)
        locations[item.id] = res
        return res
    }

    fun resolveAll() {
        // The flag stops a second call from starting another pass while one runs.
        if (resolvingAll) return
        viewModelScope.launch {
            resolvingAll = true
            // Photos are resolved one after another over a copy of the list, so photos added
            // meanwhile are left out.
            photos.toList().forEach { ensureLocation(it) }
            resolvingAll = false
        }
    }

    fun retryLocation(item: PhotoItem) {
        // Removing the entry also drops any custom address, so the new call resolves from the
        // coordinates again.
        locations.remove(item.id)
        viewModelScope.launch { ensureLocation(item) }
    }

    /** Empty/blank `text` clears the custom address. */
    fun setCustomLocation(id: Long, text: String?) {
        // Creates an entry when none exists; already resolved candidates are kept.
        val existing = locations[id] ?: PhotoLocation()
        locations[id] = existing.copy(custom = text?.ifBlank { null })
    }

    /**
     * Applies the same address to every photo now in the list.
     */
    fun setCustomLocationForAll(text: String) = photos.forEach { setCustomLocation(it.id, text) }

    /* ---------------- preview ---------------- */

    private val demoMeta: PhotoMeta
        get() = PhotoMeta(
            width = 1600, height = 1067, dateTimeOriginal = System.currentTimeMillis(),
            make = "Demo", model = "Demo Camera", fNumber = "f/2.8", exposure = "1/250s",
            iso = "100", focalLength = "35mm", latitude = 30.25556, longitude = 120.16, altitude = 12.0,
        )
    /**
     * Like demoMeta, this is a getter, so each access builds a new value; demoMeta's capture time
     * is the current time at each read.
     */
    private val demoLocation get() = PhotoLocation(custom = ctx.getString(R.string.demo_location))

    /** Last decoded base bitmap, keyed by its photo. */
    private var baseCache: Pair<PhotoItem, Bitmap>? = null

    /**
     * Paints the fallback picture used when there is no photo. It returns a new 1600×1067 bitmap
     * on each call, the same size that demoMeta reports.
     */
    private fun demoBitmap(): Bitmap {
        val w = 1600; val h = 1067
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // sky gradient
        p.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), intArrayOf(0xFF7FB2E5.toInt(), 0xFFF5C9A0.toInt()), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        // A radial gradient filled inside a circle of radius 140, centered at 72 % of the width
        // and 38 % of the height.
        p.shader = RadialGradient(w * 0.72f, h * 0.38f, 140f, 0xFFFFF4D6.toInt(), 0x00FFF4D6, Shader.TileMode.CLAMP)
        c.drawCircle(w * 0.72f, h * 0.38f, 140f, p)
        // two hill layers
        p.shader = null
        p.color = 0xFF3E6B5A.toInt()
        // Each hill is a closed path from a curved top edge down to the bottom corners; the second
        // one is drawn later, so it covers the lower part of the first.
        c.drawPath(Path().apply {
            moveTo(0f, h * 0.72f)
            quadTo(w * 0.30f, h * 0.48f, w * 0.62f, h * 0.70f)
            quadTo(w * 0.85f, h * 0.58f, w.toFloat(), h * 0.66f)
            lineTo(w.toFloat(), h.toFloat()); lineTo(0f, h.toFloat()); close()
        }, p)
        p.color = 0xFF2C5244.toInt()
        c.drawPath(Path().apply {
            moveTo(0f, h * 0.86f)
            quadTo(w * 0.45f, h * 0.70f, w.toFloat(), h * 0.88f)
            lineTo(w.toFloat(), h.toFloat()); lineTo(0f, h.toFloat()); close()
        }, p)
        return bmp
    }

    /** Decodes and caches the base bitmap of a photo, or returns the demo picture for null. */
    private suspend fun previewBase(item: PhotoItem?, maxSide: Int): Pair<Bitmap, PhotoMeta> = decodeLock.withLock {
        // Without a photo the demo bitmap and metadata are returned, and the cache is neither read
        // nor written.
        if (item == null) return demoBitmap() to demoMeta
        val m = ensureMeta(item)
        // The cache holds one entry and compares the whole PhotoItem, so a rotation or flip, which
        // is a changed copy, forces a new decode; maxSide is not compared.
        baseCache?.let { (cachedItem, b) -> if (cachedItem == item) return b to m }
        // A null decode fails the render with an error, which the preview collector reports
        // through previewFailed.
        val base = withContext(Dispatchers.IO) { ImagePipeline.decode(ctx, item, m, maxSide) }
            ?: error("Cannot decode ${item.name}")
        baseCache = item to base
        base to m
    }

    /** Renders the photo (or the demo picture) with the given layers/settings. */
    suspend fun renderPreview(
        item: PhotoItem?,
        layers: List<WatermarkLayer>,
        settings: AppSettings,
        maxSide: Int = 1600,
    ): RenderResult {
        // Only this call runs under decodeLock; the rendering below does not.
        val (base, m) = previewBase(item, maxSide)
        // The demo uses its own location. For a photo the address is resolved only when an enabled
        // layer needs it; otherwise the cached entry, possibly null, is passed.
        val loc = if (item == null) demoLocation else if (needsLocation(layers)) ensureLocation(item) else locations[item.id]
        return withContext(Dispatchers.Default) {
            RenderPipeline.render(base, m, loc, layers, settings, locationFormat = settings.locationFormat, context = ctx, item = item, maxSide = maxSide)
        }
    }

    /** Renders a template on the demo picture and crops a 4:3 thumbnail around the layer. */
    suspend fun renderTemplateThumb(t: WatermarkTemplate): Bitmap? {
        // Any failure in the block gives null.
        return runCatching {
        val layer = t.build()
        val signatureLabel = ctx.getString(R.string.token_signature)
        val sett = settings.copy(
            resize = ResizeOptions(),
            signature = settings.signature.ifBlank { signatureLabel },
        )
        val r = renderPreview(null, listOf(layer), sett, maxSide = 1200)
        val b = r.bitmap
        // Pixel height of the photo area; any rest of the bitmap below it is the frame strip.
        val photoH = b.height.toFloat() * r.photoHeightFraction
        // The layer's placement by id, with center and size as fractions: x and width of the
        // bitmap width, y and height of the photo height.
        val pl = r.placements[layer.id]
        // Tiled text spreads over the whole picture, so its placement is not used; it and layers
        // without a placement crop a fixed central region.
        val tiled = (layer as? TextLayer)?.layout?.tile == true

        // bounds (left, top, right, bottom) in base pixels
        val bounds: FloatArray = when {
            layer is FrameLayer -> {
                val strip = b.height.toFloat() - photoH
                // A frame thumbnail shows the left part of the strip, from the left edge to 2.6
                // strip heights across, starting a little above the strip. Example: photo area 800
                // px and strip 200 give bounds 0, 770, 520, 1000.
                floatArrayOf(0f, photoH - 0.15f * strip, strip * 2.6f, b.height.toFloat())
            }
            pl != null && !tiled -> {
                val pad = b.width * 0.03f
                // The fractional center and size become pixels, and each side is padded by 3 % of
                // the width.
                val cx = pl.cx * b.width
                val cy = pl.cy * photoH
                val bw = pl.w * b.width
                val bh = pl.h * photoH
                floatArrayOf(cx - bw / 2 - pad, cy - bh / 2 - pad, cx + bw / 2 + pad, cy + bh / 2 + pad)
            }
            else -> floatArrayOf(b.width * 0.2f, b.height * 0.2f, b.width * 0.8f, b.height * 0.65f)
        }

        // 4:3 crop around the subject, clamped to the bitmap.
        val subjW = bounds[2] - bounds[0]
        val subjH = bounds[3] - bounds[1]
        // The width is the larger of the subject width and the width a 4:3 box needs for the
        // subject height. Example: a 300×150 subject gives 300×225, and a 100×150 subject gives
        // 200×150.
        val cropW = max(subjW, subjH * 4f / 3f).coerceAtMost(b.width.toFloat())
        val cropH = (cropW * 3f / 4f).coerceAtMost(b.height.toFloat())
        // The center is clamped so that the crop lies inside the bitmap.
        val cx = ((bounds[0] + bounds[2]) / 2f).coerceIn(cropW / 2, b.width - cropW / 2)
        val cy = ((bounds[1] + bounds[3]) / 2f).coerceIn(cropH / 2, b.height - cropH / 2)
        val x = (cx - cropW / 2).toInt().coerceAtLeast(0)
        val y = (cy - cropH / 2).toInt().coerceAtLeast(0)
        // Returns a new cropped bitmap; an exception here, such as a region out of bounds, yields
        // null through runCatching.
        Bitmap.createBitmap(b, x, y, cropW.toInt().coerceAtMost(b.width), cropH.toInt().coerceAtMost(b.height))
        }.getOrNull()
    }

    /* ---------------- compare ---------------- */

    suspend fun compare(quality: Int): CompareResult? {
        // Null without a current photo.
        val item = currentItem ?: return null
        val m = ensureMeta(item)
        // Uses the saved layer stack, not the draft, and resolves an address only when an enabled
        // layer needs one.
        val loc = if (needsLocation(layers)) ensureLocation(item) else locations[item.id]
        return withContext(Dispatchers.Default) {
            runCatching {
                // Only the quality differs from the saved output options.
                val opt = settings.output.copy(quality = quality)
                // Renders, then encodes into compare.tmp in the cache directory, which each call
                // overwrites.
                val processed = Processor.render(ctx, item, m, layers.toList(), settings, loc)
                val tmp = File(ctx.cacheDir, "compare.tmp")
                Processor.encodeTo(ctx, item, processed, opt, tmp)
                // The size is read before recycle, since a recycled bitmap must not be used
                // afterwards.
                val processedWidth = processed.width
                val processedHeight = processed.height
                processed.recycle()
                // after is the encoded output read back from disk, so it shows the compression at
                // this quality; both sides are decoded with 2400 as the size limit.
                val after = decodeFile(tmp, 2400) ?: error("decode")
                val before = ImagePipeline.decode(ctx, item, m, 2400) ?: error("decode")
                // Pairs the original's file size and dimensions from its metadata with the encoded
                // file's size and the processed dimensions.
                CompareResult(
                    before, after,
                    m.fileSize, tmp.length(),
                    m.width, m.height,
                    processedWidth, processedHeight,
                )
            }.onFailure { Log.w(TAG, "compare failed", it) }.getOrNull()
        }
    }

    /**
     * Decodes a file subsampled by a power of two while its longest side stays at or above
     * maxSide. A 6000 px side with maxSide 2400 stops at sample 2, giving 3000 px, because sample
     * 4 would give 1500.
     */
    private fun decodeFile(file: File, maxSide: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        var sample = 1
        // When the bounds can't be read the sizes are negative, the loop does not run, and sample
        // stays 1.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /* ---------------- batch processing ---------------- */

    private var processJob: Job? = null
    @Volatile
    internal var cancelRequested = false

    /**
     * Starts a batch run unless there are no photos or a run is still active.
     */
    fun startProcessing() {
        if (photos.isEmpty() || processJob?.isActive == true) return
        // Copies of photos, layers and settings are taken now, so edits during the run don't
        // change it.
        val queue = photos.toList()
        val ls = layers.toList()
        val sett = settings
        // Reset for this run; cancelProcessing only sets it.
        cancelRequested = false
        // When the output options name no folder, the label falls back to
        // OutputTarget.defaultLabel.
        val folder = sett.output.folderLabel ?: OutputTarget.defaultLabel()
        process = ProcessState(total = queue.size, folder = folder)
        processJob = viewModelScope.launch(Dispatchers.Default) {
            // Mutable counters shared with the step objects that report them on the main thread.
            val success = Ref.IntRef()
            val failed = Ref.IntRef()
            val outUris = ArrayList<Uri>()
            // One temp file is reused for every photo and deleted after the loop.
            val tmp = File(ctx.cacheDir, "process.tmp")
            // If the output target can't be created, the run ends before any photo, after
            // StartProcessingTargetUnavailableStep runs on the main thread.
            val target = runCatching { OutputTarget.create(ctx, sett.output) }.getOrElse {
                withContext(Dispatchers.Main) { StartProcessingTargetUnavailableStep(this@AppViewModel).run() }; return@launch
            }
            val needsLoc = needsLocation(ls)
            for ((index, item) in queue.withIndex()) {
                // Cancellation is checked only between photos, so the photo in progress still
                // completes.
                if (cancelRequested) break
                // Progress is handed to StartProcessingProgressStep on the main thread before each
                // photo.
                withContext(Dispatchers.Main) { StartProcessingProgressStep(this@AppViewModel, index, item).run() }
                runCatching {
                    val meta = ensureMeta(item)
                    // Addresses are resolved only when an enabled layer uses them; otherwise the
                    // cached entry is passed.
                    val loc = if (!needsLoc) locations[item.id] else ensureLocation(item)
                    val processed = Processor.render(ctx, item, meta, ls, sett, loc)
                    Processor.encodeTo(ctx, item, processed, sett.output, tmp)
                    processed.recycle()
                    val name = Processor.outputName(item, meta, sett, index)
                    // With keepDate, the file's last-modified time is preferred and the capture
                    // time is the fallback; otherwise null is passed.
                    val lastModified = if (sett.output.keepDate) meta.lastModified ?: meta.captureTime else null
                    // The output keeps the photo's relative directory from folder import.
                    outUris += target.write(item.relativeDir, name, sett.output.format.mime, tmp, lastModified)
                    success.element++
                }.onFailure {
                    // Job cancellation is rethrown rather than counted as a failed photo; other
                    // errors are logged and counted, and the loop goes on.
                    if (it is CancellationException) throw it
                    Log.w(TAG, "failed: ${item.name}", it)
                    failed.element++
                }
                withContext(Dispatchers.Main) { StartProcessingCountsStep(this@AppViewModel, success, failed).run() }
            }
            // Also deleted after a cancel request, because the loop only breaks.
            tmp.delete()
            withContext(Dispatchers.Main) {
                // Final counts, written URIs, the queue and the settings used go to
                // StartProcessingFinishStep on the main thread.
                StartProcessingFinishStep(this@AppViewModel, success, failed, outUris, queue, sett, folder).run()
            }
        }
    }

    fun cancelProcessing() {
        // The run stops before its next photo; processJob itself is not cancelled.
        cancelRequested = true
    }

    /**
     * Hides the progress state without cancelling processJob.
     */
    fun dismissProcess() {
        process = null
    }

    /**
     * Replaces all current settings with those of a history record and persists them.
     */
    fun reuse(record: HistoryRecord) {
        settings = record.settings
        persist()
        message = ctx.getString(R.string.msg_settings_restored)
    }

    /**
     * Persisted like the other stack changes.
     */
    fun clearHistory() { history.clear(); persist() }

    companion object {
        private const val TAG = "Watermark"
    }
}
