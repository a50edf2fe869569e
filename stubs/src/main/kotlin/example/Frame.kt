/*
 * Stand-in for the IntelliJ Platform: the project frame. Its Tools menu holds the plugin's Tools
 * actions and Settings…, View shows the registered tool windows beside the editors, File has Save
 * All and Synchronize, and a status line at the bottom shows notifications with their actions.
 * Also the action manager, action toolbars and tool windows that the frame shows.
 */
package example

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JToolBar
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

/** Runs an action the way a menu or toolbar does: update first, then perform when enabled. */
fun perform(action: AnAction, project: Project?, place: String, input: InputEvent?) {
    val e = AnActionEvent(project, action.templatePresentation.clone(), place, input)
    action.update(e)
    if (e.presentation.isEnabled && e.presentation.isVisible) action.actionPerformed(e)
}

class ExampleActionManager(private val app: ExampleApplication) : ActionManager() {
    val actions = LinkedHashMap<String, AnAction>()
    val groups = LinkedHashMap<String, MutableList<AnAction>>()

    init {
        for (d in app.plugin.actions) {
            val a = instantiate<AnAction>(d.className, null)
            if (a.templatePresentation.text == null) a.templatePresentation.text = d.text
            if (a.templatePresentation.description == null) a.templatePresentation.description = d.description
            actions[d.id] = a
            d.groups.forEach { groups.getOrPut(it) { ArrayList() }.add(a) }
        }
        // The platform's own action that opens the quick fixes at the caret of the selected editor.
        actions["ShowIntentionActions"] = object : AnAction("Show Context Actions") {
            override fun actionPerformed(e: AnActionEvent) {
                val p = e.project ?: return
                (FileEditorManager.getInstance(p).selectedTextEditor as? ExampleEditor)?.showIntentions()
            }
        }
    }

    override fun getAction(actionId: String): AnAction? = actions[actionId]

    override fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = object : ActionToolbar {
        private var target: JComponent? = null
        private val bar = JToolBar().apply {
            isFloatable = false
            orientation = if (horizontal) JToolBar.HORIZONTAL else JToolBar.VERTICAL
            // The buttons are built once from the group's children and update() is never called on
            // them, so their text, icon and enabled state stay fixed; the platform's toolbars call
            // update() on their actions repeatedly to refresh them.
            for (a in group.getChildren(null)) {
                val p = a.templatePresentation
                add(JButton(p.icon).apply {
                    if (p.icon == null) text = p.text
                    toolTipText = p.text
                    isFocusable = false
                    addActionListener { perform(a, projectOf(target ?: this), place, null) }
                })
            }
        }
        override fun getComponent(): JComponent = bar
        override fun setTargetComponent(component: JComponent) { target = component }
        override fun getTargetComponent() = target
    }

    override fun tryToExecute(action: AnAction, inputEvent: InputEvent?, contextComponent: Component?, place: String?, now: Boolean): ActionCallback {
        val run = { perform(action, contextComponent?.let { projectOf(it) } ?: ProjectManager.getInstance().openProjects.firstOrNull(), place ?: "", inputEvent) }
        if (now && SwingUtilities.isEventDispatchThread()) run() else SwingUtilities.invokeLater(run)
        // The callback is done at once, even when the action was only queued or was skipped
        // because update() disabled it; the platform's callback reports when the action has
        // actually been performed.
        return ActionCallback().setDone()
    }

    /** The project whose frame holds the component. */
    fun projectOf(c: Component): Project? {
        val w = SwingUtilities.getWindowAncestor(c) ?: (c as? java.awt.Window)
        return app.projects.firstOrNull { p -> var o: java.awt.Window? = w; while (o != null && o !== p.frame) o = o.owner; o != null }
            ?: app.projects.firstOrNull()
    }
}

class ExampleToolWindow(private val project: ExampleProject, private val id: String, private val factoryClass: String) : ToolWindow {
    private val items = ArrayList<Content>()
    private var created = false
    var visible = false
        private set

    private val contentManager = object : ContentManager {
        override fun addContent(content: Content) { items.add(content); project.frame?.layoutToolWindows() }
        override fun getContents(): Array<Content> = items.toTypedArray()
    }

    override fun getId() = id
    override fun getContentManager(): ContentManager = contentManager

    /** The first show creates the content through the declared factory. */
    override fun show() = onEdt {
        if (!created) {
            created = true
            instantiate<ToolWindowFactory>(factoryClass, null).createToolWindowContent(project, this)
        }
        visible = true
        project.frame?.layoutToolWindows()
    }

    override fun hide() = onEdt { visible = false; project.frame?.layoutToolWindows() }

    fun component(): JComponent? = when (items.size) {
        0 -> null
        1 -> items[0].component
        else -> JTabbedPane().apply { items.forEach { addTab(it.displayName, it.component) } }
    }

    fun dispose() = items.forEach { it.disposer?.dispose() }

    private fun onEdt(r: () -> Unit) { if (SwingUtilities.isEventDispatchThread()) r() else SwingUtilities.invokeLater(r) }
}

class ExampleToolWindowManager(project: ExampleProject) : ToolWindowManager() {
    val windows = project.app.plugin.toolWindows.map { (id, factory) -> ExampleToolWindow(project, id, factory) }

