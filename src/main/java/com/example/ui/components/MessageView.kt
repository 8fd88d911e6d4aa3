/*
 * Draws a full-area message with one button under it. The detail and reader screens use it for
 * load errors and pass a retry handler as onAction.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A centred message with one action under it, such as an error with "Coba Lagi".
 */
@Composable
fun MessageView(
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.error
) {
    // Like LoadingView, the caller's modifier comes before fillMaxSize, so callers can add their
    // own test tag, as "detail_error" and "pdf_error" do.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The text colour defaults to the theme's error colour, and a caller can pass another
        // colour for a message that is not an error.
        Text(
            text = message,
            style = MaterialTheme.typography.bodyLarge,
            color = color,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The button's tag is fixed, so two MessageViews on one screen cannot be told apart by it.
        Button(
            onClick = onAction,
            modifier = Modifier.testTag("message_action_button")
        ) {
            Text(actionLabel)
        }
    }
}
