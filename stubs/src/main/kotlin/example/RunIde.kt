/*
 * Stand-in for the IntelliJ Platform: the example start. It opens the folder it is given as a
 * project the way the IDE does with the plugin: reads the plugin's META-INF/plugin.xml from the
 * classpath, registers what it declares, shows the project's frame and runs the post-startup
 * activities. Needs a display (on a machine without one, run it under Xvfb).
 */
package example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.startup.ProjectActivity
import java.io.File
import javax.swing.SwingUtilities
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val dir = args.firstOrNull()?.let { File(it).absoluteFile.normalize() }
    if (dir == null || !dir.isDirectory) {
        System.err.println("usage: RunIde <folder>")
        exitProcess(2)
    }
    val app = ExampleApplication(PluginDescriptor.load(ExampleApplication::class.java.classLoader))
    ApplicationManager.setApplication(app)
    val project = openProject(app, dir)
    SwingUtilities.invokeAndWait {
        project.frame = ExampleFrame(project).apply { setLocationRelativeTo(null); isVisible = true }
    }
    runStartupActivities(app, project)
    println("Opened ${dir.path}")
}

fun openProject(app: ExampleApplication, dir: File): ExampleProject {
    val project = ExampleProject(app, dir)
    app.projects.add(project)
    (FileDocumentManager.getInstance() as ExampleFileDocumentManager).startWatching(dir)
    return project
}

/** Each declared post-startup activity runs as a coroutine on a pooled thread. */
fun runStartupActivities(app: ExampleApplication, project: ExampleProject) {
    for (cls in app.plugin.startupActivities) {
        val activity = instantiate<ProjectActivity>(cls, null)
        app.executeOnPooledThread {
            val run: suspend () -> Unit = { activity.execute(project) }
            run.startCoroutine(Continuation(EmptyCoroutineContext) { r -> r.exceptionOrNull()?.printStackTrace() })
        }
    }
}
