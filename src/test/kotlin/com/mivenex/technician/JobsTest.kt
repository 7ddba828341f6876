/*
 * Checks the signed-in vehicle list: each filter chip's subset, opening a job's phase, and the
 * shop-floor sheet that either assigns an unassigned vehicle or shows why it cannot. The setup
 * signs in and waits for the first card, so every test starts on a loaded list.
 */
package com.mivenex.technician

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.mivenex.technician.host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A tall screen, so that the whole job list is composed at once. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class JobsTest {
    private val backend = StubBackend()
    private val compose = appComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Reference order; shown() keeps it, so the assertions compare which vehicles are shown, not
     * their order on screen.
     */
    private val vehicles = listOf("Toyota Camry", "Ford F-150", "Honda Civic", "Jeep Wrangler", "Subaru Outback", "Mazda CX-5")

    /**
     * Substring match, because the cards put the year before the model, as in "2019 Toyota Camry".
     */
    private fun shown(): List<String> =
        vehicles.filter { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private lateinit var app: ActivityScenario<MainActivity>

    @Before
    fun signedIn() {
        backend.signIn()
        app = launchApp()
        compose.awaitText("2019 Toyota Camry")
    }

    @Test
    fun filterChipsShowTheirSubsets() {
        assertEquals(vehicles, shown())
        // onFirst, since more than one node may carry this text.
        compose.onAllNodesWithText("In Progress").onFirst().performClick()
        assertEquals(listOf("Toyota Camry", "Jeep Wrangler"), shown())
        compose.onAllNodesWithText("Waiting on Me").onFirst().performClick()
        assertEquals(listOf("Toyota Camry", "Ford F-150", "Jeep Wrangler"), shown())
        compose.onAllNodesWithText("Awaiting Supervisor").onFirst().performClick()
        // Only the Honda Civic: the earlier chips no longer apply, so one chip is active at a
        // time.
        assertEquals(listOf("Honda Civic"), shown())
        compose.onAllNodesWithText("Completed Today").onFirst().performClick()
        assertEquals(listOf("Subaru Outback"), shown())
    }

    @Test
    fun tappingAJobOpensItsPhase() {
        // The instruction text belongs to the F-150's phase, so the tap opened that job.
        compose.onNodeWithText("2021 Ford F-150").performClick()
        compose.awaitText("Sand and prime the tailgate.")
    }

    @Test
    fun pickingTheUnassignedFloorVehicleAssignsAndOpensItsPhase() {
        // Unmerged tree, because the label sits inside a merged clickable node.
        compose.onNodeWithText("Pick vehicle", useUnmergedTree = true).performClick()
        compose.awaitText("2020 Nissan Altima")
        compose.onNodeWithText("Due Fri 4 PM").assertExists()
        compose.onNodeWithText("Due Mon 10 AM").assertExists()
        // A missing estimate must not appear as the literal text "null".
        compose.onNodeWithText("null").assertDoesNotExist() // the Kia Soul has no estimate
        compose.onNodeWithText("2020 Nissan Altima").performClick()
        compose.awaitText("Stage 1: Teardown")
        // The assignment is checked on the server: ph-107 now belongs to emp-1.
        val phase = backend.get("/api/mobile/technician/phases/ph-107").getJSONObject("data")
        assertEquals("emp-1", phase.getString("assignedTo"))
        // Back from the phase returns to the sheet, which still lists the Altima.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("2020 Nissan Altima")
    }

    @Test
    fun aFailedAssignmentShowsItsErrorInTheSheet() {
        compose.onNodeWithText("Pick vehicle", useUnmergedTree = true).performClick()
        compose.awaitText("2019 Kia Soul")
        compose.onNodeWithText("2019 Kia Soul").performClick()
        // Substring, because the server's message may be shown within longer text.
        compose.awaitText("Already assigned to Luis Ortega", substring = true)
        // After the failure the sheet stays open.
        compose.onNodeWithText("Vehicles on the shop floor").assertExists()
    }
}
