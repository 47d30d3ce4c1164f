package com.example.mapnavigation

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Reads and works the Compose UI of every window: the activity's, each dialog's and each popup's. */
object Screen {
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) } ?: emptyList<AnnotatedString>())
            .plus(config.getOrNull(SemanticsProperties.Text) ?: emptyList())
            .joinToString(" ") { it.text }

    /** Each window's root view, the activity's first. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews

    fun nodes(window: View): List<SemanticsNode> =
        composeRoots(window).flatMap { it.semanticsOwner.rootSemanticsNode.flatten() }

    fun nodes(): List<SemanticsNode> = windows().flatMap { nodes(it) }

    fun texts(window: View): List<String> = nodes(window).map { it.text() }.filter { it.isNotEmpty() }

    fun texts(): List<String> = windows().flatMap { texts(it) }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Clicks the enabled control whose text is label, or matches (the last one, which is the topmost window's). */
    fun click(label: String, matches: (String) -> Boolean = { it == label }) {
        val node = nodes().lastOrNull {
            matches(it.text()) && it.config.getOrNull(SemanticsActions.OnClick) != null &&
                it.config.getOrNull(SemanticsProperties.Disabled) == null
        } ?: throw AssertionError("no enabled \"$label\" in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun enabled(label: String) = nodes().any { it.text() == label && it.config.getOrNull(SemanticsProperties.Disabled) == null }

    fun clickRadioButton(index: Int) {
        nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.RadioButton }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types text into the field whose label or value contains label. */
    fun type(label: String, text: String) {
        val node = nodes().last { it.text().contains(label) && it.config.getOrNull(SemanticsActions.SetText) != null }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Scrolls the topmost list item by item until text is shown; past its last item the list throws. */
    fun scrollTo(text: String) {
        var index = 0
        while (!has(text)) {
            val list = nodes().last { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            list.config[SemanticsActions.ScrollToIndex].action!!.invoke(index++)
            idle(500)
        }
    }

    fun idle(millis: Long = 50) {
        // state written outside a composition reaches the recomposer once notifications are sent
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper while other threads work, until condition holds or seconds pass. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out; screen: ${texts()}")
            idle()
            Thread.sleep(20)
        }
    }
}
