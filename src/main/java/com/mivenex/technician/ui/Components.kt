/*
 * Turns job status strings into localized labels and palette colors, and draws them as pill-shaped
 * badges. StatusBadge uses statusLabel and statusColor, so both must recognise the same four
 * status values. PhotoRequirementChip shows whether a photo requirement is met. photoModel turns a
 * stored photo URI into something a composable can load: decoded bytes, an absolute URL, or the
 * original string.
 */
package com.mivenex.technician.ui

import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.ui.i18n.Str
import java.nio.ByteBuffer

/**
 * A data URI is decoded from the text after "base64,", or from an empty string if that marker is
 * missing. If decoding throws, the raw URI is returned instead. A path such as "/photos/1.jpg"
 * becomes TechApi.baseUrl followed by that path. Any other URI passes through unchanged.
 */
fun photoModel(uri: String): Any {
    return when {
        uri.startsWith("data:") -> {
            val base64 = uri.substringAfter("base64,", "")
            try {
                ByteBuffer.wrap(Base64.decode(base64, Base64.DEFAULT))
            } catch (e: Exception) {
                uri
            }
        }
        uri.startsWith("/") -> TechApi.baseUrl + uri
        else -> uri
    }
}

/**
 * An unrecognised status is shown as its raw string rather than being translated.
 */
fun statusLabel(status: String): String {
    return when (status) {
        "NOT_STARTED" -> Str.statusNotStarted
        "IN_PROGRESS" -> Str.statusInProgress
        "COMPLETED" -> Str.statusCompleted
        "AWAITING_APPROVAL" -> Str.statusAwaitingApproval
        else -> status
    }
}

/**
 * An unrecognised status falls back to the not-started color, while statusLabel still shows its
 * raw text.
 */
fun statusColor(status: String): Color {
    return when (status) {
        "NOT_STARTED" -> TechColors.StatusNotStarted
        "IN_PROGRESS" -> TechColors.StatusInProgress
        "COMPLETED" -> TechColors.StatusCompleted
        "AWAITING_APPROVAL" -> TechColors.StatusAwaitingApproval
        else -> TechColors.StatusNotStarted
    }
}

@Composable
fun StatusBadge(status: String, modifier: Modifier = Modifier) {
    // One color drives the text, a 15% alpha fill and a 25% alpha border. RoundedCornerShape(50)
    // rounds both ends fully.
    val color = statusColor(status)
    Text(
        text = statusLabel(status),
        style = MaterialTheme.typography.labelSmall,
        color = color,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.15f))
            .border(1.dp, color.copy(alpha = 0.25f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

@Composable
fun PhotoRequirementChip(label: String, count: Int, required: Boolean, modifier: Modifier = Modifier) {
    // An optional requirement always counts as met. A required one needs at least one photo:
    // required with count 0 is amber with a camera icon, and count 2 is green with a check.
    val ok = if (required) count > 0 else true
    val color = if (ok) TechColors.StatusCompleted else TechColors.StatusAwaitingApproval
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.15f))
            .border(1.dp, color.copy(alpha = 0.25f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null, so the icon itself is not described for accessibility
        // and the following text carries the meaning.
        Icon(
            if (ok) Icons.Filled.CheckCircle else Icons.Filled.PhotoCamera,
            null,
            modifier = Modifier.padding(end = 3.dp).size(14.dp),
            tint = color,
        )
        Text(
            // Label followed by the photo count, plus a marker when photos are required.
            text = buildString {
                append(label)
                append(" ")
                append(count)
                // The marker stays whenever the photos are required, even after the count meets
                // that requirement.
                if (required) append(Str.requiredParen)
            },
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
