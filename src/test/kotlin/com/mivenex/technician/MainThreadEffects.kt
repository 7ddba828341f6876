/*
 * A coroutine dispatcher for Compose UI tests: it sends runTest's own body to a
 * StandardTestDispatcher and posts every other coroutine to the main looper, and it steps aside
 * whenever Compose adds its own interceptor to the context. Both paths run on the one
 * TestCoroutineScheduler this class exposes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // TestDispatcher's constructor is internal

package com.mivenex.technician

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The effect dispatcher of the tests' compose rules. Like the app's own dispatcher on a device, it runs
 * the screens' coroutines on the main looper: work that resumes after a network call is posted there
 * instead of running on the I/O thread (Compose's default test dispatcher is unconfined, and
 * navigation from there fails with "setCurrentState must be called on the main thread").
 */
class MainThreadEffects : TestDispatcher() {
    /**
     * runTest finds this scheduler through the dispatcher and advances virtual time on it.
     */
    override val scheduler = TestCoroutineScheduler()
    /**
     * Shares that scheduler, so delays in the test body follow runTest's clock.
     */
    private val testBody = StandardTestDispatcher(scheduler)

    // The test body (runTest's coroutine, whose context holds the scheduler) is run by runTest itself.
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // A new Handler on every dispatch; posted blocks still run one after another, in posting
        // order, on the main looper.
        if (context[TestCoroutineScheduler] != null) testBody.dispatch(context, block)
        else Handler(Looper.getMainLooper()).post(block)
    }

    // Compose's own interceptor, added to the effect context after this one, takes its place (its key is
    // polymorphic, so a plain dispatcher would stay beside it and keep Dispatchers.IO and Room's executor out).
    @OptIn(ExperimentalStdlibApi::class)
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key is AbstractCoroutineContextKey<*, *> || key == ContinuationInterceptor) EmptyCoroutineContext else this
}
