/*
 * Draws the app's root: a starry background, then a spinner, the sign-in screen, an offline notice
 * with retry, or the signed-in shell, chosen by auth state, with the update host drawn over all of
 * them. In the shell, one NavHost holds every route. The current route string is checked by
 * tabForRoute, isHeavyRoute and the immersive test to pick the lit tab, whether page changes slide
 * or only fade, and whether the bars appear. Slide direction comes from comparing tab positions in
 * tabOrder.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fenneria.AppViewModel
import com.fenneria.R
import com.fenneria.FenneRia
import com.fenneria.ui.components.AppUpdateHost
import com.fenneria.ui.components.AppleBottomBar
import com.fenneria.ui.components.BottomTab
import com.fenneria.ui.components.BroadcastModal
import com.fenneria.ui.components.CompactCurrencyToggle
import com.fenneria.ui.components.LanguageMenu
import com.fenneria.ui.screens.auth.AuthScreen
import com.fenneria.ui.screens.worker.WorkerScreen
import com.fenneria.ui.theme.Brand
import com.fenneria.update.AppUpdate

/**
 * Left-to-right tab keys. A key's index is its position for slide direction, so this order should
 * match localizedTabs.
 */
private val tabOrder = listOf("home", "casino", "news", "chat", "profile")

/**
 * Builds the bottom bar entries with localized labels. Each key is also a route registered in the
 * NavHost below, so it can be popped to or navigated to directly.
 */
@Composable private fun localizedTabs(): List<BottomTab> = listOf(
    BottomTab("home", Loc.t("tab.home"), Icons.Filled.Home),
    BottomTab("casino", Loc.t("tab.casino"), Icons.Filled.Casino),
    BottomTab("news", Loc.t("tab.news"), Icons.Filled.Balance),
    BottomTab("chat", Loc.t("tab.chat"), Icons.Filled.Chat),
    BottomTab("profile", Loc.t("tab.profile"), Icons.Filled.Person),
)

/**
 * Maps a route pattern to the tab that owns it. Checks run top to bottom, the first match wins,
 * and anything unmatched, including null, lands on news. For example, "poker/table/{id}" gives
 * casino and "balance" gives profile.
 */
private fun tabForRoute(route: String?): String = when {
    route == null -> "news"
    // "orders/{id}" is caught here by the orders/ prefix and belongs to home. The bare "orders"
    // list falls through to the profile branch below.
    route == "home" || route.startsWith("product") || route.startsWith("orders/") || route == "orders/{id}" -> "home"
    route == "chat" -> "chat"
    route.startsWith("news") -> "news"
    route == "profile" || route.startsWith("balance")
        || route == "orders" || route.startsWith("dispute")
        || route.startsWith("broadcast") -> "profile"
    // Game screens match either by prefix (casino/history, poker, durak, game/{key}, blackjack and
    // its sub-routes) or by exact name for single-route games.
    route.startsWith("casino") || route.startsWith("poker") || route.startsWith("durak")
        || route.startsWith("game") || route.startsWith("blackjack")
        || route == "bookofra" || route == "trueslot"
        || route == "olympus"
        || route == "roulette" || route == "crash" || route == "wheel" -> "casino"
    else -> "news"
}

/**
 * Turns a route into its tab's position; for example, "news/{id}" maps to news, giving 2. The
 * fallback of 2 is also the index of news, which matches tabForRoute's default.
 */
private fun tabIndex(route: String?): Int {
    val idx = tabOrder.indexOf(tabForRoute(route))
    return if (idx < 0) 2 else idx
}

/** Экраны, где переход между страницами — только fade, без slide. */
private fun isHeavyRoute(route: String?): Boolean = when {
    // Routes are compared exactly or by prefix against their patterns. So "blackjack" (the lobby)
    // also counts as heavy and fades, while "poker/lobby" and "durak/lobby" still slide.
    route == null -> false
    route == "bookofra" || route == "trueslot"
        || route == "olympus"
        || route == "roulette" || route == "crash" || route == "wheel" -> true
    route.startsWith("game/") -> true
    route.startsWith("poker/table") -> true
    route.startsWith("durak/table") -> true
    route.startsWith("blackjack") -> true
    route.startsWith("dispute/") -> true
    else -> false
}

/** Знак направления слайда между табами (вправо = уходит влево). */
private fun pageDir(from: String?, to: String?, pop: Boolean): Int {
    // Across tabs, position decides: home (0) to chat (3) gives 1, and chat to home gives -1.
    // Inside one tab, such as casino to casino/history (both 1), a forward push gives 1 and a back
    // pop gives -1.
    val fromIdx = tabIndex(from)
    val toIdx = tabIndex(to)
    return when {
        toIdx > fromIdx -> 1
        toIdx < fromIdx -> -1
        pop -> -1
        else -> 1
    }
}

