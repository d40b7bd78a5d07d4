package com.fenneria

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

private fun matches(text: String) = hasText(text, substring = true) or hasContentDescription(text)
fun AppRule.has(text: String) = onAllNodes(matches(text)).fetchSemanticsNodes().isNotEmpty()
fun AppRule.shows(text: String) = try { await { has(text) } } catch (e: AssertionError) {
    throw AssertionError("\"$text\" not shown; the screen:\n" + onRoot().printToString(), e)
}
fun AppRule.gone(text: String) = await { !has(text) }

/** The first clickable node with [text] (a button, a key, a tab …), scrolled into view. */
fun AppRule.tap(text: String): SemanticsNodeInteraction {
    shows(text)
    return onAllNodes(matches(text) and hasClickAction()).onFirst()
        .also { runCatching { it.performScrollTo() } }.performClick()
}

fun AppRule.type(label: String, text: String) {
    shows(label)
    onAllNodes(hasSetTextAction() and hasText(label)).onFirst().also { runCatching { it.performScrollTo() } }.performTextInput(text)
}
