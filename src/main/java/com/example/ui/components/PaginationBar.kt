/*
 * Draws a bottom bar with previous and next arrows around a "Halaman X dari Y" label, driven
 * entirely by the supplied ApiMeta. It keeps no state: a click only reports the target page
 * through onPageChange. The caller must load that page and pass back updated meta before the label
 * and button states change. Nothing is drawn when meta is null or there is only one page.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.ApiMeta

@Composable
fun PaginationBar(
    meta: ApiMeta?,
    onPageChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early emits no UI at all, so the bar takes no space; for example, lastPage 1 or 0
    // hides it.
    if (meta == null || meta.lastPage <= 1) return

    // Both click lambdas and the enabled and tint checks use these same values from this
    // composition.
    val currentPage = meta.currentPage
    val lastPage = meta.lastPage

    // navigationBarsPadding keeps the buttons above the system navigation bar, and the test tags
    // let UI tests find the bar.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .testTag("pagination_bar"),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Previous Page Button
            IconButton(
                onClick = { onPageChange(currentPage - 1) },
                modifier = Modifier
                    .size(44.dp)
                    .testTag("pagination_prev_button"),
                enabled = currentPage > 1
            ) {
                // The tint follows the enabled rule, so on page 1 the back arrow fades to outline
                // at 30% alpha.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBackIos, 
                    contentDescription = "Halaman Sebelumnya", 
                    modifier = Modifier.size(18.dp),
                    tint = if (currentPage > 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                )
            }

            // Page Indicators
            Text(
                text = "Halaman $currentPage dari $lastPage",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )

            // Next Page Button
            IconButton(
                onClick = { onPageChange(currentPage + 1) },
                modifier = Modifier
                    .size(44.dp)
                    .testTag("pagination_next_button"),
                enabled = currentPage < lastPage
            ) {
                // With currentPage 5 of lastPage 5, this button is disabled and faded, so it never
                // sends 6 to onPageChange.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForwardIos, 
                    contentDescription = "Halaman Selanjutnya", 
                    modifier = Modifier.size(18.dp),
                    tint = if (currentPage < lastPage) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                )
            }
        }
    }
}
