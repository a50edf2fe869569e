/*
 * Stand-in for the IntelliJ Platform: the application and the project that the example start
 * opens. It reads the plugin's META-INF/plugin.xml and creates only what that file declares:
 * project services on first use, tool windows, actions, the project configurable, notification
 * groups, external annotators, file listeners and post-startup activities. The platform's own
 * services are small plain implementations here.
 */
package example

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.util.concurrency.AppExecutorUtil
import org.w3c.dom.Element
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.xml.parsers.DocumentBuilderFactory

/** What the plugin's plugin.xml declares, element by element. */
class PluginDescriptor(private val root: Element) {
    private fun all(tag: String): List<Element> {
        val nl = root.getElementsByTagName(tag)
        return (0 until nl.length).map { nl.item(it) as Element }
    }

    val projectServices = all("projectService").map {
        (it.getAttribute("serviceInterface").ifEmpty { it.getAttribute("serviceImplementation") }) to it.getAttribute("serviceImplementation")
    }
    val toolWindows = all("toolWindow").map { it.getAttribute("id") to it.getAttribute("factoryClass") }
    val configurables = all("projectConfigurable").map { it.getAttribute("instance") }
    val notificationGroups = all("notificationGroup").map { it.getAttribute("id") }
    val startupActivities = all("postStartupActivity").map { it.getAttribute("implementation") }
    val annotators = all("externalAnnotator").map { it.getAttribute("language") to it.getAttribute("implementationClass") }
    val listeners = all("listener").map { it.getAttribute("topic") to it.getAttribute("class") }

    class ActionDecl(val id: String, val className: String, val text: String, val description: String, val groups: List<String>)

    val actions = all("action").map { a ->
        val groups = a.getElementsByTagName("add-to-group")
        ActionDecl(a.getAttribute("id"), a.getAttribute("class"), a.getAttribute("text"), a.getAttribute("description"),
            (0 until groups.length).map { (groups.item(it) as Element).getAttribute("group-id") })
    }

    companion object {
        fun load(loader: ClassLoader): PluginDescriptor {
            val url = loader.getResource("META-INF/plugin.xml") ?: error("no META-INF/plugin.xml on the classpath")
            val doc = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            return PluginDescriptor(doc.documentElement)
        }
    }
}

/** Creates a declared class, handing it the project when its constructor takes one. */
fun <T> instantiate(className: String, project: Project?): T {
    val cls = Class.forName(className, true, ExampleApplication::class.java.classLoader)
    val withProject = cls.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Project::class.java }
    @Suppress("UNCHECKED_CAST")
    return (if (withProject != null && project != null) withProject.newInstance(project)
            else cls.getDeclaredConstructor().newInstance()) as T
}

/** Services made on first use from their factories, as the application and projects hold them. */
open class ServiceHolder {
    private val factories = HashMap<Class<*>, () -> Any>()
    private val created = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(cls: Class<T>, factory: () -> T) { factories[cls] = factory }

