/*
 * Shows an update notice built from an AppVersionInfo: a version line, an optional message, a
 * download button and, for an optional update, a "Nanti" button. The caller decides whether the
 * dialog is composed at all, so onDismiss must remove it. Whether the dialog can be dismissed
 * depends only on forceUpdate.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.AppVersionInfo

/**
 * A forced update has no "Nanti" and ignores Back and taps outside, so it cannot be closed.
 */
@Composable
fun UpdateDialog(
    versionInfo: AppVersionInfo,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This one flag controls Back, taps outside and whether the later button is shown.
    val dismissible = !versionInfo.forceUpdate
    // onDismissRequest is still passed, but for a forced update both DialogProperties are false,
    // so Back and outside taps never call it.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible
        ),
        modifier = Modifier.testTag("update_dialog"),
        title = { Text(versionInfo.title ?: "Pembaruan Tersedia") },
        text = {
            Column {
                Text(
                    text = "Versi ${versionInfo.versionName}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The spacer sits inside the let, so no gap is left when there is no message.
                versionInfo.message?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = it, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    versionInfo.downloadUrl?.let {
                        // With a null downloadUrl the button does nothing. In both cases the
                        // dialog stays open, so a forced update keeps blocking the app after the
                        // user taps it.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    }
                },
                modifier = Modifier.testTag("update_download_button")
            ) {
                Text("Unduh Pembaruan")
            }
        },
        dismissButton = if (dismissible) {
            {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("update_later_button")
                ) {
                    Text("Nanti")
                }
            }
        } else null
    )
}
