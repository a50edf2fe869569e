/*
 * Stand-in for the IntelliJ Platform: editor tabs with a text area over each file's Document, the
 * daemon that runs the declared external annotators and paints their highlights, and the popup of
 * quick fixes at the caret (Alt+Enter, or the action ShowIntentionActions).
 */
package example

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.AppExecutorUtil
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.Shape
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import javax.swing.text.LayeredHighlighter

class ExamplePsiFile(private val project: Project, private val file: VirtualFile) : PsiFile {
    override fun getProject() = project
    override fun getVirtualFile() = file
}

/** One highlight made through AnnotationHolder. */
class ExampleAnnotation(val severity: HighlightSeverity, val message: String, val range: TextRange,
                        val tooltip: String, val fixes: List<IntentionAction>)

class ExampleAnnotationHolder : AnnotationHolder {
    val annotations = ArrayList<ExampleAnnotation>()

    override fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = object : AnnotationBuilder {
        private var range: TextRange? = null
        private var tooltip: String? = null
        private val fixes = ArrayList<IntentionAction>()
        override fun range(range: TextRange) = apply { this.range = range }
        override fun tooltip(tooltip: String) = apply { this.tooltip = tooltip }
        override fun withFix(fix: IntentionAction) = apply { fixes.add(fix) }
        override fun create() {
            // A builder whose range() was never called throws here, unlike the platform, where the
            // annotation then covers the element being annotated (for an external annotator, the
            // whole file).
            annotations.add(ExampleAnnotation(severity, message, range ?: error("annotation without a range"), tooltip ?: message, fixes))
        }
    }
}

/** A text area over a file's Document, painting its highlights; the message shows as tooltip. */
class ExampleEditor(val project: Project, val file: VirtualFile, private val document: ExampleDocument) : Editor {
    @Volatile var annotations: List<ExampleAnnotation> = emptyList()
        private set

    val area: JTextArea = object : JTextArea(document.swing) {
        override fun getToolTipText(e: MouseEvent): String? {
            val off = viewToModel2D(e.point)
            return annotations.filter { it.range.containsOffset(off) }.joinToString("<br>") { it.tooltip.escapeHtml() }
                .ifEmpty { null }?.let { "<html>$it</html>" }
        }
    }

    init {
        area.font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        area.toolTipText = ""
        area.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK), "showIntentions")
        area.actionMap.put("showIntentions", object : AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) = showIntentions()
        })
    }

    override fun getDocument() = document
    override fun getContentComponent(): JComponent = area

    fun setAnnotations(list: List<ExampleAnnotation>) {
        annotations = list
        val h = area.highlighter
        h.removeAllHighlights()
        for (a in list) {
            val end = minOf(a.range.endOffset, document.textLength)
            val start = minOf(a.range.startOffset, end)
            val color = when {
                a.severity >= HighlightSeverity.ERROR -> Color(0xE0, 0x30, 0x30)
                a.severity >= HighlightSeverity.WARNING -> Color(0xE0, 0x9A, 0x20)
                else -> Color(0x90, 0x90, 0x90)
            }
            h.addHighlight(start, maxOf(end, start), Squiggle(color))
        }
        area.repaint()
    }

    /** The fixes of every highlight at the caret, in a popup; choosing one runs it. */
    fun showIntentions() {
        val caret = area.caretPosition
        val psi = ExamplePsiFile(project, file)
        // Only the quick fixes attached to highlights under the caret are listed, unlike the
        // platform's Alt+Enter popup, which also offers the registered intention actions available
        // at that place.
        val fixes = annotations.filter { it.range.containsOffset(caret) }.flatMap { it.fixes }
            .filter { it.isAvailable(project, this, psi) }
        if (fixes.isEmpty()) return
        val owner = SwingUtilities.getWindowAncestor(area) ?: return
        val at = area.modelToView2D(caret)?.bounds ?: Rectangle()
        val p = java.awt.Point(at.x, at.y + at.height)
        SwingUtilities.convertPointToScreen(p, area)
        (JBPopupFactory.getInstance() as ExamplePopupFactory).show(owner, p, fixes.map { it.text }) { i ->
            val fix = fixes[i]
            if (fix.startInWriteAction()) WriteCommandAction.runWriteCommandAction(project) { fix.invoke(project, this, psi) }
            else fix.invoke(project, this, psi)
        }
    }

    private class Squiggle(private val color: Color) : LayeredHighlighter.LayerPainter() {
        override fun paint(g: Graphics, p0: Int, p1: Int, bounds: Shape, c: JTextComponent) {}

        override fun paintLayer(g: Graphics, p0: Int, p1: Int, bounds: Shape, c: JTextComponent, view: javax.swing.text.View): Shape? {
            val r = try {
                view.modelToView(p0, javax.swing.text.Position.Bias.Forward, p1, javax.swing.text.Position.Bias.Backward, bounds).bounds
            } catch (e: Exception) { return null }
            val g2 = g.create() as Graphics2D
            g2.color = color
            g2.stroke = BasicStroke(1.2f)
            val y = r.y + r.height - 2
            var x = r.x
            val w = maxOf(r.width, 6)
            while (x < r.x + w) { g2.drawLine(x, y, x + 2, y - 2); g2.drawLine(x + 2, y - 2, x + 4, y); x += 4 }
            g2.dispose()
            return r
        }
    }
}

