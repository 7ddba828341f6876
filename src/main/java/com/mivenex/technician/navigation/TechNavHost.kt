/*
 * Defines the technician app's entire navigation in Compose: one NavHost holds sign-in, password
 * change, five bottom-bar tabs and the per-phase detail screens, inside a Scaffold that shows the
 * bottom bar only while the current route is a tab route. The start route is picked once from
 * Graph.tokenStore. A DisposableEffect installs TechApi.onUnauthorized, which clears the token
 * store and resets the stack to login. Detail screens are reached through the Routes builders,
 * whose strings must match the route patterns declared in the NavHost. The queue tab carries a
 * badge fed by the queued-photo DAO's pending-count flow.
 */
package com.mivenex.technician.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.mivenex.technician.Graph
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.presentation.CaptureScreen
import com.mivenex.technician.presentation.ChangePasswordScreen
import com.mivenex.technician.presentation.JobsScreen
import com.mivenex.technician.presentation.LoginScreen
import com.mivenex.technician.presentation.NotificationsScreen
import com.mivenex.technician.presentation.PartsScreen
import com.mivenex.technician.presentation.PhaseDetailScreen
import com.mivenex.technician.presentation.ProfileScreen
import com.mivenex.technician.presentation.ReportIssueScreen
import com.mivenex.technician.presentation.TimeClockScreen
import com.mivenex.technician.presentation.UploadQueueScreen
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One bottom-bar entry. The label is a lambda, so the Str text is read each time label() is called
 * rather than once when the list is built.
 */
private data class BottomTab(
    val route: String,
    val label: () -> String,
    val icon: ImageVector
)

/**
 * Each route here must equal a composable route below. showBottomBar compares the current route
 * against these strings, so a mismatch would hide the bar on that tab. List order is the bar's
 * left-to-right order.
 */
private val bottomTabs: List<BottomTab> = listOf(
    BottomTab("jobs", { Str.tabVehicles }, Icons.Default.DirectionsCar),
    BottomTab("queue", { Str.tabQueue }, Icons.Default.CloudUpload),
    BottomTab("clock", { Str.tabClock }, Icons.Default.AccessTime),
    BottomTab("notifications", { Str.tabAlerts }, Icons.Default.Notifications),
    BottomTab("profile", { Str.tabProfile }, Icons.Default.Person),
)

/** Builds the detail routes declared in [TechApp]'s NavHost. */
private object Routes {
    // For example, phase("abc") gives "phase/abc", which matches "phase/{phaseId}" with phaseId =
    // "abc".
    fun phase(phaseId: String) = "phase/$phaseId"
    fun parts(phaseId: String) = "parts/$phaseId"
    // The kind segment fills {kind} in the capture pattern, for example "capture/abc/before".
    fun capture(phaseId: String, kind: String) = "capture/$phaseId/$kind"
    // Uses query arguments rather than path segments. An empty value reaches ReportIssueScreen as
    // null through ifBlank.
    fun report(phaseId: String, jobId: String, vehicleId: String) =
        "report?phaseId=$phaseId&jobId=$jobId&vehicleId=$vehicleId"
}

