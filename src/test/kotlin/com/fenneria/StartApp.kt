package com.fenneria

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way it runs here (README: `mvn -B test -Dtest=StartApp`): the stand-in server
 * is started, ServerConfig points at it through its saved setting, MainActivity launches; the texts
 * of the first screen are printed and a screenshot is written to target/screen.png.
 * `-Dstart.user=demo` signs a stand-in user in first. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val stand = StandRule { System.getProperty("start.user")?.takeIf { it.isNotBlank() }?.let { signIn(it) } }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stand).around(rule)

    @Test fun start() {
        val vm = androidx.lifecycle.ViewModelProvider(rule.activity)[AppViewModel::class.java]
        await { vm.auth.value != AppViewModel.AuthState.LOADING }
        repeat(30) { rule.waitForIdle(); idle(100) } // the screen's first requests come back
        println("Stand-in server: ${stand.stub.url} · session: ${vm.auth.value}")
        rule.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
            .filter { it.isNotBlank() }.distinct().forEach { println("  | $it") }
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        FileOutputStream("target/screen.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
