package com.fenneria

import com.fenneria.data.AppSetting
import com.fenneria.data.DistrictStock
import com.fenneria.data.ProductVariant
import com.fenneria.data.User
import com.fenneria.ui.AppSettings
import com.fenneria.ui.components.convertFromUsdt
import com.fenneria.ui.components.toUsdt
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: stock per district, chip mode, currency conversion, the lock codes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val stand = StandRule()

    @Test fun stockPerDistrictFallsBackToTheTotalOnlyWithoutPerDistrictData() {
        val v = ProductVariant(1, "50 g", price = 12.0, stock = 5, district_stock = listOf(DistrictStock(7, 2)))
        assertEquals(5, v.stockIn(null))
        assertEquals(2, v.stockIn(7))
        assertEquals(0, v.stockIn(8))
        assertEquals(5, v.copy(district_stock = emptyList()).stockIn(8))
    }

    @Test fun chipModeFollowsThePublicSettings() {
        val u = User(1, "u", balance = 10.0, chip_balance = 3.0)
        AppSettings.applyPublic(listOf(AppSetting("chips_enabled", " 1 "), AppSetting("chips_test_mode", "0")))
        assertTrue(AppSettings.chipPlay())
        assertEquals(3.0, AppSettings.playFunds(u), 0.0)
        AppSettings.applyPublic(listOf(AppSetting("chips_enabled", "yes")))
        assertFalse(AppSettings.chipPlay())
        assertEquals(10.0, AppSettings.playFunds(u), 0.0)
        assertEquals(0.0, AppSettings.playFunds(null), 0.0)
        // Test mode alone plays with chips; a missing key leaves it as it was.
        AppSettings.applyPublic(listOf(AppSetting("chips_test_mode", "on")))
        AppSettings.applyPublic(emptyList())
        assertTrue(AppSettings.chipPlay())
        // AppSettings is Compose state: the main looper applies the writes, or later compositions never get idle.
        idle(100)
    }

    @Test fun currencyConversionGoesThroughUsdtAndPassesAmountsWithoutARate() {
        assertEquals(48.0, convertFromUsdt(12.0, "PLN", 0.25), 1e-9)
        assertEquals(12.0, toUsdt(48.0, "PLN", 0.25), 1e-9)
        assertEquals(12.0, convertFromUsdt(12.0, "USDT", 0.25), 1e-9)
        assertEquals(12.0, convertFromUsdt(12.0, "PLN", null), 1e-9)
        assertEquals(12.0, toUsdt(12.0, "PLN", 0.0), 1e-9)
    }

    @Test fun aCodeThatIsBothPasscodeAndDuressWipesAndRemovingThePasscodeDropsTheDuress() {
        stand.signIn("demo")
        val vm = AppViewModel()
        vm.setPasscode("2468")
        vm.setDuress("1357")
        assertEquals(AppViewModel.LockResult.WRONG, vm.submitLockCode("1111"))
        // Stored salted: the same code stores differently each time and never as its plain
        // SHA-256, which an older install left and which still unlocks.
        val prefs = FenneRia.instance.getSharedPreferences("true_lock", 0)
        val stored = prefs.getString("duress_hash", null)
        vm.setDuress("1357")
        assertNotEquals(stored, prefs.getString("duress_hash", null))
        val sha = MessageDigest.getInstance("SHA-256").digest("2468".toByteArray()).joinToString("") { "%02x".format(it) }
        assertNotEquals(sha, prefs.getString("passcode_hash", null))
        prefs.edit().putString("passcode_hash", sha).commit()
        assertEquals(AppViewModel.LockResult.UNLOCKED, vm.submitLockCode("2468"))
        vm.setPasscode(null)
        assertFalse(vm.hasDuress)
        vm.setPasscode("2468")
        FenneRia.instance.lockStore.setDuress("2468")
        assertEquals(AppViewModel.LockResult.DURESS, vm.submitLockCode("2468"))
        assertFalse(vm.hasPasscode)
        // The wipe removes the token through the main looper; waiting for it also keeps DataStore free for the next test.
        await { runBlocking { FenneRia.instance.tokenStore.get() } == null }
    }
}
