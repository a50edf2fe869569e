/*
 * Counts plugin uses in persistent application properties and, at the threshold, asks once for a
 * Marketplace rating through an IDE notification. The done flag, the counter and the session guard
 * are checked in that order, and the notification itself is built later on the UI thread.
 */
package zovo.contextdrift.ide

import com.intellij.ide.BrowserUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-time review request for the JetBrains Marketplace listing.
 *
 *  - Fires only after [THRESHOLD] uses.
 *  - At most once per IDE session and, once shown, never again
 *    ([DONE_KEY] is set before the notification is shown).
 *  - Off in unit tests and headless environments.
 */
object ReviewPrompt {
    const val REVIEWS_URL = "https://plugins.jetbrains.com/plugin/35875/reviews"

    private const val PLUGIN_NAME = "Context Drift"
    private const val GROUP_ID = "Context Drift"
    private const val COUNT_KEY = "zovo.contextdrift.review.useCount"
    private const val DONE_KEY = "zovo.contextdrift.review.rated_or_dismissed"
    private const val THRESHOLD = 5

    // In-process guard: at most one prompt per IDE session.
    private val shownInSession = AtomicBoolean(false)

    @JvmStatic
    fun recordUse(project: Project? = null) {
        // With no application instance there is nowhere to store the counter, so the call does
        // nothing.
        val app = ApplicationManager.getApplication() ?: return
        if (app.isUnitTestMode || app.isHeadlessEnvironment) return
        try {
            val props = PropertiesComponent.getInstance()
            if (props.getBoolean(DONE_KEY, false)) return
            // The count persists across sessions; e.g. with a stored 4, this call stores 5 and
            // passes the threshold check.
            val next = props.getInt(COUNT_KEY, 0) + 1
            props.setValue(COUNT_KEY, next, 0)
            if (next < THRESHOLD) return
            // Only the first caller to pass the threshold in this process continues; concurrent or
            // later calls return here.
            if (!shownInSession.compareAndSet(false, true)) return
            // Marked done before showing, so a failure after this point costs at most
            // one prompt, never a prompt on every use.
            props.setValue(DONE_KEY, true)
            app.invokeLater {
                // The project may be disposed between scheduling and running, in which case
                // nothing is shown.
                if (project != null && project.isDisposed) return@invokeLater
                try {
                    NotificationGroupManager.getInstance()
                        .getNotificationGroup(GROUP_ID)
                        .createNotification(
                            PLUGIN_NAME,
                            "Enjoying Context Drift? Leave a quick rating on JetBrains Marketplace",
                            NotificationType.INFORMATION,
                        )
                        .addAction(
                            NotificationAction.createSimpleExpiring("Rate Plugin") {
                                // Both actions expire the notification after running and record
                                // DONE_KEY again.
                                PropertiesComponent.getInstance().setValue(DONE_KEY, true)
                                BrowserUtil.browse(REVIEWS_URL)
                            },
                        )
                        .addAction(
                            NotificationAction.createSimpleExpiring("Dismiss") {
                                PropertiesComponent.getInstance().setValue(DONE_KEY, true)
                            },
                        )
                        .notify(project)
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
            // Best-effort counter; never surfaces an error
        }
    }
}
