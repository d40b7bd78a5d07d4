package com.fenneria

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

private fun matches(text: String) = hasText(text, substring = true) or hasContentDescription(text)
fun AppRule.has(text: String) = onAllNodes(matches(text)).fetchSemanticsNodes().isNotEmpty()
fun AppRule.shows(text: String) = try { await { has(text) } } catch (e: AssertionError) {
    val roots = onAllNodes(isRoot())
    throw AssertionError("\"$text\" not shown; the screen:\n" + roots.fetchSemanticsNodes().indices.joinToString("\n") { roots[it].printToString() }, e)
}
fun AppRule.gone(text: String) = await { !has(text) }

/** The first (or [last]) clickable node with [text] (a button, a key, a tab …), scrolled into view. */
fun AppRule.tap(text: String, last: Boolean = false): SemanticsNodeInteraction {
    // Lazy lists compose only what is on screen: bring the node in first (once a moment's
    // loading has not shown it, since a search that misses leaves the lists scrolled away).
    if (runCatching { await(1_000) { has(text) } }.isFailure) onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().indices.forEach { i ->
        runCatching { onAllNodes(hasScrollToIndexAction())[i].performScrollToNode(matches(text)) }
    }
    shows(text)
    // The text may show elsewhere first (a message naming it) while its control is still loading.
    val nodes = onAllNodes(matches(text) and hasClickAction())
    await { nodes.fetchSemanticsNodes().isNotEmpty() }
    return (if (last) nodes.onLast() else nodes.onFirst())
        .also { runCatching { it.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
}

fun AppRule.type(label: String, text: String) {
    shows(label)
    onAllNodes(hasSetTextAction() and hasText(label)).onFirst().also { runCatching { it.performScrollTo() } }.performTextInput(text)
}