/**
 * Fades in over 180 ms if either side is heavy. Otherwise the page slides in from 38% of its width
 * on the dir side while fading in over 220 ms. With a 1080 px page and dir 1 the start offset is
 * 410 px, so the new page comes from the right.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.enterPage(pop: Boolean): EnterTransition {
    val from = initialState.destination.route
    val to = targetState.destination.route
    if (isHeavyRoute(from) || isHeavyRoute(to)) {
        return fadeIn(tween(180))
    }
    val dir = pageDir(from, to, pop)
    return slideInHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) {
        (it * 0.38f * dir).toInt()
    } + fadeIn(tween(220))
}

/**
 * Counterpart of enterPage: a 140 ms fade for heavy screens. Otherwise the old page drifts 18% of
 * its width the opposite way and fades over 180 ms; at 1080 px and dir 1 it ends at -194 px.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.exitPage(pop: Boolean): ExitTransition {
    val from = initialState.destination.route
    val to = targetState.destination.route
    if (isHeavyRoute(from) || isHeavyRoute(to)) {
        return fadeOut(tween(140))
    }
    val dir = pageDir(from, to, pop)
    return slideOutHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) {
        (-it * 0.18f * dir).toInt()
    } + fadeOut(tween(180))
}

/**
 * The background image is drawn first so every auth branch sits on it. AppUpdateHost is drawn last
 * so it covers whichever branch is showing.
 */
@Composable
fun AppRoot(auth: AppViewModel.AuthState, vm: AppViewModel) {
    Box(Modifier.fillMaxSize().background(Brand.bg), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.bg_stars),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        when (auth) {
            AppViewModel.AuthState.LOADING -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Brand.blue)
            }
            AppViewModel.AuthState.GUEST -> AuthScreen(vm)
            // Offline state: the notice says the server can't be reached and the login is kept,
            // and the button calls vm.retrySession().
            AppViewModel.AuthState.OFFLINE -> Box(
                Modifier.fillMaxSize().padding(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "Нет связи с сервером",
                        color = Brand.text,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.padding(vertical = 6.dp))
                    Text(
                        "Вход сохранён. Проверь интернет и открой ещё раз.",
                        color = Brand.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.padding(vertical = 10.dp))
                    TextButton(onClick = { vm.retrySession() }) { Text("Повторить") }
                }
            }
            AppViewModel.AuthState.AUTH -> {
                // Only a user flagged is_worker whose role is exactly "user" gets WorkerScreen. A
                // worker with any other role, and a null user that has not arrived yet, get the
                // normal shell.
                val user by vm.user.collectAsState()
                val u = user
                if (u != null && u.is_worker && u.role == "user") {
                    WorkerScreen(vm)
                } else {
                    Authed(vm)
                }
            }
        }

        AppUpdateHost()
    }
}

/**
 * Signed-in shell: pages and overlays share one Box, where later children draw above earlier ones.
 * The top-up banner therefore sits over the broadcast modal, which sits over the bars and pages.
 */
