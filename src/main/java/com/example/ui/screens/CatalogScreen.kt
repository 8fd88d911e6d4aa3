package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Surface gives its content at least its own 38dp size, so this Box fills the circle and centres
 * the 20dp icon, leaving 9dp on each side ((38 - 20) / 2).
 */
val surfaceIconContent: @Composable () -> Unit = {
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
 * Horizontal padding is zero, so the circle starts flush with whatever holds this row; only 4dp is
 * added above and below.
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
            content = surfaceIconContent
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The onPrimary colour reads correctly only when this row sits on a primary-coloured
            // background.
            Text(
                text = "PUSTAKA DIGITAL",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
            // At 0.85 alpha the subtitle sits visually below the title.
            Text(
                text = "SEKOLAH HARAPAN",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
            )
        }
    }
}

/**
 * These lambdas read MaterialTheme when invoked, so the tint follows the caller's theme.
 */
val accountIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Default.AccountCircle,
        contentDescription = "Profil Akun",
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}

val refreshIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Refresh Catalog",
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}

/**
 * At 22dp this icon is slightly smaller than the 24dp account and refresh icons.
 */
val logoutIconContent: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Logout,
        contentDescription = "Keluar",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}
