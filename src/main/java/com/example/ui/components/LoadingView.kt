/*
 * Draws the full-area loading state used by the detail and reader screens: a spinner above a
 * message in a centred column. It keeps no state of its own, so the caller changes the text simply
 * by passing a new message.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A centred progress indicator with its message; it fills the space that it is given.
 */
@Composable
fun LoadingView(
    message: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so its size or placement constrains fillMaxSize and
    // the 24dp padding. The fixed "loading_view" tag lets tests find it on any screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp)
            .testTag("loading_view"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.height(16.dp))
        // Centred text keeps a message that wraps, such as the reader's percentage line, balanced
        // under the spinner.
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center
        )
    }
}