@Composable
fun TechApp() {
    val nav = rememberNavController()
    // NavController must be used on the main thread. The callback's calling thread is not fixed
    // here, so navigation is launched in this composition-bound scope on Dispatchers.Main.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the hook is set once per entry into composition. onDispose removes it, so
    // TechApi keeps no callback that captures a discarded controller and scope.
    DisposableEffect(Unit) {
        TechApi.onUnauthorized = {
            Graph.tokenStore.clear()
            scope.launch(Dispatchers.Main) {
                // popUpTo(0) with inclusive pops every entry, leaving login as the only one, so
                // Back exits instead of returning to a signed-out screen.
                nav.navigate("login") { popUpTo(0) { inclusive = true } }
            }
        }
        onDispose { TechApi.onUnauthorized = null }
    }
    // Pick start destination based on stored auth state.
    val start = remember {
        // remember has no keys, so this is decided only once. A later token change does not move
        // the start route. Login is checked first, so mustChangePassword matters only for a stored
        // session.
        when {
            !Graph.tokenStore.isLoggedIn -> "login"
            Graph.tokenStore.mustChangePassword -> "change_password_forced"
            else -> "jobs"
        }
    }
    val backStack by nav.currentBackStackEntryAsState()
    // This is null before the first destination is attached. showBottomBar is then false.
    val currentRoute = backStack?.destination?.route
    val showBottomBar = currentRoute in bottomTabs.map { it.route }
    // remember keeps a single Flow across recompositions. Without it, each recomposition would
    // create and collect a new flow and fall back to the initial value. With initial 0, the badge
    // stays hidden until the first emission.
    val pendingCount by remember { Graph.db.queuedPhotoDao().pendingCountFlow() }
        .collectAsState(initial = 0)

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // A transparent container lets the screen background show behind the bar.
                NavigationBar(
                    containerColor = Color.Transparent,
                    contentColor = SpColors.slate,
                ) {
                    bottomTabs.forEach { tab ->
                        NavigationBarItem(
                            selected = currentRoute == tab.route,
                            onClick = {
                                nav.navigate(tab.route) {
                                    // This is the usual tab pattern. Each tab's stack is saved
                                    // when leaving and restored when returning, and reselecting
                                    // the current tab does not push a duplicate. Jobs, not the
                                    // graph's start, is popped to: sign-in and the forced change
                                    // clear the stack down to jobs.
                                    popUpTo("jobs") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                if (tab.route == "queue" && pendingCount > 0) {
                                    // The badge appears only on the queue tab with a positive
                                    // count. For example, 3 pending photos shows "3" in an orange
                                    // badge. The icon's content description reuses the tab label.
                                    BadgedBox(badge = {
                                        Badge(containerColor = SpColors.orange, contentColor = Color.White) {
                                            Text("$pendingCount")
                                        }
                                    }) { Icon(tab.icon, tab.label()) }
                                } else {
                                    Icon(tab.icon, tab.label())
                                }
                            },
                            label = { Text(tab.label()) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = SpColors.blue,
                                selectedTextColor = Color.White,
                                indicatorColor = SpColors.blue.copy(alpha = 0.15f),
                                unselectedIconColor = SpColors.slate,
                                unselectedTextColor = SpColors.slate,
                            )
                        )
                    }
                }
            }
        },
        containerColor = Color.Transparent,
    ) { inner ->
        NavHost(nav, start, Modifier.padding(inner)) {
            // mustCp says whether a password change is required. Either target clears the whole
            // stack, so Back cannot return to the login form.
            composable("login") {
                LoginScreen(onLoggedIn = { mustCp ->
                    val target = if (mustCp) "change_password_forced" else "jobs"
                    nav.navigate(target) { popUpTo(0) { inclusive = true } }
                })
            }
            // Unlike the voluntary variant, no onBack is passed. Finishing the change is the only
            // way forward.
            composable("change_password_forced") {
                ChangePasswordScreen(forced = true, onDone = {
                    nav.navigate("jobs") { popUpTo(0) { inclusive = true } }
                })
            }
            composable("change_password") {
                // Reached from the profile tab. Both cancel and success simply pop back to it.
                ChangePasswordScreen(forced = false, onBack = { nav.popBackStack() }, onDone = { nav.popBackStack() })
            }
            composable("jobs") {
                // A tapped phase id becomes a "phase/{id}" entry pushed above jobs. The bottom bar
                // hides there because that route is not a tab.
                JobsScreen(onOpenPhase = { id -> nav.navigate(Routes.phase(id)) })
            }
            composable("queue") { UploadQueueScreen() }
            composable("clock") { TimeClockScreen() }
            composable("notifications") { NotificationsScreen() }
            // Logout clears every entry and leaves login alone on the stack, the same as the
            // unauthorized hook.
            composable("profile") {
                ProfileScreen(
                    onChangePassword = { nav.navigate("change_password") },
                    onLoggedOut = { nav.navigate("login") { popUpTo(0) { inclusive = true } } }
                )
            }
            composable(
                "phase/{phaseId}",
                arguments = listOf(navArgument("phaseId") { type = NavType.StringType })
            ) { entry ->
                val phaseId = entry.arguments?.getString("phaseId") ?: return@composable
                // The same phaseId is passed into the capture, report and parts routes, so each
                // child screen works on this phase.
                PhaseDetailScreen(
                    phaseId = phaseId,
                    onBack = { nav.popBackStack() },
                    onTakePhoto = { kind -> nav.navigate(Routes.capture(phaseId, kind)) },
                    onReportIssue = { jobId, vehicleId -> nav.navigate(Routes.report(phaseId, jobId, vehicleId)) },
                    onOpenParts = { nav.navigate(Routes.parts(phaseId)) },
                )
            }
            composable(
                "parts/{phaseId}",
                arguments = listOf(navArgument("phaseId") { type = NavType.StringType })
            ) { entry ->
                val phaseId = entry.arguments?.getString("phaseId") ?: return@composable
                PartsScreen(phaseId = phaseId, onBack = { nav.popBackStack() })
            }
            composable(
                "capture/{phaseId}/{kind}",
                arguments = listOf(
                    navArgument("phaseId") { type = NavType.StringType },
                    navArgument("kind") { type = NavType.StringType },
                )
            ) { entry ->
                val phaseId = entry.arguments?.getString("phaseId") ?: return@composable
                // A missing kind falls back to "before". A missing phaseId renders nothing, as in
                // the other phase routes.
                val kind = entry.arguments?.getString("kind") ?: "before"
                // Finishing capture pops back to the phase detail that opened it.
                CaptureScreen(phaseId = phaseId, kind = kind, onDone = { nav.popBackStack() })
            }
            // All three query arguments default to "", so a bare "report" route also matches.
            // ifBlank turns "" or whitespace into null. For example, jobId="" arrives as null.
            composable(
                "report?phaseId={phaseId}&jobId={jobId}&vehicleId={vehicleId}",
                arguments = listOf(
                    navArgument("phaseId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("jobId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("vehicleId") { type = NavType.StringType; defaultValue = "" },
                )
            ) { entry ->
                ReportIssueScreen(
                    phaseId = entry.arguments?.getString("phaseId")?.ifBlank { null },
                    jobId = entry.arguments?.getString("jobId")?.ifBlank { null },
                    vehicleId = entry.arguments?.getString("vehicleId")?.ifBlank { null },
                    onBack = { nav.popBackStack() },
                )
            }
        }
    }
}
