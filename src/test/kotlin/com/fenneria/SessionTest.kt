package com.fenneria

import com.fenneria.AppViewModel.AuthState
import com.fenneria.data.ApiException
import com.fenneria.data.RegisterIn
import com.fenneria.data.ServerConfig
import com.fenneria.data.UpdateMe
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val stand = StandRule()
    /**
     * Read through FenneRia.instance each time, so calls use the base URL ServerConfig holds at
     * that moment.
     */
    private val api get() = FenneRia.instance.api

    /**
     * Returns the first auth state other than LOADING, or fails after await's timeout.
     */
    private fun settled(vm: AppViewModel): AuthState {
        await { vm.auth.value != AuthState.LOADING }
        return vm.auth.value
    }

    @Test fun withoutTokenTheUserIsGuest() {
        assertEquals(AuthState.GUEST, settled(AppViewModel()))
    }

    @Test fun storedTokenRestoresTheServersUser() {
        stand.signIn("demo")
        val vm = AppViewModel()
        assertEquals(AuthState.AUTH, settled(vm))
        assertEquals("demo", vm.user.value?.username)
        assertEquals(120.0, vm.user.value!!.balance, 0.001)
    }

    @Test fun revokedTokenDropsTheSession() {
        stand.signIn("demo")
        // Revoked on the server after the token is stored on the device.
        stand.db.tx { stand.db.revokeTokens(stand.db.user("demo")) }
        assertEquals(AuthState.GUEST, settled(AppViewModel()))
        // A token the server refuses is also cleared from the device.
        assertNull(runBlocking { FenneRia.instance.tokenStore.get() })
    }

    @Test fun unreachableServerIsOfflineAfterThreeTries() {
        stand.signIn("demo")
        // Binds a free port and closes it at once, so nothing listens there and connections are
        // refused.
        val closed = ServerSocket(0).use { it.localPort }
        ServerConfig.setBase("http://127.0.0.1:$closed")
        val vm = AppViewModel()
        assertEquals(AuthState.OFFLINE, settled(vm))
        // Once the server answers again, Retry restores the session.
        ServerConfig.setBase(stand.stub.url)
        // Retrying after the base points back at the server brings the same view model to AUTH.
        vm.retrySession()
        await { vm.auth.value == AuthState.AUTH }
    }

    @Test fun registerThenMeReturnsThatUser() {
        val res = runBlocking { api.register(RegisterIn("newbie", "secret99", "WELCOME")) }
        val vm = AppViewModel()
        settled(vm)
        // Hands the fresh token and user to the settled guest view model, as a finished
        // registration would.
        vm.onAuthorized(res.access_token, res.user)
        await { vm.auth.value == AuthState.AUTH }
        // me works afterwards, so the token is in use for later calls.
        assertEquals("newbie", runBlocking { api.me() }.username)
    }

    @Test fun wrongPasswordFailsWithTheServersMessage() {
        // A rejected login throws ApiException carrying the HTTP status and the server's message.
        val e = runCatching { runBlocking { api.login("demo", "nope") } }.exceptionOrNull() as ApiException
        assertEquals(401, e.status)
        assertEquals("Неверный логин или пароль", e.message)
    }

    @Test fun profilePatchSendsOnlyTheGivenFields() {
        stand.signIn("demo")
        runBlocking { api.updateMe(UpdateMe(bio = "hello")) }
        // This patch carries only bannerUrl, so the bio set by the first patch must survive.
        val after = runBlocking { api.updateMe(UpdateMe(bannerUrl = "/uploads/b.png")) }
        assertEquals("hello", after.bio)
        assertEquals("/uploads/b.png", after.banner_url)
    }
}
