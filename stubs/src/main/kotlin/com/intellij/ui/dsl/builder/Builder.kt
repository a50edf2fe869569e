/*
 * Stand-in for the IntelliJ Platform: the Kotlin UI DSL that builds settings forms. Rows are laid
 * out as label and controls, groups get a titled border, and the bind functions register with the
 * DialogPanel that panel {} returns.
 */
package com.intellij.ui.dsl.builder

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

interface Panel {
    fun row(label: String? = null, init: Row.() -> Unit): Row

    fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row
}

interface Row {
    fun checkBox(text: String): Cell<JBCheckBox>

    fun textField(): Cell<JBTextField>

    /** A text field for whole numbers; input outside the range is not accepted. */
    fun intTextField(range: IntRange? = null, keyboardStep: Int? = null): Cell<JBTextField>

    /** A grey note that renders HTML; its links open in the browser. */
    fun comment(comment: String): Cell<JEditorPane>
}

interface Cell<out T : JComponent> {
    val component: T

    /** A grey note under the control. */
    fun comment(comment: String?): Cell<T>
}

fun panel(init: Panel.() -> Unit): DialogPanel {
    val dp = DialogPanel(GridBagLayout())
    PanelImpl(dp, dp, 0).init()
    return dp
}

fun <T : JToggleButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> {
    val c = component
    owner().bindings.add(DialogPanel.Binding(
        apply = { prop.set(c.isSelected) },
        reset = { c.isSelected = prop.get() },
        isModified = { c.isSelected != prop.get() },
    ))
    return this
}

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> {
    val c = component
    owner().bindings.add(DialogPanel.Binding(
        apply = { setter(c.text) },
        reset = { c.text = getter() },
        isModified = { c.text != getter() },
    ))
    return this
}

fun <T : JTextComponent> Cell<T>.bindIntText(prop: KMutableProperty0<Int>): Cell<T> {
    val c = component
    val range = c.getClientProperty(RANGE_KEY) as? IntRange
    fun parsed() = c.text.trim().toIntOrNull()
    owner().bindings.add(DialogPanel.Binding(
        apply = { parsed()?.let { if (range == null || it in range) prop.set(it) } },
        reset = { c.text = prop.get().toString() },
        isModified = { parsed() != prop.get() },
        validate = {
            val v = parsed()
            when {
                v == null -> "Please enter a number"
                range != null && v !in range -> "Please enter a number from ${range.first} to ${range.last}"
                else -> null
            }
        },
    ))
    return this
}

fun <T : JTextField> Cell<T>.columns(columns: Int): Cell<T> {
    component.columns = columns
    return this
}

private const val RANGE_KEY = "dsl.intRange"

private fun Cell<*>.owner(): DialogPanel = (this as CellImpl<*>).dialog

private class CellImpl<T : JComponent>(override val component: T, val dialog: DialogPanel, val row: RowImpl) : Cell<T> {
    override fun comment(comment: String?): Cell<T> {
        if (comment != null) row.addComment(comment)
        return this
    }
}

private class PanelImpl(val dialog: DialogPanel, val target: JPanel, val indent: Int) : Panel {
    private var y = 0

    override fun row(label: String?, init: Row.() -> Unit): Row {
        val r = RowImpl(dialog, this, label)
        r.init()
        r.layoutInto(target, y, indent)
        y += 2
        return r
    }

    override fun group(title: String?, indent: Boolean, init: Panel.() -> Unit): Row {
        val box = JPanel(GridBagLayout())
        box.border = BorderFactory.createTitledBorder(title ?: "")
        PanelImpl(dialog, box, if (indent) 12 else 0).init()
        val r = RowImpl(dialog, this, null)
        r.controls.add(box)
        r.layoutInto(target, y, 0)
        y += 2
        return r
    }
}

private class RowImpl(val dialog: DialogPanel, val panel: PanelImpl, val label: String?) : Row {
    val controls = ArrayList<JComponent>()
    private val comments = ArrayList<JComponent>()

    private fun <T : JComponent> add(c: T): Cell<T> { controls.add(c); return CellImpl(c, dialog, this) }

    override fun checkBox(text: String): Cell<JBCheckBox> = add(JBCheckBox(text))

    override fun textField(): Cell<JBTextField> = add(JBTextField().apply { columns = 20 })

    /**
     * keyboardStep is ignored here; in the platform DSL the arrow keys change the value by that
     * step.
     */
    override fun intTextField(range: IntRange?, keyboardStep: Int?): Cell<JBTextField> =
        add(JBTextField().apply { columns = 8; putClientProperty(RANGE_KEY, range) })

    override fun comment(comment: String): Cell<JEditorPane> = add(commentPane(comment))

    fun addComment(text: String) {
        comments.add(if ("<a " in text) commentPane(text) else JLabel("<html><font color='#808080'>$text</font></html>"))
    }

    private fun commentPane(text: String) = JEditorPane("text/html", "<html><font color='#808080'>$text</font></html>").apply {
        isEditable = false
        isOpaque = false
        addHyperlinkListener { e -> if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) BrowserUtil.browse(e.description) }
    }

    fun layoutInto(target: JPanel, y: Int, indent: Int) {
        val gc = GridBagConstraints().apply {
            gridy = y; anchor = GridBagConstraints.WEST; insets = Insets(3, 6 + indent, 3, 6)
        }
        val line = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
        controls.forEach { line.add(it) }
        if (label != null) {
            gc.gridx = 0
            target.add(JLabel(label), gc)
            gc.gridx = 1
        } else {
            gc.gridx = 0; gc.gridwidth = 2
        }
        gc.weightx = 1.0
        gc.fill = if (controls.any { it is JPanel }) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
        target.add(if (controls.size == 1) controls[0] else line, gc)
        if (comments.isNotEmpty()) {
            val c = GridBagConstraints().apply {
                gridy = y + 1; gridx = if (label != null) 1 else 0; gridwidth = if (label != null) 1 else 2
                anchor = GridBagConstraints.WEST
                insets = Insets(0, 6 + indent, 3, 6)
            }
            val box = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
            comments.forEach { box.add(it) }
            target.add(box, c)
        }
    }
}
