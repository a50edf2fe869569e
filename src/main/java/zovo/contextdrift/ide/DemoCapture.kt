/*
 * Screenshots are taken from a startup activity that hands the work to its own thread and drives
 * the IDE step by step. Each UI change is posted to the EDT and waited on, and fixed sleeps give
 * analysis and popups time to settle before each frame is painted. The four numbered PNGs come
 * from one of two painters: a whole-frame painter that includes floating windows, or a painter for
 * a single component.
 */
package zovo.contextdrift.ide

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * Captures demo screenshots into a directory, gated behind
 * `-Dcontextdrift.demo.capture=<outdir>`. Writes `done.txt` on success or
 * `error.txt` with the stack trace on failure; with
 * `-Dcontextdrift.demo.exit=true` the IDE exits afterwards.
 */
class DemoCapture : ProjectActivity {

    override suspend fun execute(project: Project) {
        val out = System.getProperty("contextdrift.demo.capture") ?: return
        // A daemon thread lets the startup activity return at once and does not keep the JVM
        // alive.
        Thread({ run(project, File(out)) }, "Context Drift demo capture").apply {
            isDaemon = true
            start()
        }
    }

    /** Swing mutates on the EDT; everything else here runs on a plain thread. */
    private fun ui(block: () -> Unit) {
        // invokeAndWait blocks the capture thread until the block finishes, which keeps the steps
        // in order; ModalityState.any() lets it run even while the settings dialog is modal.
        ApplicationManager.getApplication()
            .invokeAndWait(block, com.intellij.openapi.application.ModalityState.any())
    }

    /** Paints the project frame at 2x, with every other showing window
     *  painted over it at its position relative to the frame. */
    private fun paintScreen(project: Project, file: File) {
        // With no frame the method returns without writing a file.
        val frame = WindowManager.getInstance().getFrame(project) ?: return
        // A 1440x900 frame yields a 2880x1800 PNG.
        val scale = 2
        val img = java.awt.image.BufferedImage(
            frame.width * scale, frame.height * scale, java.awt.image.BufferedImage.TYPE_INT_RGB
        )
        val g = img.createGraphics()
        g.scale(scale.toDouble(), scale.toDouble())
        frame.rootPane.paint(g)
        for (w in java.awt.Window.getWindows()) {
            if (w === frame || !w.isShowing) continue
            if (w !is javax.swing.RootPaneContainer) continue
            // Offsets are in frame coordinates and pass through the 2x scale; a popup at screen
            // (500,300) over a frame at (40,40) lands at (460,260), which is pixel (920,520).
            val g2 = g.create(w.x - frame.x, w.y - frame.y, w.width, w.height)
            w.rootPane.paint(g2)
            g2.dispose()
        }
        g.dispose()
        // The output directory is created on the first shot.
        file.parentFile.mkdirs()
        ImageIO.write(img, "png", file)
    }

    private fun paint(c: java.awt.Component, file: File) {
        val scale = 2
        val img = java.awt.image.BufferedImage(
            c.width * scale, c.height * scale, java.awt.image.BufferedImage.TYPE_INT_RGB
        )
        val g = img.createGraphics()
        g.scale(scale.toDouble(), scale.toDouble())
        c.paint(g)
        g.dispose()
        file.parentFile.mkdirs()
        ImageIO.write(img, "png", file)
    }

    private fun open(project: Project, root: String, rel: String, line: Int, col: Int) {
        ui {
            // Refreshing first lets the IDE find a file created after startup; a missing file
            // skips the open.
            val vf = LocalFileSystem.getInstance().refreshAndFindFileByPath("$root/$rel") ?: return@ui
            FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, vf, line, col), true)
        }
    }

    private fun run(project: Project, out: File) {
        try {
            // Indexing must finish before files are opened and highlighted.
            DumbService.getInstance(project).waitForSmartMode()
            // Returning here still runs the finally block, so the optional exit still happens.
            val root = project.basePath ?: return

            ui {
                WindowManager.getInstance().getFrame(project)?.let {
                    // A fixed size and location give every screenshot the same dimensions.
                    it.setSize(1440, 900)
                    it.setLocation(40, 40)
                }
                ToolWindowManager.getInstance(project).getToolWindow("Context Drift")?.show()
                ToolWindowManager.getInstance(project).getToolWindow("Project")?.hide()
            }

            open(project, root, "CLAUDE.md", 5, 4)
            Thread.sleep(8000)
            open(project, root, "AGENTS.md", 4, 21)
            Thread.sleep(15000)
            // Opening files can restart indexing, so this waits for smart mode again before the
            // first shot.
            DumbService.getInstance(project).waitForSmartMode()
            Thread.sleep(5000)

            ui { paintScreen(project, File(out, "1-editor-and-tool-window.png")) }

            // Opens the intention popup on the selected editor.
            ApplicationManager.getApplication().invokeLater({
                val editor = FileEditorManager.getInstance(project).selectedTextEditor
                // If the action is not registered, the popup step does nothing.
                val action = ActionManager.getInstance().getAction("ShowIntentionActions")
                if (action != null) {
                    ActionManager.getInstance().tryToExecute(
                        action, null, editor?.contentComponent, "demo", true
                    )
                }
            }, com.intellij.openapi.application.ModalityState.nonModal())
            // invokeLater does not wait, so this sleep gives the intention popup time to appear.
            Thread.sleep(5000)
            ui { paintScreen(project, File(out, "2-quick-fix.png")) }
            // Dismiss the popups before the next shot.
            ui {
                val pf = com.intellij.openapi.ui.popup.JBPopupFactory.getInstance()
                // The !! throws if the frame is gone; the catch then writes error.txt.
                for (popup in pf.getChildPopups(WindowManager.getInstance().getFrame(project)!!)) {
                    popup.cancel()
                }
            }
            Thread.sleep(1000)

            open(project, root, "CLAUDE.md", 5, 4)
            Thread.sleep(15000)
            ui { paintScreen(project, File(out, "3-duplicate-and-conflict.png")) }

            // The settings dialog is modal, so invokeAndWait would block until it closed;
            // invokeLater lets the thread go on and capture it.
            SwingUtilities.invokeLater {
                ShowSettingsUtil.getInstance().showSettingsDialog(project, DriftConfigurable::class.java)
            }
            Thread.sleep(6000)
            ui {
                // The largest showing dialog is taken to be the settings dialog.
                val d = java.awt.Window.getWindows()
                    .filterIsInstance<javax.swing.JDialog>()
                    .filter { it.isShowing }
                    .maxByOrNull { it.width * it.height }
                if (d != null) {
                    paint(d.rootPane, File(out, "4-settings.png"))
                    // A DialogWrapper is closed as cancelled; a bare dialog is disposed.
                    com.intellij.openapi.ui.DialogWrapper.findInstance(d.rootPane)
                        ?.close(com.intellij.openapi.ui.DialogWrapper.CANCEL_EXIT_CODE)
                        ?: d.dispose()
                }
            }

            // done.txt is written only after all four shots succeed.
            File(out, "done.txt").writeText("ok\n")
        } catch (e: Throwable) {
            // Catching Throwable also records Errors, and the thread ends normally.
            out.mkdirs()
            File(out, "error.txt").writeText(e.stackTraceToString())
        } finally {
            if (System.getProperty("contextdrift.demo.exit") == "true") {
                ApplicationManager.getApplication().invokeLater({
                    // The exit runs on the EDT through invokeLater rather than on the capture
                    // thread.
                    ApplicationManager.getApplication().exit(true, true, false)
                })
            }
        }
    }
}
