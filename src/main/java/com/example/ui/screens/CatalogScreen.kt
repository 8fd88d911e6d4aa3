/*
 * Draws the e-book catalogue with Jetpack Compose. It reads one state object from CatalogViewModel
 * and sends each user action back to it as a method call. The top-level composable lambdas hold
 * the bar's brand and icons; most are handed straight to Compose slots as `content` or `title`.
 * CatalogScreen collects that state once and stacks, from top to bottom: the user name, the search
 * field, the category chips, the category error, the loading bar, the inline error, and a body.
 * The body is either a full-area message or a list of EbookCard rows, and the pager sits in the
 * bottom bar. Navigation and logout go back to the caller through callbacks, and the detail
 * callback gets the book's slug rather than its id.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Ebook
import com.example.data.model.User
import com.example.ui.components.MessageView
import com.example.ui.components.PaginationBar
import com.example.ui.viewmodel.CatalogViewModel

/**
 * Used as the content of the 38dp circular Surface in brandRowContent; the Box centres the 20dp
 * icon inside that circle.
 */
val logoIconContent: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            Icons.Default.AutoStories,
            contentDescription = "Pustaka Logo",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Passed as the TopAppBar title. Its texts use onPrimary because CatalogScreen sets the bar's
 * container colour to primary.
 */
val brandRowContent: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo icon inside a circle
        Surface(
            modifier = Modifier.size(38.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primaryContainer,
            content = logoIconContent
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "PUSTAKA DIGITAL",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
            // An alpha of 0.85 dims the second line so it reads as secondary to the bold title
            // above it.
            Text(
                text = "SEKOLAH HARAPAN",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
            )
        }
    }
}

/**
 * This is a plain Icon rather than an IconButton's content, so it takes no clicks. CatalogScreen
 * calls it directly inside the bar's actions.
 */
val accountIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Default.AccountCircle,
        contentDescription = "Profil Akun",
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}

/**
 * Used as IconButton content. The onPrimary tint keeps it visible on the primary-coloured bar,
 * like the other bar icons.
 */
val refreshIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Refresh Catalog",
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}

val logoutIconContent: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Logout,
        contentDescription = "Keluar",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}