@Composable
private fun Authed(vm: AppViewModel) {
    val nav = rememberNavController()
    val backStackEntry by nav.currentBackStackEntryAsState()
    // Before the back stack has an entry, the route is taken as home, even though the graph starts
    // at news.
    val currentRoute = backStackEntry?.destination?.route ?: "home"
    val supportUnread by vm.supportUnread.collectAsState()
    val pendingBroadcasts by vm.pendingBroadcasts.collectAsState()
    // Kept as a raw MutableState so it can be handed to TopupBannerCollector. The banner below is
    // visible whenever the value is non-null and shows it as the message.
    val topupBannerState = remember { mutableStateOf<String?>(null) }
    val topupBanner by topupBannerState

    // Keyed on Unit, so collection starts once when Authed enters composition and is cancelled
    // when it leaves, for instance when the auth state changes.
    LaunchedEffect(Unit) {
        vm.topupNotice.collect(TopupBannerCollector(topupBannerState))
    }
    // Read from the app-wide update object. Its force flag and phase decide below whether
    // broadcasts may show.
    val updateUi by FenneRia.instance.appUpdate.ui.collectAsState()

    val rootTab = tabForRoute(currentRoute)
    // Recomputed only when the route changes; immersive routes hide both the top bar and the
    // bottom bar. This list overlaps isHeavyRoute but is not the same: the blackjack lobby is
    // heavy yet not immersive, so it keeps its bars.
    val isImmersive = remember(currentRoute) {
        currentRoute.startsWith("bookofra") || currentRoute.startsWith("trueslot")
            || currentRoute.startsWith("olympus") || currentRoute.startsWith("game/")
            || currentRoute.startsWith("poker/table") || currentRoute.startsWith("durak/table")
            || currentRoute.startsWith("wheel") || currentRoute.startsWith("roulette")
            || currentRoute.startsWith("blackjack/solo") || currentRoute.startsWith("blackjack/pvp")
            || currentRoute.startsWith("crash")
            || currentRoute.startsWith("dispute/")
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(
            navController = nav,
            startDestination = "news",
            enterTransition = { enterPage(false) },
            exitTransition = { exitPage(false) },
            popEnterTransition = { enterPage(true) },
            popExitTransition = { exitPage(true) },
        ) {
            // Each pattern here is what destination.route returns, and the string checks above
            // compare against it. A new route not added to tabForRoute lights the news tab, and it
            // slides and shows the bars unless it is also added to isHeavyRoute and the immersive
            // list.
            composable("home") { HomeDestination(vm, nav)(this, it) }
            composable("product/{id}") { ProductRoute(vm, nav)(this, it) }
            composable("casino") { CasinoHubDestination(vm, nav)(this, it) }
            composable("casino/history") { ChipHistoryDestination(vm, nav)(this, it) }
            composable("bookofra") { BookOfRaDestination(vm, nav)(this, it) }
            composable("trueslot") { TrueSlotDestination(vm, nav)(this, it) }
            composable("olympus") { OlympusRoute(vm, nav)(this, it) }
            composable("poker/lobby") { PokerLobbyRoute(vm, nav)(this, it) }
            composable("poker/table/{id}") { PokerTableRoute(vm, nav)(this, it) }
            composable("poker/history") { PokerHistoryDestination(vm, nav)(this, it) }
            composable("durak/lobby") { DurakLobbyDestination(vm, nav)(this, it) }
            composable("durak/table/{id}") { DurakTableDestination(vm, nav)(this, it) }
            composable("game/{key}") { GameDestination(vm, nav)(this, it) }
            composable("roulette") { RouletteDestination(vm, nav)(this, it) }
            composable("crash") { CrashScreenRoute(vm, nav)(this, it) }
            composable("blackjack") { BlackjackLobbyRoute(vm, nav)(this, it) }
            composable("blackjack/solo") { BlackjackRoute(vm, nav)(this, it) }
            composable("blackjack/pvp") { BlackjackPvpRoute(vm, nav)(this, it) }
            composable("wheel") { WheelRoute(vm, nav)(this, it) }
            composable("news") { NewsRoute(vm, nav)(this, it) }
            composable("news/{id}") { with(NewsDetailComposable(vm, nav)) { this@composable(it) } }
            composable("broadcast/{id}") { with(BroadcastDetailComposable(vm, nav)) { this@composable(it) } }
            composable("chat") { with(ChatComposable(vm)) { this@composable(it) } }
            composable("balance") { with(BalanceComposable(vm, nav)) { this@composable(it) } }
            composable("orders") { with(MyOrdersComposable(vm, nav)) { this@composable(it) } }
            composable("orders/{id}") { with(MyOrdersWithIdComposable(vm, nav)) { this@composable(it) } }
            composable("dispute/{id}") { with(DisputeComposable(vm, nav)) { this@composable(it) } }
            composable("profile") { ProfileDestination(vm, nav)(this, it) }
        }

        // Top bar (language menu + currency toggle)
        if (!isImmersive) {
            // Language and currency controls are hidden on chat, on news and broadcast details,
            // and on both orders routes.
            val showTopBar = !(
                currentRoute.startsWith("chat") || currentRoute.startsWith("news/") ||
                currentRoute.startsWith("broadcast/") || currentRoute.startsWith("orders")
            )
            if (showTopBar) {
                Row(
                    Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    LanguageMenu()
                    Spacer(Modifier.padding(horizontal = 3.dp))
                    CompactCurrencyToggle()
                }
            }

            // The bar highlights rootTab, so nested pages such as product/{id} keep their parent
            // tab lit.
            AppleBottomBar(
                tabs = localizedTabs(),
                currentRoute = rootTab,
                onNavigate = { route ->
                    val current = nav.currentDestination?.route
                    if (current != route) {
                        // If the tab's route is already on the stack, pop back to it and keep it.
                        // For example, news, home, product/{id} with home tapped ends at news,
                        // home.
                        val popped = nav.popBackStack(route, inclusive = false, saveState = false)
                        // Otherwise open it as a single-top entry after popping to the start
                        // destination. saveState on the pop and restoreState on the navigate let a
                        // tab's earlier stack come back when it is reopened.
                        if (!popped) {
                            nav.navigate(route) {
                                launchSingleTop = true
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                restoreState = true
                            }
                        }
                    }
                },
                badges = if (supportUnread > 0) mapOf("chat" to supportUnread) else emptyMap(),
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Broadcast modal (first pending), not shown over a forced update
        if (!updateUi.force || updateUi.phase == AppUpdate.Phase.Hidden) {
            // Only the head of the pending list is shown. Dismissal goes through
            // vm.dismissBroadcast with whatever broadcast the modal reports.
            pendingBroadcasts.firstOrNull()?.let { b ->
                BroadcastModal(b, onDismiss = { vm.dismissBroadcast(it) })
            }
        }

        // The banner slides down from above by its own height while fading in. The title is fixed,
        // and the body is the current banner text.
        AnimatedVisibility(
            visible = topupBanner != null,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            Column(
                Modifier.statusBarsPadding().fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brand.surface2)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text(Loc.t("notify.topup.title"), color = Brand.green, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                topupBanner?.let { Text(it, color = Brand.text, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}
