/*
 * Stand-in for the IntelliJ Platform: a settings form whose controls are bound to values; apply
 * writes the controls to the values, reset reads them back.
 */
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager?) : JPanel(layout) {
    /** One entry per bound control, added by the UI DSL. */
    class Binding(
        val apply: () -> Unit,
        val reset: () -> Unit,
        val isModified: () -> Boolean,
        val validate: () -> String? = { null },
    )

    val bindings = ArrayList<Binding>()

    /** The message of each control whose input is not accepted. */
    fun validateAll(): List<String> = bindings.mapNotNull { it.validate() }

    fun apply() = bindings.forEach { it.apply() }

    fun reset() = bindings.forEach { it.reset() }

    fun isModified(): Boolean = bindings.any { it.isModified() }
}
