package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivenex.technician.Graph
import com.mivenex.technician.db.QueuedPhoto
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GlassCard
import com.mivenex.technician.ui.theme.SpColors
import com.mivenex.technician.ui.theme.SpTopBar
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** The photos still waiting to upload, newest first, with their status; failed ones can be retried. */
@Composable
fun UploadQueueScreen() {
    val dao = Graph.db.queuedPhotoDao()
    val queue by remember { dao.queueFlow() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val waiting = queue.filter { it.status != QueuedPhoto.STATUS_UPLOADED }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SpTopBar(title = UploadQueueScreenLambdas.title) }
            IconButton(onClick = { scope.launch { dao.retryFailed() } }) { UploadQueueScreenLambdas.retryIcon() }
        }
        if (waiting.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Str.allPhotosUploaded, color = SpColors.slate)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(waiting, key = { it.id }) { photo ->
                    val (label, color) = when (photo.status) {
                        QueuedPhoto.STATUS_UPLOADING -> Str.uploading to SpColors.blue
                        QueuedPhoto.STATUS_FAILED -> Str.uploadFailed to SpColors.red
                        else -> Str.uploadPending to SpColors.amber
                    }
                    GlassCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(Str.kindPhoto(photo.kind), Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.SemiBold)
                            Text(label, color = color, style = MaterialTheme.typography.labelMedium)
                        }
                        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(photo.createdAt))
                        Text(Str.queuedAt(time), color = SpColors.slate, style = MaterialTheme.typography.bodySmall)
                        if (photo.attempts > 0) {
                            Text(Str.attempts(photo.attempts), color = SpColors.slate, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