    @Suppress("UNCHECKED_CAST")
    fun <T> service(cls: Class<T>): T {
        created[cls]?.let { return it as T }
        synchronized(this) {
            created[cls]?.let { return it as T }
            val f = factories[cls] ?: throw IllegalStateException("no service ${cls.name} is declared")
            return f().also { created[cls] = it } as T
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> serviceIfCreated(cls: Class<T>): T? = created[cls] as T?

    fun createdServices(): Collection<Any> = created.values
}

class ExampleApplication(val plugin: PluginDescriptor) : ServiceHolder(), Application {
    val fileSystem = ExampleLocalFileSystem()
    val projects = ArrayList<ExampleProject>()
    val fileListeners: List<BulkFileListener> = plugin.listeners
        .filter { it.first == BulkFileListener::class.java.name }.map { instantiate(it.second, null) }

    init {
        register(com.intellij.openapi.vfs.LocalFileSystem::class.java) { fileSystem }
        register(com.intellij.openapi.fileEditor.FileDocumentManager::class.java) { ExampleFileDocumentManager(this) }
        register(ProjectManager::class.java) { object : ProjectManager() { override fun getOpenProjects(): Array<Project> = projects.filter { !it.isDisposed }.toTypedArray() } }
        register(com.intellij.ide.util.PropertiesComponent::class.java) { com.intellij.ide.util.PropertiesComponent() }
        register(ContentFactory::class.java) { ContentFactory { c, name, _ -> ExampleContent(c, name) } }
        register(NotificationGroupManager::class.java) {
            val groups = plugin.notificationGroups.associateWith { NotificationGroup(it) }
            object : NotificationGroupManager() { override fun getNotificationGroup(groupId: String) = groups[groupId] }
        }
        register(com.intellij.notification.Notifications::class.java) { ExampleNotifications() }
        register(com.intellij.openapi.actionSystem.ActionManager::class.java) { ExampleActionManager(this) }
        register(com.intellij.openapi.wm.WindowManager::class.java) {
            object : com.intellij.openapi.wm.WindowManager() { override fun getFrame(project: Project) = (project as ExampleProject).frame }
        }
        register(ShowSettingsUtil::class.java) { ExampleShowSettings() }
        register(com.intellij.openapi.ui.popup.JBPopupFactory::class.java) { ExamplePopupFactory() }
    }

    /** The declared external annotators for a language, one instance each. */
    val annotators by lazy {
        plugin.annotators.map { it.first to instantiate<com.intellij.lang.annotation.ExternalAnnotator<Any?, Any?>>(it.second, null) }
    }

    /** Hands file-system events to the declared BulkFileListeners, on the event thread. */
    fun fireFileEvents(events: List<VFileEvent>) {
        if (events.isEmpty()) return
        // Each batch gets before() and after() back to back with nothing applied between them,
        // while the platform calls before() ahead of changing the file system.
        val send = { for (l in fileListeners) { l.before(events); l.after(events) } }
        if (SwingUtilities.isEventDispatchThread()) send() else SwingUtilities.invokeAndWait(send)
    }

    override fun <T> getService(serviceClass: Class<T>): T = service(serviceClass)
    override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = serviceIfCreated(serviceClass)

    // Read actions run at once: the stand-in has no write lock to wait for.
    override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()
    override fun runReadAction(action: Runnable) = action.run()

    override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    override fun invokeLater(runnable: Runnable, expired: Condition<*>) {
        @Suppress("UNCHECKED_CAST") val c = expired as Condition<Any?>
        SwingUtilities.invokeLater { if (!c.value(null)) runnable.run() }
    }

    /** nonModal waits, re-posting itself, until no modal dialog is showing. */
    override fun invokeLater(runnable: Runnable, state: ModalityState) {
        SwingUtilities.invokeLater {
            val modal = Window.getWindows().any { it is JDialog && it.isModal && it.isShowing }
            // Only nonModal is held back by a showing modal dialog; any other state runs at once,
            // unlike the platform, which also holds a runnable back while a dialog opened above
            // the given state is showing.
            if (state == ModalityState.nonModal() && modal) Timer(200) { invokeLater(runnable, state) }.apply { isRepeats = false; start() }
            else runnable.run()
        }
    }

    override fun invokeAndWait(runnable: Runnable, modalityState: ModalityState) {
        // The modality state is ignored here, whereas the platform also waits for it.
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    override fun executeOnPooledThread(action: Runnable): Future<*> = AppExecutorUtil.getAppExecutorService().submit(action)
    override fun isDispatchThread() = SwingUtilities.isEventDispatchThread()
    /**
     * Fixed at false, while the platform gives true when running under its test framework.
     */
    override fun isUnitTestMode() = false
    override fun isHeadlessEnvironment() = GraphicsEnvironment.isHeadless()

    override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
        // All three arguments are ignored: projects are disposed and the process ends at once,
        // with no confirmation and no restart, whereas the platform acts on them.
        projects.forEach { it.dispose() }
        System.exit(0)
    }
}

/** The folder opened as a project with one module whose content root is the folder. */
class ExampleProject(val app: ExampleApplication, val base: File) : ServiceHolder(), Project {
    @Volatile private var disposed = false
    var frame: ExampleFrame? = null
    val root: VirtualFile = app.fileSystem.fileFor(base.path)

    private val module = object : ServiceHolder(), Module {
        init {
            register(ModuleRootManager::class.java) { object : ModuleRootManager() { override fun getContentRoots() = arrayOf(root) } }
        }
        override fun getName() = base.name
        override fun <T> getService(serviceClass: Class<T>): T = service(serviceClass)
        override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = serviceIfCreated(serviceClass)
    }

    init {
        for ((iface, impl) in app.plugin.projectServices) {
            @Suppress("UNCHECKED_CAST")
            register(Class.forName(iface) as Class<Any>) { instantiate<Any>(impl, this) }
        }
        register(ModuleManager::class.java) { object : ModuleManager() { override fun getModules() = arrayOf<Module>(module) } }
        register(ProjectFileIndex::class.java) {
            ProjectFileIndex { f -> if (f.path == root.path || f.path.startsWith(root.path + "/")) root else null }
        }
        // No indexing happens here, so the project is always in smart mode.
        register(DumbService::class.java) { object : DumbService() { override fun waitForSmartMode() {} } }
        register(com.intellij.openapi.wm.ToolWindowManager::class.java) { ExampleToolWindowManager(this) }
        register(com.intellij.openapi.fileEditor.FileEditorManager::class.java) { ExampleFileEditorManager(this) }
        register(com.intellij.codeInsight.daemon.DaemonCodeAnalyzer::class.java) { ExampleDaemon(this) }
    }

    override fun getName(): String = base.name
    override fun getBasePath(): String = base.path
    override fun isDisposed() = disposed
    override fun getDisposed(): Condition<*> = Condition<Any?> { disposed }
    override fun <T> getService(serviceClass: Class<T>): T = service(serviceClass)
    override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = serviceIfCreated(serviceClass)

    fun dispose() {
        if (disposed) return
        disposed = true
        (serviceIfCreated(com.intellij.openapi.wm.ToolWindowManager::class.java) as? ExampleToolWindowManager)?.dispose()
        createdServices().filterIsInstance<Disposable>().forEach { it.dispose() }
    }
}

class ExampleContent(private val component: JComponent, private val displayName: String?) : Content {
    private var disposer: Disposable? = null
    override fun getComponent() = component
    override fun getDisplayName() = displayName ?: ""
    override fun setDisposer(disposer: Disposable) { this.disposer = disposer }
    override fun getDisposer() = disposer
}

/** Shows a project configurable in a modal dialog: OK applies, Cancel discards. */
class ExampleShowSettings : ShowSettingsUtil() {
    override fun <T : Configurable> showSettingsDialog(project: Project, configurableClass: Class<T>) {
        val configurable = instantiate<Configurable>(configurableClass.name, project)
        try {
            SettingsDialog((project as? ExampleProject)?.frame, configurable).showAndGet()
        } finally {
            configurable.disposeUIResources()
        }
    }
}

private class SettingsDialog(owner: Window?, private val configurable: Configurable) :
    DialogWrapper(owner, "Settings: " + configurable.displayName) {
    private val error = JLabel(" ")

    override fun createCenterPanel(): JComponent {
        val ok = JButton("OK").apply { addActionListener { if (applied()) close(OK_EXIT_CODE) } }
        // Apply stays enabled whether or not isModified is true; the platform enables it only
        // while the form has changes.
        val apply = JButton("Apply").apply { addActionListener { applied() } }
        val cancel = JButton("Cancel").apply { addActionListener { close(CANCEL_EXIT_CODE) } }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(ok); add(cancel); add(apply) }
        window.rootPane.defaultButton = ok
        error.foreground = java.awt.Color(0xC0, 0x30, 0x30)
        return JPanel(BorderLayout(0, 6)).apply {
            border = javax.swing.BorderFactory.createEmptyBorder(10, 10, 6, 10)
            // reset() is never called here before the form shows, unlike the platform's settings
            // dialog, which calls it after createComponent() to load the stored values into the
            // form.
            add(configurable.createComponent(), BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply { add(error, BorderLayout.CENTER); add(buttons, BorderLayout.EAST) }, BorderLayout.SOUTH)
        }
    }

    /** Applies when something changed; a rejected input keeps the dialog open with its message. */
    private fun applied(): Boolean = try {
        if (configurable.isModified) configurable.apply()
        error.text = " "
        true
    } catch (e: ConfigurationException) {
        error.text = e.message
        false
    }
}
