/*
 * Stand-in for the IntelliJ Platform: a settings page built as a DialogPanel whose bindings do
 * the apply, reset and modified checks.
 */
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

abstract class BoundConfigurable(private val displayName: String, val helpTopic: String? = null) : Configurable {
    private var panel: DialogPanel? = null

    abstract fun createPanel(): DialogPanel

    override fun getDisplayName(): String = displayName

    override fun createComponent(): JComponent =
        panel ?: createPanel().also { it.reset(); panel = it }

    override fun isModified(): Boolean = panel?.isModified() ?: false

    /** Input that a control does not accept stops the apply with its message. */
    override fun apply() {
        val p = panel ?: return
        p.validateAll().firstOrNull()?.let { throw ConfigurationException(it) }
        p.apply()
    }

    override fun reset() { panel?.reset() }

    override fun disposeUIResources() { panel = null }
}
