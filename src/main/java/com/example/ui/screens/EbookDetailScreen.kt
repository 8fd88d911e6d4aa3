/*
 * The e-book detail screen reads DetailViewModel's uiState, asks it to load the slug and then
 * shows loading, an error with retry, or the book's content. When nothing is loading, there is no
 * error and there is no ebook, the box stays empty. EbookDetailContent is stateless and gets the
 * book, the download flag and two callbacks. Reading goes to the caller through onReadEbook with
 * the slug, preview URL and title. Downloading goes back to the view model together with the
 * composition's context.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.Ebook
import com.example.ui.components.BackTopAppBar
import com.example.ui.components.LoadingView
import com.example.ui.components.MessageView
import com.example.ui.viewmodel.DetailViewModel

/**
 * Loads the slug on entry. "Baca" hands the book to the reader; "Unduh" saves its file.
 */
@Composable
fun EbookDetailScreen(
    ebookSlug: String,
    viewModel: DetailViewModel,
    onBackClick: () -> Unit,
    onReadEbook: (String, String?, String) -> Unit
) {
    // collectAsState recomposes the screen on each new uiState value.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on the slug, the load runs on first composition and again only when the slug changes,
    // not on every recomposition.
    LaunchedEffect(ebookSlug) {
        viewModel.loadEbookDetail(ebookSlug)
    }

    Scaffold(
        topBar = {
            BackTopAppBar(title = "Detail E-Book", backButtonTag = "detail_back_button", onBackClick = onBackClick)
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        val ebook = uiState.ebook
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The order of the branches matters: isLoading wins over an error, and an error wins
            // over content, so a stale ebook is hidden while a reload or an error is shown.
            when {
                uiState.isLoading -> LoadingView(message = "Memuat detail e-book...")
                // The elvis only satisfies the compiler. uiState is a delegated local, so
                // errorMessage cannot be smart-cast even though the branch has already checked it
                // for null.
                uiState.errorMessage != null -> MessageView(
                    message = uiState.errorMessage ?: "",
                    actionLabel = "Coba Lagi",
                    onAction = viewModel::retry,
                    modifier = Modifier.testTag("detail_error")
                )
                // ebook is read from uiState once per composition, so both callbacks act on the
                // same book that is drawn.
                ebook != null -> EbookDetailContent(
                    ebook = ebook,
                    isDownloading = uiState.isDownloading,
                    onRead = { onReadEbook(ebook.slug, ebook.previewUrl, ebook.title) },
                    onDownload = { viewModel.downloadEbookFile(context) }
                )
            }
        }
    }
}

/**
 * Renders one book. Padding is applied after verticalScroll, so it sits inside the scrolled
 * content and scrolls with it.
 */
@Composable
private fun EbookDetailContent(
    ebook: Ebook,
    isDownloading: Boolean,
    onRead: () -> Unit,
    onDownload: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // A fixed 160dp tinted block with a book icon heads the page.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = ebook.title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.testTag("detail_title")
        )
        // Missing author, category, size, count, date or description each shows a fallback instead
        // of a blank.
        Text(
            text = ebook.author ?: "Penulis tidak diketahui",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(12.dp))
        DetailField(label = "Kategori", value = ebook.category?.name)
        DetailField(label = "Ukuran file", value = ebook.formattedFileSize)
        // The count is formatted only when present; for example, 5 gives "5 kali", while null
        // reaches DetailField and shows "-".
        DetailField(label = "Diunduh", value = ebook.downloadsCount?.let { "$it kali" })
        DetailField(label = "Terbit", value = ebook.publishedAt)
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "Deskripsi",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = ebook.description ?: "Belum ada deskripsi.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Both buttons use weight(1f), so they split the row's width equally after the 12dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = onRead,
                modifier = Modifier
                    .weight(1f)
                    .testTag("detail_read_button")
            ) {
                Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text("Baca")
            }
            // While a download runs the button is disabled, so a second download cannot be
            // started, and its icon and label change to a small spinner and "Mengunduh...".
            OutlinedButton(
                onClick = onDownload,
                enabled = !isDownloading,
                modifier = Modifier
                    .weight(1f)
                    .testTag("detail_download_button")
            ) {
                if (isDownloading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text(if (isDownloading) "Mengunduh..." else "Unduh")
            }
        }
    }
}

/**
 * A bold label followed by its value on one row, with "-" when the value is null.
 */
@Composable
private fun DetailField(label: String, value: String?) {
    Row(modifier = Modifier.padding(vertical = 2.dp)) {
        Text(
            text = "$label: ",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = value ?: "-",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}
