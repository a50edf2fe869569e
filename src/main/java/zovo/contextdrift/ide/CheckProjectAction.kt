/*
 * An IDE action that is enabled only while a project is open; running it invalidates the project's
 * drift tree through DriftService and then shows the Context Drift tool window.
 */
package zovo.contextdrift.ide

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.wm.ToolWindowManager

class CheckProjectAction : AnAction(), DumbAware {

    /**
     * Update only reads the event's project, so it can run on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        DriftService.get(project).invalidateTree()
        ToolWindowManager.getInstance(project).getToolWindow("Context Drift")?.show()
    }
}
