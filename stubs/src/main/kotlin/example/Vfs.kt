/*
 * Stand-in for the IntelliJ Platform: files and documents on java.io. A VirtualFile stands for a
 * path on disk; a Document holds a file's text for the editor and is unsaved from its first edit
 * until Save All writes it. Save All sends a content-change event for each written file, and
 * Synchronize compares the disk with what was seen before and sends create, delete, rename and
 * content-change events to the declared BulkFileListeners.
 */
package example

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.PlainDocument

class ExampleVirtualFile(private val path: String, private val fs: ExampleLocalFileSystem) : VirtualFile() {
    val ioFile = File(path)
    override fun getName(): String = ioFile.name
    override fun getPath() = path
    override fun getFileSystem() = fs
}

class ExampleLocalFileSystem : LocalFileSystem() {
    private val files = ConcurrentHashMap<String, ExampleVirtualFile>()

    /** One VirtualFile per normalized path, whether or not it exists. */
    fun fileFor(path: String): ExampleVirtualFile {
        val p = File(path).absoluteFile.normalize().path
        return files.computeIfAbsent(p) { ExampleVirtualFile(it, this) }
    }

    override fun findFileByPath(path: String): VirtualFile? = if (File(path).exists()) fileFor(path) else null

    // The stand-in reads the disk directly, so there is nothing cached to refresh first.
    override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
}

/** A file's text in a Swing PlainDocument, which the editor's text area shows directly. */
class ExampleDocument(val file: VirtualFile, text: String) : Document {
    val swing = PlainDocument()
    private val stamp = AtomicLong()

    init {
        swing.insertString(0, text, null)
        swing.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { stamp.incrementAndGet() }
            override fun removeUpdate(e: DocumentEvent) { stamp.incrementAndGet() }
            override fun changedUpdate(e: DocumentEvent) {}
        })
    }

    override fun getText(): String = swing.getText(0, swing.length)
    override fun getTextLength() = swing.length
    override fun getLineCount() = swing.defaultRootElement.elementCount
    override fun getLineStartOffset(line: Int) = swing.defaultRootElement.getElement(line).startOffset
    override fun getLineEndOffset(line: Int): Int {
        val e = swing.defaultRootElement.getElement(line)
        return if (line == lineCount - 1) swing.length else e.endOffset - 1
    }
    override fun insertString(offset: Int, s: CharSequence) = swing.insertString(offset, s.toString(), null)
    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        swing.replace(startOffset, endOffset - startOffset, s.toString(), null)
    }
    override fun getModificationStamp() = stamp.get()

    /** Replaces the whole text without counting as an edit, as after a reload from disk. */
    fun reload(text: String, manager: ExampleFileDocumentManager) {
        manager.loading = true
        try { replaceString(0, textLength, text) } finally { manager.loading = false }
    }
}

class ExampleFileDocumentManager(private val app: ExampleApplication) : FileDocumentManager() {
    private val docs = ConcurrentHashMap<VirtualFile, ExampleDocument>()
    private val unsaved: MutableSet<ExampleDocument> = ConcurrentHashMap.newKeySet()
    private val snapshot = ConcurrentHashMap<String, Pair<Long, Long>>()
    @Volatile var loading = false

    override fun getDocument(file: VirtualFile): Document? {
        val io = (file as? ExampleVirtualFile)?.ioFile ?: return null
        if (!io.isFile) return null
        return docs.computeIfAbsent(file) {
            ExampleDocument(file, readText(io)).also { d ->
                d.swing.addDocumentListener(object : DocumentListener {
                    override fun insertUpdate(e: DocumentEvent) { if (!loading) unsaved.add(d) }
                    override fun removeUpdate(e: DocumentEvent) { if (!loading) unsaved.add(d) }
                    override fun changedUpdate(e: DocumentEvent) {}
                })
            }
        }
    }

    override fun getFile(document: Document): VirtualFile? = (document as? ExampleDocument)?.file

    override fun getUnsavedDocuments(): Array<Document> = unsaved.toTypedArray()

    /** Writes every edited document, then sends one content-change event per written file. */
    override fun saveAllDocuments() {
        val events = ArrayList<VFileEvent>()
        for (d in unsaved.toList()) {
            val io = (d.file as ExampleVirtualFile).ioFile
            io.writeText(d.text)
            unsaved.remove(d)
            remember(io)
            events.add(VFileContentChangeEvent(this, d.file, 0, io.lastModified(), false))
        }
        app.fireFileEvents(events)
    }

    /** Takes the first picture of the folder, so Synchronize reports only later changes. */
    fun startWatching(base: File) { snapshot.putAll(scan(base)) }

    /**
     * Compares the disk with the last picture and sends what changed: a file gone and a file new
     * in the same folder with the same size count as a rename. Unedited open documents of changed
     * files are reloaded.
     */
    fun synchronize(base: File) {
        val now = scan(base)
        val created = now.keys - snapshot.keys
        val deleted = (snapshot.keys - now.keys).toMutableSet()
        val events = ArrayList<VFileEvent>()
        val fs = app.fileSystem
        for (p in created.sorted()) {
            val f = File(p)
            val renamedFrom = deleted.firstOrNull { old ->
                File(old).parent == f.parent && snapshot[old]?.second == now[p]?.second && f.isFile == (snapshot[old]?.second != -1L)
            }
            if (renamedFrom != null) {
                deleted.remove(renamedFrom)
                events.add(VFilePropertyChangeEvent(this, fs.fileFor(p), VirtualFile.PROP_NAME, File(renamedFrom).name, f.name, true))
            } else {
                events.add(VFileCreateEvent(this, fs.fileFor(f.parent), f.name, f.isDirectory, true))
            }
        }
        for (p in deleted.sorted()) events.add(VFileDeleteEvent(this, fs.fileFor(p), true))
        for ((p, v) in now) {
            val old = snapshot[p] ?: continue
            if (old == v || v.second == -1L) continue
            val vf = fs.fileFor(p)
            events.add(VFileContentChangeEvent(this, vf, old.first, v.first, true))
            docs[vf]?.let { if (it !in unsaved) it.reload(readText(File(p)), this) }
        }
        snapshot.clear()
        snapshot.putAll(now)
        app.fireFileEvents(events)
    }

    private fun remember(io: File) { snapshot[io.absoluteFile.normalize().path] = io.lastModified() to io.length() }

    /** Path to (last modified, size) for every file, and (0, -1) for every folder, .git left out. */
    private fun scan(base: File): Map<String, Pair<Long, Long>> {
        val out = HashMap<String, Pair<Long, Long>>()
        base.absoluteFile.normalize().walkTopDown().onEnter { it.name != ".git" }.forEach { f ->
            if (f != base.absoluteFile.normalize()) out[f.path] = if (f.isDirectory) 0L to -1L else f.lastModified() to f.length()
        }
        return out
    }

    // The IDE keeps documents with '\n' line breaks only.
    private fun readText(io: File) = io.readText().removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
}