    override fun getToolWindow(id: String): ToolWindow? = windows.firstOrNull { it.id == id }

    fun dispose() = windows.forEach { it.dispose() }
}

/** Prints each notification and shows it in the frame's status line until it expires. */
class ExampleNotifications : Notifications {
    override fun notify(notification: Notification) {
        println("Notification [${notification.groupId}] ${notification.title}: ${notification.content}" +
            notification.actions.joinToString(", ", " (", ")") { it.templatePresentation.text ?: "" })
        SwingUtilities.invokeLater {
            for (p in ProjectManager.getInstance().openProjects) (p as ExampleProject).frame?.showNotification(notification)
        }
    }
}

class ExampleFrame(private val project: ExampleProject) : JFrame("${project.name} — IDE stand-in") {
    private val editors = FileEditorManager.getInstance(project) as ExampleFileEditorManager
    private val toolWindows = ToolWindowManager.getInstance(project) as ExampleToolWindowManager
    private val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT)
    private val center = JPanel(BorderLayout())
    private val status = JPanel(FlowLayout(FlowLayout.LEFT, 8, 2))
    private val statusText = JLabel(" ")

    init {
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        addWindowListener(object : java.awt.event.WindowAdapter() {
            // Closing this frame disposes every project and ends the process, whereas the platform
            // would close just this project.
            override fun windowClosed(e: java.awt.event.WindowEvent) = project.app.exit(true, true, false)
        })
        jMenuBar = JMenuBar().apply { add(fileMenu()); add(viewMenu()); add(toolsMenu()) }
        status.add(statusText)
        contentPane.add(center, BorderLayout.CENTER)
        contentPane.add(status, BorderLayout.SOUTH)
        split.resizeWeight = 0.6
        layoutToolWindows()
        setSize(1200, 800)
    }

    private fun item(text: String, key: KeyStroke?, run: () -> Unit) = JMenuItem(text).apply {
        accelerator = key
        addActionListener { run() }
    }

    private fun fileMenu() = JMenu("File").apply {
        val fdm = FileDocumentManager.getInstance() as ExampleFileDocumentManager
        add(item("Save All", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK)) { fdm.saveAllDocuments(); statusText.text = "Saved" })
        add(item("Synchronize", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK)) {
            fdm.synchronize(project.base); statusText.text = "Synchronized"
        })
        addSeparator()
        add(item("Exit", null) { dispose() })
    }

    private fun viewMenu() = JMenu("View").apply {
        for (tw in toolWindows.windows) add(item(tw.id, null) { tw.show() })
    }

    /** The plugin's ToolsMenu actions, updated each time the menu opens, then Settings…. */
    private fun toolsMenu() = JMenu("Tools").apply {
        val am = ActionManager.getInstance() as ExampleActionManager
        val entries = (am.groups["ToolsMenu"] ?: emptyList<AnAction>()).map { a ->
            a to item(a.templatePresentation.text ?: "", null) { perform(a, project, "MainMenu", null) }
        }
        entries.forEach { add(it.second) }
        addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent) {
                for ((a, mi) in entries) {
                    val ev = AnActionEvent(project, a.templatePresentation.clone(), "MainMenu", null)
                    a.update(ev)
                    mi.text = ev.presentation.text
                    mi.isEnabled = ev.presentation.isEnabled
                    mi.isVisible = ev.presentation.isVisible
                }
            }
            override fun menuDeselected(e: MenuEvent) {}
            override fun menuCanceled(e: MenuEvent) {}
        })
        addSeparator()
        add(item("Settings…", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK)) {
            // Only the first declared projectConfigurable is shown, in a dialog of its own, unlike
            // the platform's Settings dialog, which lists every registered configurable.
            project.app.plugin.configurables.firstOrNull()?.let {
                @Suppress("UNCHECKED_CAST")
                ShowSettingsUtil.getInstance().showSettingsDialog(project, Class.forName(it) as Class<Configurable>)
            }
        })
    }

    /** Editors in the middle, the shown tool windows beside them on the right. */
    fun layoutToolWindows() {
        center.removeAll()
        val shown = toolWindows.windows.filter { it.visible }.mapNotNull { tw -> tw.component()?.let { tw.id to it } }
        if (shown.isEmpty()) center.add(editors.tabs, BorderLayout.CENTER)
        else {
            val side = if (shown.size == 1) shown[0].second
                       else JTabbedPane().apply { shown.forEach { (id, c) -> addTab(id, c) } }
            val first = split.rightComponent == null
            split.leftComponent = editors.tabs
            split.rightComponent = side
            center.add(split, BorderLayout.CENTER)
            if (first && width > 0) split.dividerLocation = width * 11 / 20
        }
        center.revalidate()
        center.repaint()
    }

    fun showNotification(n: Notification) {
        val box = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
        box.add(JLabel("<html><b>${n.title}</b>: ${n.content}</html>"))
        for (a in n.actions) {
            (a as? NotificationAction)?.setNotification(n)
            box.add(JButton(a.templatePresentation.text).apply { addActionListener { perform(a, project, "Notification", null) } })
        }
        n.whenExpired { SwingUtilities.invokeLater { status.remove(box); status.revalidate(); status.repaint() } }
        status.add(box)
        status.revalidate()
        status.repaint()
    }
}