private fun String.escapeHtml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** Editor tabs; opening a file shows its tab and puts the caret at the descriptor's place. */
class ExampleFileEditorManager(private val project: ExampleProject) : FileEditorManager() {
    val tabs = JTabbedPane()
    val editors = CopyOnWriteArrayList<ExampleEditor>()

    override fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        var result: Editor? = null
        val open = Runnable {
            val vf = descriptor.file
            val doc = FileDocumentManager.getInstance().getDocument(vf) as? ExampleDocument ?: return@Runnable
            val ed = editors.firstOrNull { it.file == vf } ?: ExampleEditor(project, vf, doc).also { ed ->
                editors.add(ed)
                tabs.addTab(vf.name, JScrollPane(ed.area))
                tabs.setToolTipTextAt(tabs.tabCount - 1, vf.path)
                (DaemonCodeAnalyzer.getInstance(project) as ExampleDaemon).watch(ed)
            }
            tabs.selectedIndex = editors.indexOf(ed)
            if (descriptor.line >= 0) {
                val d = ed.document
                val off = if (descriptor.line >= d.lineCount) d.textLength
                          else minOf(d.getLineStartOffset(descriptor.line) + maxOf(0, descriptor.column), d.getLineEndOffset(descriptor.line))
                ed.area.caretPosition = off
                SwingUtilities.invokeLater { ed.area.modelToView2D(off)?.bounds?.let { ed.area.scrollRectToVisible(it) } }
            }
            if (focusEditor) ed.area.requestFocusInWindow()
            result = ed
        }
        if (SwingUtilities.isEventDispatchThread()) open.run() else SwingUtilities.invokeAndWait(open)
        return result
    }

    override fun getSelectedTextEditor(): Editor? = tabs.selectedIndex.takeIf { it >= 0 }?.let { editors.getOrNull(it) }
}

/**
 * Runs the declared external annotators on an editor when it opens, after an edit and on
 * restart(): collectInformation on the event thread, doAnnotate on a pooled thread, apply on the
 * event thread. A result for a text that has changed since is dropped; the edit's own pass follows.
 */
class ExampleDaemon(private val project: ExampleProject) : DaemonCodeAnalyzer() {
    override fun restart() {
        val editors = (FileEditorManager.getInstance(project) as ExampleFileEditorManager).editors
        SwingUtilities.invokeLater { editors.forEach { run(it) } }
    }

    fun watch(ed: ExampleEditor) {
        val timer = Timer(300) { run(ed) }.apply { isRepeats = false }
        ed.document.swing.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = timer.restart()
            override fun removeUpdate(e: DocumentEvent) = timer.restart()
            override fun changedUpdate(e: DocumentEvent) {}
        })
        run(ed)
    }

    /** One pass over the editor; must be called on the event thread. */
    fun run(ed: ExampleEditor) {
        if (project.isDisposed) return
        val psi = ExamplePsiFile(project, ed.file)
        // Annotators are picked by comparing the declared language with this file-name test, so
        // any file not ending in .md or .markdown gets only those declared for TEXT; the platform
        // takes the language from the file's registered file type instead.
        val lang = languageOf(ed.file)
        val stamp = ed.document.modificationStamp
        val work = project.app.annotators.filter { it.first == lang }.map { it.second }
            .map { a -> a to a.collectInformation(psi, ed, false) }
        AppExecutorUtil.getAppExecutorService().submit {
            val results = work.map { (a, info) -> a to (if (info == null) null else a.doAnnotate(info)) }
            SwingUtilities.invokeLater {
                if (project.isDisposed || ed.document.modificationStamp != stamp) return@invokeLater
                val holder = ExampleAnnotationHolder()
                for ((a, r) in results) if (r != null) a.apply(psi, r, holder)
                ed.setAnnotations(holder.annotations)
            }
        }
    }

    companion object {
        /** Markdown for .md files, plain text for everything else. */
        fun languageOf(file: VirtualFile) =
            if (file.name.endsWith(".md", true) || file.name.endsWith(".markdown", true)) "Markdown" else "TEXT"
    }
}

/** Popups as small windows over their owner; getChildPopups finds the open ones. */
class ExamplePopupFactory : JBPopupFactory() {
    private val open = CopyOnWriteArrayList<Pair<Window, JBPopup>>()

    fun show(owner: Window, at: java.awt.Point, items: List<String>, choose: (Int) -> Unit): JBPopup {
        val win = JWindow(owner)
        val list = JList(items.toTypedArray()).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            selectedIndex = 0
            visibleRowCount = items.size
            border = javax.swing.BorderFactory.createLineBorder(Color.GRAY)
        }
        val popup = object : JBPopup {
            override fun cancel() { open.removeIf { it.second === this }; win.dispose() }
        }
        fun pick() { val i = list.selectedIndex; popup.cancel(); if (i >= 0) choose(i) }
        list.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pick")
        list.actionMap.put("pick", object : AbstractAction() { override fun actionPerformed(e: java.awt.event.ActionEvent) = pick() })
        list.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel")
        list.actionMap.put("cancel", object : AbstractAction() { override fun actionPerformed(e: java.awt.event.ActionEvent) = popup.cancel() })
        list.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = pick() })
        win.contentPane.add(JScrollPane(list))
        win.pack()
        win.location = at
        open.add(owner to popup)
        win.isVisible = true
        list.requestFocusInWindow()
        return popup
    }

    override fun getChildPopups(parent: Component): List<JBPopup> {
        val w = parent as? Window ?: SwingUtilities.getWindowAncestor(parent)
        return open.filter { it.first === w }.map { it.second }
    }
}
