package com.fenneria

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import com.fenneria.data.SendChat
import com.fenneria.data.SupportSend
import com.fenneria.ui.Loc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A phone-sized screen, so the sticker picker has room under the feed.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest({
    signIn("demo")
    db.tx { db.chat.post(db.user("courier"), "general", SendChat("Hello all")) }
}) {
    private val general get() = db.tx { db.chat.messages.filter { it.channel == "general" } }

    private fun openChat() {
        rule.tap(Loc.t("tab.chat"))
        rule.shows("Hello all")
    }

    private fun longPress(text: String) {
        rule.onAllNodes(hasText(text, substring = true) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            .onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
    }

    @Test fun sendATextInGeneral() {
        openChat()
        rule.type("Сообщение", "Hi there")
        rule.tap("➤")
        await { general.size == 2 }
        rule.shows("demo")
        assertEquals("Hi there", general.last().text)
    }

    @Test fun anAuthorWhoMadeNoRequestLatelyShowsOffline() {
        openChat()
        rule.tap("courier")
        rule.shows("Оффлайн")
        rule.shows("Был(а)")
    }

    @Test fun replyToAMessage() {
        openChat()
        longPress("Hello all")
        rule.tap("Ответить")
        rule.shows("↩ courier")
        rule.type("Сообщение", "Welcome!")
        rule.tap("➤")
        await { general.size == 2 }
        assertEquals(general.first().id, general.last().replyToId)
        rule.shows("↩ courier: Hello all")
    }

    @Test fun reactThenUnreact() {
        openChat()
        longPress("Hello all")
        rule.tap("🔥")
        rule.shows("🔥 1")
        assertEquals(1, db.tx { general.first().reactions["🔥"]!!.size })
        rule.tap("🔥 1")
        rule.gone("🔥 1")
        assertTrue(db.tx { general.first().reactions["🔥"]!!.isEmpty() })
    }

    @Test fun sendAStickerButALockedOneIsRefused() {
        openChat()
        rule.tap("😊")
        // The demo user is at level 2: the crown sticker needs level 4.
        // The sticker cells: the last three clickable nodes with no text, description or role.
        val textless = SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)
        await { rule.onAllNodes(textless).fetchSemanticsNodes().size >= 3 }
        val cells = rule.onAllNodes(textless).fetchSemanticsNodes().takeLast(3).map { n -> SemanticsMatcher("sticker") { it.id == n.id } }
        val crown = db.tx { db.chat.stickers.first { it.min_level == 4 } }
        val wave = db.tx { db.chat.stickers.first { it.min_level == 1 } }
        rule.onNode(cells[2]).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("Стикер доступен с 4 уровня", ShadowToast.getTextOfLatestToast())
        assertEquals(1, general.size)
        rule.onNode(cells[0]).performSemanticsAction(SemanticsActions.OnClick)
        await { general.size == 2 }
        assertTrue(general.last().mediaUrl!!.endsWith(wave.url))
        assertTrue(crown.min_level > db.tx { db.level(db.user("demo")) })
    }

    @Test fun aStaffReplyRaisesTheBadgeAndShowsInTheSupportThread() {
        openChat()
        rule.tap("Поддержка")
        rule.type("Сообщение", "I need help")
        rule.tap("➤")
        await { db.tx { db.chat.directs.size } == 1 }
        rule.tap("Общий")
        rule.shows("Hello all")
        db.tx { db.chat.staffReply(db.user("support"), db.user("demo"), SupportSend("How can we help?")) }
        await(30_000) { vm.supportUnread.value == 1 }
        rule.tap("Поддержка")
        rule.shows("How can we help?")
        await { vm.supportUnread.value == 0 }
    }
}

@RunWith(RobolectricTestRunner::class)
class StaffInboxTest : AppTest({
    signIn("support")
    db.tx { db.chat.directs += stubs.SDirect(db.newId(), db.user("demo").id, null, "Where is my order?", null, null) }
}) {
    @Test fun staffSeesTheInboxAndAnswersAUser() {
        rule.tap(Loc.t("tab.chat"))
        rule.tap("Поддержка")
        rule.tap("demo")
        rule.shows("Where is my order?")
        rule.type("Сообщение", "It is on its way")
        rule.tap("➤")
        await { db.tx { db.chat.directs.size } == 2 }
        val reply = db.tx { db.chat.directs.last() }
        assertEquals(db.tx { db.user("support").id }, reply.fromStaff)
        assertEquals(db.tx { db.user("demo").id }, reply.userId)
    }
}
