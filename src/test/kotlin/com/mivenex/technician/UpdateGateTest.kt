/*
 * Tests UpdateGate by setting the shared updateManagerFactory before content is set. With no
 * update, the wrapped Text must show; with a required immediate update, it must stay hidden while
 * the immediate flow opens. The third test sets no factory, so it uses the real store manager that
 * @After restores.
 */
package com.mivenex.technician

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.mivenex.technician.host.HostRunner
import com.mivenex.technician.update.UpdateGate
import com.mivenex.technician.update.updateManagerFactory
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class UpdateGateTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * As the outer rule, StubBackend starts before the compose rule creates the activity and stops
     * after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StubBackend()).around(compose)

    @After
    fun theStoreAgain() {
        // Without this reset, a fake would leak into the next test.
        updateManagerFactory = { AppUpdateManagerFactory.create(it) }
    }

    private fun gate() = compose.setContent { UpdateGate { Text("the app") } }

    @Test
    fun theAppShowsWhenNoUpdateIsRequired() {
        updateManagerFactory = { FakeAppUpdateManager(it) }
        gate()
        compose.onNodeWithText("the app").assertExists()
    }

    @Test
    fun theAppIsHeldWhileARequiredUpdateRuns() {
        // 2 is the available version code handed to the fake.
        val store = FakeAppUpdateManager(appContext).apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE) }
        updateManagerFactory = { store }
        gate()
        compose.waitForIdle()
        compose.onNodeWithText("the app").assertDoesNotExist()
        assertTrue(store.isImmediateFlowVisible)
    }

    @Test
    fun theAppShowsWhenTheStoreCannotBeReached() {
        gate()
        compose.awaitText("the app")
    }
}
