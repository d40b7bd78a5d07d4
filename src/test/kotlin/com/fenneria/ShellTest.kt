package com.fenneria

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenneria.ui.Loc
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val stand = StandRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stand).around(rule)

    private fun shows(text: String) = await { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test fun registerOpensTheNewsTab() {
        shows(Loc.t("auth.login_title"))
        rule.onNodeWithText(Loc.t("auth.to_register")).performClick()
        type(Loc.t("auth.username"), "alice")
        type(Loc.t("auth.password"), "secret99")
        type(Loc.t("auth.invite_code"), "WELCOME")
        rule.onNodeWithText(Loc.t("auth.register_btn")).performClick()
        shows(Loc.t("news.subtitle"))
        shows(Loc.t("tab.profile"))
    }
}
