/*
 * Builds a tool-window panel that shows analysis findings as a two-level tree of files and their
 * diagnostics, with a toolbar and a status footer. On construction it registers a listener with
 * DriftService, so any service notification calls refresh, and dispose removes that same listener.
 * refresh gathers diagnostics for each project root on a pooled thread, builds a new tree root
 * there and swaps it into the model on the EDT. Navigation and rendering both read the FileNode or
 * FindingNode kept as each tree node's user object.
 */
package zovo.contextdrift.ide

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Computable
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import zovo.contextdrift.engine.Diagnostic
import zovo.contextdrift.engine.Severity

/**
 * The "Context Drift" tool window: a tree of files → findings. Double-click (or Enter) a
 * node to open it. The [Disposable] unregisters the service listener when the panel goes away.
 */
class DriftPanel(private val project: Project) : SimpleToolWindowPanel(true, true), Disposable {

    /**
     * The root label is never seen, because the root is hidden below and replaced by a new root on
     * every refresh.
     */
    private val tree: Tree = Tree(DefaultTreeModel(DefaultMutableTreeNode("Context Drift")))
    private val status = JLabel("Checking…")
    /**
     * Kept as a field so that dispose passes the very object that addListener received, not a
     * newly created lambda.
     */
    private val listener = { refresh() }

    init {
        tree.isRootVisible = false
        tree.isShowsRootHandles = true
        tree.cellRenderer = Renderer()
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only a double click navigates. A single click just selects the node.
                if (e.clickCount == 2) navigateSelected()
            }
        })
        tree.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Enter acts on whatever node is currently selected, the same as a double click.
                if (e.keyCode == KeyEvent.VK_ENTER) navigateSelected()
            }
        })

        val actions = DefaultActionGroup().apply {
            add(object : AnAction("Re-check", "Check the agent instruction files again", AllIcons.Actions.Refresh), DumbAware {
                override fun actionPerformed(e: AnActionEvent) {
                    // The service tree is invalidated first, then refresh runs the analysis again
                    // and rebuilds the panel.
                    DriftService.get(project).invalidateTree()
                    refresh()
                }
            })
            add(object : AnAction("Settings", "Open Context Drift settings", AllIcons.General.Settings), DumbAware {
                override fun actionPerformed(e: AnActionEvent) {
                    ShowSettingsUtil.getInstance().showSettingsDialog(project, DriftConfigurable::class.java)
                }
            })
            add(object : AnAction("Expand All", null, AllIcons.Actions.Expandall), DumbAware {
                override fun actionPerformed(e: AnActionEvent) = TreeUtil.expandAll(tree)
                override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
            })
        }
        val toolbar = ActionManager.getInstance().createActionToolbar("ContextDriftToolbar", actions, true)
        // Gives the toolbar actions their data context from this panel.
        toolbar.targetComponent = this
        setToolbar(toolbar.component)

        // JBUI.scale adjusts the gaps for the screen's scaling factor.
        val bottom = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), JBUI.scale(2)))
        bottom.add(status)
        // Footer links shown next to the status line.
        bottom.add(HyperlinkLabel("Example All-Access ($99/yr)").apply {
            // This link opens the browser from a listener, while the two below set their target
            // directly.
            addHyperlinkListener { BrowserUtil.browse("https://upgrade.example/upgrade/?src=jb-35875") }
        })
        bottom.add(HyperlinkLabel("Sponsor on GitHub").apply {
            setHyperlinkTarget("https://github.com/sponsors/example-sponsor")
        })
        bottom.add(HyperlinkLabel("Also for VS Code").apply {
            setHyperlinkTarget("https://marketplace.visualstudio.com/items?itemName=example.context-drift")
        })

        val body = JPanel(BorderLayout()).apply {
            add(ScrollPaneFactory.createScrollPane(tree), BorderLayout.CENTER)
            add(bottom, BorderLayout.SOUTH)
        }
        setContent(body)

        // refresh is not called here, so the tree stays empty and the status reads "Checking…"
        // until the service notifies or Re-check is pressed.
        DriftService.get(project).addListener(listener)
    }

    override fun dispose() {
        DriftService.get(project).removeListener(listener)
    }

    /** Re-runs analysis off-EDT, then applies the new tree (and summary) on the EDT. */
    fun refresh() {
        // All analysis work happens off the EDT. Only the final swap touches Swing.
        ApplicationManager.getApplication().executeOnPooledThread {
            // Skip if the project was closed in the meantime.
            if (project.isDisposed) return@executeOnPooledThread
            val svc = DriftService.get(project)
            // When disabled, no roots are analysed, so the tree is cleared and the status shows
            // the turned-off message.
            val enabled = DriftSettings.get(project).state.enabled
            val results = ArrayList<Pair<String, List<Diagnostic>>>()
            var files = 0
            if (enabled) {
                for (root in svc.projectRoots()) {
                    // Each root is analysed inside a read action. A null result skips that root
                    // entirely, so its files are not counted and it gets no entry.
                    val ws = ApplicationManager.getApplication().runReadAction(
                        Computable { svc.analyze(root) },
                    ) ?: continue
                    // The count adds up across roots. For example, roots with 3 and 2 files give
                    // 5.
                    files += ws.files.size
                    results.add(root to ws.diagnostics)
                }
            }
            // The new root is built on the pooled thread and only attached to the model later, on
            // the EDT.
            val newRoot = buildTreeModel(results)
            val summary = if (!enabled) "Context Drift is turned off in Settings | Tools | Context Drift."
                          else summaryText(results, files)
            // Passing project.disposed as the expiry condition drops this update if the project
            // closes before it runs.
            ApplicationManager.getApplication().invokeLater({
                (tree.model as DefaultTreeModel).setRoot(newRoot)
                TreeUtil.expandAll(tree)
                status.text = summary
            }, project.disposed)
        }
    }

    private fun navigateSelected() {
        // If nothing is selected, this is null and falls through to the else branch.
        val ref = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject
        val svc = DriftService.get(project)
        when (ref) {
            is FindingNode -> {
                // If the file can't be resolved, nothing happens.
                val vf = svc.findFile(ref.root, ref.d.file) ?: return
                // Line and column go to the descriptor as stored, which is zero-based. The
                // renderer adds one for display.
                OpenFileDescriptor(project, vf, ref.d.line, ref.d.column).navigate(true)
            }
            is FileNode -> {
                val vf = svc.findFile(ref.root, ref.rel) ?: return
                OpenFileDescriptor(project, vf).navigate(true)
            }
            else -> Unit
        }
    }

    /**
     * Picks the icon and text for each node from the type of its user object.
     */
    private class Renderer : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(
            tree: JTree, value: Any?, selected: Boolean, expanded: Boolean,
            leaf: Boolean, row: Int, hasFocus: Boolean,
        ) {
            val ref = (value as? DefaultMutableTreeNode)?.userObject
            when (ref) {
                is FileNode -> {
                    icon = AllIcons.FileTypes.Text
                    append(ref.rel, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                    // The finding count is drawn in grey after two spaces.
                    append("  ${ref.count}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                }
                is FindingNode -> {
                    // This is an exhaustive when over Severity, so a new severity value will not
                    // compile until it is given an icon here.
                    icon = when (ref.d.severity) {
                        Severity.ERROR -> AllIcons.General.Error
                        Severity.WARNING -> AllIcons.General.Warning
                        Severity.INFO -> AllIcons.General.Information
                    }
                    append("${ref.d.line + 1}:${ref.d.column + 1} ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    append("${ref.d.ruleId} ", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                    append(ref.d.message)
                }
                else -> append(value?.toString() ?: "")
            }
        }
    }
}
