package com.fenneria

import android.os.Looper
import com.fenneria.data.ServerConfig
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts the stand-in server for one test and points ServerConfig at it through its saved setting. */
class StandRule(private val setup: StandRule.() -> Unit = {}) : ExternalResource() {
    lateinit var stub: StubServer
    val db get() = stub.db

    override fun before() {
        stub = StubServer().start()
        ServerConfig.setBase(stub.url)
        // The DataStore outlives one test's Application: start each test signed out.
        runBlocking { FenneRia.instance.tokenStore.set(null) }
        setup()
    }

    override fun after() = stub.stop()

    /** Signs a stand-in user in on the device, as a finished login would leave it. */
    fun signIn(username: String): String {
        val token = db.tx { db.issueToken(db.user(username)) }
        runBlocking { FenneRia.instance.tokenStore.set(token) }
        return token
    }
}

/** Runs the main looper (with its clock) until [cond] holds. */
fun await(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/** Runs the main looper (with its clock) for about [ms] of real time. */
fun idle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}
