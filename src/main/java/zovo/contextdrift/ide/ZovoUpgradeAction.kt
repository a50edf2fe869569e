/*
 * Menu action that opens the upgrade link in the default browser; being DumbAware it stays enabled
 * during indexing, and its update runs on a background thread.
 */
package zovo.contextdrift.ide

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/** Opens the upgrade page in the default browser. */
class ZovoUpgradeAction : AnAction(), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse(UPGRADE_URL)
    }
}
