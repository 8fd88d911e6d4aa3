/*
 * Starts the app by preparing the stored session and then showing a Compose navigation host that
 * picks its screens from the login state. The host creates five view models and collects auth and
 * update state from two of them. While the session check runs it shows a loading view. After that
 * it builds a NavHost whose start destination follows the login flag. Two effects keyed on the
 * login and checking flags run the update check and move the user between login and catalog.
 * Routes carry a slug, plus an encoded preview URL and title for the reader.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.data.local.AuthTokenManager
import com.example.data.model.AppVersionInfo
import com.example.ui.components.LoadingView
import com.example.ui.components.UpdateDialog
import com.example.ui.screens.CatalogScreen
import com.example.ui.screens.EbookDetailScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.PdfReaderScreen
import com.example.ui.screens.RegisterScreen
import com.example.ui.theme.PustakaDigitalTheme
import com.example.ui.viewmodel.AuthViewModel
import com.example.ui.viewmodel.CatalogViewModel
import com.example.ui.viewmodel.DetailViewModel
import com.example.ui.viewmodel.PdfReaderViewModel
import com.example.ui.viewmodel.UpdateViewModel

/**
 * The launcher activity: sets up the stored session, then shows the app.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the token manager is set up before any composable or view
        // model in the host is created.
        AuthTokenManager.initialize(applicationContext)
        setContent {
            PustakaDigitalTheme {
                PustakaAppNavHost()
            }
        }
    }
}

@Composable
fun PustakaAppNavHost() {
    // Remembered across recompositions; the navigation effect below reads its current destination
    // and drives it.
    val navController = rememberNavController()
    
    // ViewModels scoped to this host
    val authViewModel: AuthViewModel = viewModel()
    // viewModel() is called outside the NavHost, so each instance belongs to the activity and is
    // shared by every destination. For example, one DetailViewModel serves every detail/{slug}
    // entry.
    val catalogViewModel: CatalogViewModel = viewModel()
    val detailViewModel: DetailViewModel = viewModel()
    val pdfReaderViewModel: PdfReaderViewModel = viewModel()
    val updateViewModel: UpdateViewModel = viewModel()

    // Any change to either state recomposes the whole host: the loading view, the start
    // destination, the dialog and both effects' keys.
    val authState by authViewModel.uiState.collectAsState()
    val updateState by updateViewModel.uiState.collectAsState()

    // Check for update after authentication resolves
    LaunchedEffect(authState.isLoggedIn, authState.isCheckingSession) {
        // The effect restarts whenever either key changes. A logout followed by a new login
        // therefore runs the update check again.
        if (!authState.isCheckingSession && authState.isLoggedIn) {
            updateViewModel.checkForUpdate()
        }
    }

    // Smart Navigation State checker
    LaunchedEffect(authState.isLoggedIn, authState.isCheckingSession) {
        if (!authState.isCheckingSession) {
            // Read when the effect runs: the NavHost built by the same composition already shows
            // its start destination, so a stored session's catalog is not opened a second time.
            val currentRoute = navController.currentDestination?.route
            if (authState.isLoggedIn) {
                if (currentRoute == "login" || currentRoute == "register" || currentRoute == null) {
                    // popUpTo("login") inclusive drops login and anything above it, such as
                    // register, so Back from the catalog does not return to the login form.
                    // Example: [login, register] becomes [catalog].
                    navController.navigate("catalog") { popUpTo("login") { inclusive = true } }
                }
            } else {
                if (currentRoute != "login" && currentRoute != "register") {
                    // popUpTo(0) inclusive empties the whole back stack. Example: after logout,
                    // [catalog, detail/x] becomes [login], so Back cannot reopen signed-in
                    // screens.
                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                }
            }
        }
    }

    // Dialog Update Render
    val versionInfo: AppVersionInfo? = updateState.versionInfo
    // Placed outside both branches, so the dialog can appear over the loading view or over any
    // destination.
    if (updateState.updateAvailable && versionInfo != null) {
        UpdateDialog(
            versionInfo = versionInfo,
            onDismiss = { updateViewModel.dismissOptionalUpdate() }
        )
    }

    // NavHost is composed only once the check has finished, so its start destination already
    // reflects the resolved session.
    if (authState.isCheckingSession) {
        Box(Modifier.fillMaxSize()) {
            LoadingView(message = "Memeriksa status sesi Pustaka Digital...")
        }
    } else {
        NavHost(
            navController = navController,
            startDestination = if (authState.isLoggedIn) "catalog" else "login"
        ) {
            composable("login") {
                val context = LocalContext.current
                LoginScreen(
                    viewModel = authViewModel,
                    onNavigateToRegister = {
                        // Open the web registration page, fall back to the in-app screen
                        try {
                            // If no activity can handle this view intent, startActivity throws,
                            // and the catch block opens the in-app register route instead.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://ebooks.example/daftar"))
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            navController.navigate("register")
                        }
                    }
                )
            }

            composable("register") {
                RegisterScreen(
                    onBackToLogin = { navController.popBackStack() }
                )
            }

            // Logout only calls the view model. The navigation effect moves the user to login once
            // isLoggedIn turns false.
            composable("catalog") {
                CatalogScreen(
                    viewModel = catalogViewModel,
                    currentUser = authState.currentUser,
                    onNavigateToDetail = { slug ->
                        navController.navigate("detail/$slug")
                    },
                    onLogout = {
                        authViewModel.logout()
                    }
                )
            }

            composable(
                route = "detail/{slug}",
                arguments = listOf(navArgument("slug") { type = NavType.StringType })
            ) { backStackEntry ->
                val slug = backStackEntry.arguments?.getString("slug") ?: ""
                EbookDetailScreen(
                    ebookSlug = slug,
                    viewModel = detailViewModel,
                    onBackClick = { navController.popBackStack() },
                    onReadEbook = { ebookSlug, previewUrl, title ->
                        val encodedPreviewUrl = if (!previewUrl.isNullOrBlank()) Uri.encode(previewUrl) else ""
                        val encodedTitle = if (!title.isNullOrBlank()) Uri.encode(title) else ""
                        navController.navigate("pdf_reader/$ebookSlug?previewUrl=$encodedPreviewUrl&title=$encodedTitle")
                    }
                )
            }

            // previewUrl and title are declared nullable with a null default, so a route that
            // leaves out those query parameters still matches this destination.
            composable(
                route = "pdf_reader/{slug}?previewUrl={previewUrl}&title={title}",
                arguments = listOf(
                    navArgument("slug") { type = NavType.StringType },
                    navArgument("previewUrl") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("title") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) { backStackEntry ->
                val slug = backStackEntry.arguments?.getString("slug") ?: ""
                // Reads null when the parameter was not supplied, and the reader screen must
                // handle that case.
                val previewUrl = backStackEntry.arguments?.getString("previewUrl")
                val title = backStackEntry.arguments?.getString("title")
                PdfReaderScreen(
                    ebookSlug = slug,
                    previewUrl = previewUrl,
                    title = title,
                    viewModel = pdfReaderViewModel,
                    onBackClick = { navController.popBackStack() }
                )
            }
        }
    }
}
