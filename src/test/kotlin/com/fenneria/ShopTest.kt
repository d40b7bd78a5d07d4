/*
 * Runs the shop from the UI: browsing by city, buying through the rules gate, likes and comments,
 * then orders and disputes. buyGreenTea and pickImage are shared: the first walks from the opening
 * screen to Buy for the Mokotów district, and the second answers the photo picker the app has just
 * launched with a file from the cache directory. ShopTest starts with no rules acknowledged, so
 * buying first goes through the gate. OrdersTest records an acknowledgement of every rule first,
 * so buying goes straight to the order and the tests can work on it.
 */
package com.fenneria

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.fenneria.ui.Loc
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SDisputeMessage

/** From the news start: Home, a product, Warszawa · Mokotów, Buy. */
fun AppTest.buyGreenTea() {
    // Closes the dialog if it is showing, otherwise taps the home tab; then home is tapped once
    // more, so both paths end on Home.
    rule.tap("Закрыть".takeIf { rule.has(it) } ?: Loc.t("tab.home"))
    rule.tap(Loc.t("tab.home"))
    rule.tap("Green tea")
    rule.tap(Loc.t("product.pick_city"))
    rule.tap("Warszawa")
    rule.tap("Mokotów")
    rule.tap(Loc.t("product.buy"))
}