/**
 * The catalogue: search, category chips and one page of e-books. An error with its retry shows above
 * the last good page, or in the list's place while no books are held.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(
    viewModel: CatalogViewModel,
    currentUser: User?,
    onNavigateToDetail: (String) -> Unit,
    onLogout: () -> Unit
) {
    // collectAsState with no initial value needs a StateFlow, and each new emission recomposes the
    // screen. The `by` delegate returns the latest value on every read of uiState.
    val uiState by viewModel.uiState.collectAsState()

    // The refresh action reloads categories first and then e-books. The inner padding is applied
    // to the content Column so nothing is drawn under the top bar or the pager.
    Scaffold(
        topBar = {
            TopAppBar(
                title = brandRowContent,
                actions = {
                    IconButton(
                        onClick = {
                            viewModel.fetchCategories()
                            viewModel.fetchEbooks()
                        },
                        modifier = Modifier.testTag("catalog_refresh_button"),
                        content = refreshIconContent
                    )
                    accountIconContent()
                    IconButton(
                        onClick = onLogout,
                        modifier = Modifier.testTag("catalog_logout_button"),
                        content = logoutIconContent
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primary)
            )
        },
        bottomBar = {
            PaginationBar(meta = uiState.meta, onPageChange = viewModel::onPageChanged)
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The signed-in user's name sits under the bar, which keeps its room for the brand.
            currentUser?.let {
                // The text is limited to one line with an ellipsis, so a long name never pushes
                // the search field down by more than one row.
                Text(
                    text = it.name,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 8.dp)
                        .testTag("catalog_account")
                )
            }
            // The field shows uiState.searchQuery and forwards every keystroke to
            // onSearchQueryChanged. Typed text appears only after the view model writes it back
            // into the state.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = viewModel::onSearchQueryChanged,
                placeholder = { Text("Cari judul atau penulis...") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("catalog_search_field")
            )
            // The chip row always starts with the "Semua" chip, followed by one chip per loaded
            // category. The chips scroll sideways when they overflow the width.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    // This chip is selected only when no category slug is chosen. Tapping it sends
                    // null, which the view model receives as its no-category case.
                    FilterChip(
                        selected = uiState.selectedCategorySlug == null,
                        onClick = { viewModel.onCategorySelected(null) },
                        label = { Text("Semua") },
                        modifier = Modifier.testTag("category_chip_all")
                    )
                }
                // The slug serves as the lazy key and as part of the test tag. Slugs must
                // therefore be unique within the list, because Compose lazy layouts reject
                // duplicate keys.
                items(uiState.categories, key = { it.slug }) { category ->
                    FilterChip(
                        selected = uiState.selectedCategorySlug == category.slug,
                        onClick = { viewModel.onCategorySelected(category.slug) },
                        label = { Text(category.name) },
                        modifier = Modifier.testTag("category_chip_${category.slug}")
                    )
                }
            }
            // A failed category fetch is reported here on its own line, so it never replaces the
            // e-book list or the e-book error.
            uiState.categoryErrorMessage?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            // The progress bar is added above the body instead of replacing it. Books already held
            // stay on screen while a reload runs.
            if (uiState.isLoadingEbooks) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .testTag("catalog_loading")
                )
            }
            // With books held, the error and its retry sit above the last good page.
            uiState.errorMessage?.takeIf { uiState.ebooks.isNotEmpty() }?.let {
                // This inline error appears only when books are held. Weight 1f on the text takes
                // the width left over, so the retry button stays at the end of the row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 8.dp, top = 8.dp)
                        .testTag("catalog_error"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                    // The retry here refetches only the e-books, unlike the top bar's refresh,
                    // which also reloads categories.
                    TextButton(onClick = viewModel::fetchEbooks) {
                        Text("Coba Lagi")
                    }
                }
            }
            Box(modifier = Modifier.fillMaxSize()) {
                // Branch order decides the body. For example, with an error and no books the first
                // branch wins. With no error, no books and loading true, the screen falls to the
                // empty list under the progress bar rather than flashing the empty message. With
                // an error and three books, the list shows and the inline row above carries the
                // error. Both error views use the tag "catalog_error", and only one can show
                // because their ebooks.isEmpty tests are opposite.
                when {
                    // The condition has already checked errorMessage for null, but a read through
                    // the delegated uiState cannot be smart-cast. The elvis only satisfies the
                    // String type.
                    uiState.errorMessage != null && uiState.ebooks.isEmpty() -> MessageView(
                        message = uiState.errorMessage ?: "",
                        actionLabel = "Coba Lagi",
                        onAction = viewModel::fetchEbooks,
                        modifier = Modifier.testTag("catalog_error")
                    )
                    // Reached only when nothing is loading and there is no error. It offers
                    // clearFilters, since the empty result comes from the current query or
                    // category.
                    uiState.ebooks.isEmpty() && !uiState.isLoadingEbooks -> MessageView(
                        message = "Tidak ada e-book yang cocok.",
                        actionLabel = "Hapus Filter",
                        onAction = viewModel::clearFilters,
                        modifier = Modifier.testTag("catalog_empty"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    else -> LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.testTag("catalog_list")
                    ) {
                        // Rows are keyed by id, so ids must be unique on a page, while the click
                        // passes the slug to the detail callback.
                        items(uiState.ebooks, key = { it.id }) { ebook ->
                            EbookCard(ebook = ebook, onClick = { onNavigateToDetail(ebook.slug) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one catalogue row as a clickable card with a placeholder cover on the left and the text
 * details on the right. It reads only fields of the given Ebook and reports taps through onClick.
 */
@Composable
private fun EbookCard(ebook: Ebook, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ebook_item_${ebook.slug}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 56 by 72 dp tinted block with a book icon stands in for the cover, so every
            // row has the same height on its left side.
            Surface(
                modifier = Modifier.size(width = 56.dp, height = 72.dp),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.AutoMirrored.Filled.MenuBook,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f gives the text column all the width left after the cover and spacer. A
            // long title wraps to two lines and then ends in an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = ebook.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A null author shows a fixed fallback text, so the line below the title is never
                // blank.
                Text(
                    text = ebook.author ?: "Penulis tidak diketahui",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The category pill and its trailing 8dp spacer are drawn only when a category
                    // is present. Without one, the file size starts flush at the left.
                    ebook.category?.let {
                        Surface(
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            Text(
                                text = it.name,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // The file size text is left out entirely when formattedFileSize is null.
                    ebook.formattedFileSize?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
