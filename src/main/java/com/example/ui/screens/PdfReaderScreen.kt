/*
 * Renders a downloaded PDF one page at a time as a bitmap. PdfReaderViewModel supplies the file,
 * page index, page count, title, download progress and error. The screen keeps the rendered bitmap
 * and the zoom and pan values in remembered state. A change of file or page index starts a render
 * through renderPdfPage, and its result replaces the shown bitmap. The page bar appears only when
 * a page is drawn and there is no loading or error. Gestures on the page call the view model to
 * change pages.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.components.BackTopAppBar
import com.example.ui.components.LoadingView
import com.example.ui.components.MessageView
import com.example.ui.viewmodel.PdfReaderViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One page at a time: buttons or a swipe turn it, a pinch zooms and a drag then pans.
 */
@Composable
fun PdfReaderScreen(
    ebookSlug: String,
    previewUrl: String?,
    title: String?,
    viewModel: PdfReaderViewModel,
    onBackClick: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Held with plain remember, so after a configuration change the bitmap is null until the page
    // is rendered again.
    val pageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Zoom and pan are held here, outside the gesture handler, so the handler writes and the
    // graphicsLayer reads the same values.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // 80dp is converted at the current density; at density 2.0 a swipe needs 160px.
    val swipeThresholdPx = with(LocalDensity.current) { 80.dp.toPx() }

    // Keyed on the slug and previewUrl, so recomposition does not reload; a change of title alone
    // does not either.
    LaunchedEffect(ebookSlug, previewUrl) {
        viewModel.loadPdf(context, ebookSlug, previewUrl, title)
    }

    // Copied into a local val, so the null check inside the effect can smart-cast it.
    val pdfFile = uiState.pdfFile
    // Re-runs on each new file or page index. A newer key cancels the render in progress.
    LaunchedEffect(pdfFile, uiState.currentPageIndex) {
        if (pdfFile != null) {
            // The page renders on IO into its own state and is shown after the switch back; a
            // failed render keeps the page that was shown.
            val rendered = mutableStateOf<Bitmap?>(null)
            withContext(Dispatchers.IO) { renderPdfPage(pdfFile, uiState.currentPageIndex, rendered) }
            rendered.value?.let { pageBitmap.value = it }
        }
    }

    Scaffold(
        topBar = {
            BackTopAppBar(title = uiState.title, backButtonTag = "pdf_back_button", onBackClick = onBackClick)
        },
        bottomBar = {
            if (!uiState.isLoading && uiState.errorMessage == null && pageBitmap.value != null) {
                Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The previous button is disabled on the first page, index 0.
                        IconButton(
                            onClick = viewModel::onPreviousPage,
                            enabled = uiState.currentPageIndex > 0,
                            modifier = Modifier.testTag("pdf_prev_button")
                        ) {
                            Icon(Icons.AutoMirrored.Filled.NavigateBefore, contentDescription = "Halaman Sebelumnya")
                        }
                        // The index is zero-based and shown plus one; index 2 of 10 pages reads "3
                        // / 10".
                        Text(
                            text = "${uiState.currentPageIndex + 1} / ${uiState.totalPages}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.testTag("pdf_page_indicator")
                        )
                        // The next button is disabled on the last page; with 10 pages that is
                        // index 9, since 9 < 10 - 1 is false.
                        IconButton(
                            onClick = viewModel::onNextPage,
                            enabled = uiState.currentPageIndex < uiState.totalPages - 1,
                            modifier = Modifier.testTag("pdf_next_button")
                        ) {
                            Icon(Icons.AutoMirrored.Filled.NavigateNext, contentDescription = "Halaman Selanjutnya")
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            val bitmap = pageBitmap.value
            when {
                // The loading text shows the view model's download percentage, for example "Memuat
                // PDF... 40%".
                uiState.isLoading -> LoadingView(message = "Memuat PDF... ${uiState.downloadProgressPercent}%")
                uiState.errorMessage != null -> MessageView(
                    message = uiState.errorMessage ?: "",
                    actionLabel = "Coba Lagi",
                    onAction = { viewModel.retry(context) },
                    modifier = Modifier.testTag("pdf_error")
                )
                // pointerInput(Unit) never restarts on recomposition, so the handler keeps its
                // first arguments. The method references and remembered state holders stay the
                // same objects, so the handler still reads current values through them.
                // awaitEachGesture runs detectPageGestures once for each gesture in turn.
                bitmap != null -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .pointerInput(Unit) {
                            awaitEachGesture {
                                detectPageGestures(
                                    swipeThresholdPx = swipeThresholdPx,
                                    onNextPage = viewModel::onNextPage,
                                    onPreviousPage = viewModel::onPreviousPage,
                                    scale = scale,
                                    offsetX = offsetX,
                                    offsetY = offsetY
                                )
                            }
                        }
                ) {
                    // ContentScale.Fit first fits the whole page into the box. graphicsLayer then
                    // scales it by the shared factor about its centre and shifts it by the pan
                    // offsets in pixels, without another layout pass.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Halaman ${uiState.currentPageIndex + 1}",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                scaleX = scale.floatValue
                                scaleY = scale.floatValue
                                translationX = offsetX.floatValue
                                translationY = offsetY.floatValue
                            }
                            .testTag("pdf_page_image")
                    )
                }
            }
        }
    }
}