/** Answers the pending photo picker with a small image file, as the system picker would. */
fun AppTest.pickImage() {
    // The file content is a placeholder PNG, written under the cache directory that the returned
    // URI points at.
    val file = File(FenneRia.instance.cacheDir, "picked.png").apply { writeBytes(stubs.placeholderPng("picked")) }
    // The picker request the app started, read so the reply below goes to that same request.
    val started = shadowOf(rule.activity).nextStartedActivityForResult
    // Answers with RESULT_OK and the file URI as data, as the system picker would.
    shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

@RunWith(RobolectricTestRunner::class)
class ShopTest : AppTest({ signIn("demo") }) {
    private val demo get() = db.tx { db.user("demo") }

    @Test fun filteringByACityShowsOnlyItsProducts() {
        rule.tap(Loc.t("tab.home"))
        rule.shows("Green tea")
        // Choosing Kraków hides the Warszawa product and shows Honey jar; narrowing to Podgórze
        // keeps it.
        rule.tap("Kraków")
        rule.gone("Green tea")
        rule.shows("Honey jar")
        rule.tap("Podgórze")
        rule.shows("Honey jar")
    }

    @Test fun buyingPassesTheRulesGateAndOpensTheOrder() {
        buyGreenTea()
        // Two rule screens each need their checkbox ticked and "Прочитал" tapped before the order
        // is made.
        repeat(2) {
            // Waits for the next toggle to be composed before clicking the first one found.
            await { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(isToggleable()).onFirst().performClick()
            rule.tap("Прочитал")
        }
        rule.shows("Код заказа")
        val order = db.tx { db.shop.orders.single() }
        rule.shows(order.code)
        rule.tap("Открыть заказ")
        rule.shows("Puławska 10")
        // 120 - 108 means Green tea costs 12.
        assertEquals(108.0, demo.balance, 0.001)
        assertEquals("issued", order.stash.status)
        // One acknowledgement is recorded per rule read.
        assertEquals(2, db.tx { db.shop.acks.size })
    }

    @Test fun buyingWithoutADistrictAsksForOneUntilItIsPicked() {
        rule.tap(Loc.t("tab.home"))
        rule.tap("Green tea")
        rule.tap(Loc.t("product.buy"))
        rule.shows(Loc.t("product.pick_district"))
        rule.tap(Loc.t("product.pick_city"))
        rule.tap("Warszawa")
        rule.tap("Mokotów")
        rule.gone(Loc.t("product.pick_district"))
        // Picking the district only clears the prompt; no order exists because Buy was not tapped
        // again.
        assertTrue(db.tx { db.shop.orders.isEmpty() })
    }

    @Test fun tooLittleBalanceShowsTheErrorAndCreatesNoOrder() {
        // 5 is below the price of 12, so the purchase must fail.
        db.tx { demo.balance = 5.0 }
        buyGreenTea()
        rule.shows("Недостаточно средств на балансе")
        assertTrue(db.tx { db.shop.orders.isEmpty() })
        // The failed purchase takes nothing from the balance.
        assertEquals(5.0, demo.balance, 0.001)
    }

    @Test fun likeAndCommentOnAProduct() {
        rule.tap(Loc.t("tab.home"))
        rule.tap("Coffee beans")
        rule.tap("♡ 0")
        // The like turns the empty heart with 0 into a filled heart with 1.
        rule.shows("♥ 1")
        rule.type(Loc.t("news.write_comment"), "Smells great")
        rule.tap(Loc.t("news.send"))
        await { db.tx { db.shop.comments.size } == 1 }
        rule.shows(Loc.t("news.comments") + " · 1")
        assertTrue(db.tx { demo.id in db.shop.products.first { it.name == "Coffee beans" }.likes })
    }
}

@RunWith(RobolectricTestRunner::class)
class OrdersTest : AppTest({
    signIn("demo")
    /**
     * One acknowledgement per shop rule for demo, so buying skips the gate.
     */
    db.tx { db.shop.rules.forEach { r -> db.shop.acks += db.user("demo").id to r.id } }
}) {
    private fun buyAndOpen() {
        buyGreenTea()
        rule.tap("Открыть заказ")
        rule.shows("Puławska 10")
    }

    @Test fun theBoughtOrderIsListedAndDeleteRemovesIt() {
        buyAndOpen()
        rule.tap("Назад")
        rule.shows("Green tea")
        rule.tap("Удалить")
        // The second tap, on the last matching node, confirms the delete.
        rule.tap("Удалить", last = true)
        rule.shows("Покупок пока нет")
        // Deleting hides the order for the user; the record stays on the server.
        assertTrue(db.tx { db.shop.orders.single().hidden })
    }

    // Opens the dispute form with the quality reason and fills in its description.
    private fun openDispute(text: String) {
        rule.tap("Открыть спор")
        rule.tap("Проблема с качеством")
        rule.type("Опишите проблему", text)
    }

    @Test fun disputeWithAPickedImageThenAMessage() {
        buyAndOpen()
        openDispute("The seal was broken")
        rule.tap("Прикрепить фото или видео")
        pickImage()
        rule.shows("Файл прикреплён")
        rule.tap("Отправить")
        rule.shows("Спор открыт")
        rule.shows("The seal was broken")
        val d = db.tx { db.disputes.disputes.single() }
        // "Проблема с качеством" is stored as the quality reason.
        assertEquals("quality", d.reason)
        // The attached file travels with the first dispute message as an uploaded path.
        assertTrue(db.tx { d.messages.single().mediaUrl!!.startsWith("/uploads/") })
        rule.type("Сообщение", "Photo attached above")
        rule.tap("➤")
        // The follow-up text is a second message in the same dispute.
        await { db.tx { d.messages.size } == 2 }
        rule.shows("Photo attached above")
    }

    @Test fun aResolvedDisputeHidesTheInput() {
        buyAndOpen()
        openDispute("Not there")
        rule.tap("Отправить")
        rule.shows("Спор открыт")
        db.tx { db.disputes.disputes.single().let {
            // A video message is added before the staff reply and resolution, so the thread has a
            // video to render.
            it.messages += SDisputeMessage(db.newId(), null, true, "", "/uploads/clip.mp4", "video")
            db.disputes.staffReply(it, "Refund sent"); db.disputes.resolve(it, "Refunded")
        } }
        rule.tap("Назад")
        // Two backs lead to the order list, from which the dispute thread is opened again.
        rule.tap("Назад")
        rule.tap("Green tea")
        rule.tap("Открыть переписку по спору")
        rule.shows("Refund sent")
        // The video gets the media controls that start it.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val video = views(rule.activity.window.decorView).filterIsInstance<VideoView>().single()
        // VideoView keeps its controller in the private mMediaController field; a non-null value
        // means controls are attached.
        assertNotNull(VideoView::class.java.getDeclaredField("mMediaController").apply { isAccessible = true }.get(video))
        rule.shows("Спор закрыт, писать больше нельзя")
        // Once the dispute is resolved, the message field is not shown.
        assertTrue(!rule.has("Сообщение"))
    }
}
