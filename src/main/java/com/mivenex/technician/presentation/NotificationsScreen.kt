package com.mivenex.technician.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivenex.technician.Graph
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.data.TechNotification
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GlassCard
import com.mivenex.technician.ui.theme.SpColors
import kotlinx.coroutines.launch

/** The technician's notifications in the server's order; opening an unread one marks it read. */
@Composable
fun NotificationsScreen() {
    var notifications by remember { mutableStateOf<List<TechNotification>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        try {
            notifications = Graph.repository.getNotifications()
        } catch (e: TechApi.UnauthorizedException) {
            // The session has ended; the app returns to sign-in.
        } catch (e: Exception) {
            error = e.message
        }
    }

    fun open(n: TechNotification) {
        if (n.read) return
        scope.launch {
            try {
                Graph.repository.markNotificationRead(n.id)
                notifications = notifications?.map { if (it.id == n.id) it.copy(read = true) else it }
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        NotificationsScreenSingletons.topBar()
        error?.let { Text("${Str.couldNotRefresh}: $it", Modifier.padding(horizontal = 16.dp), color = SpColors.red) }
        val list = notifications
        if (list != null && list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Str.noNotifications, color = SpColors.slate)
            }
        } else if (list != null) {
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list, key = { it.id }) { n ->
                    GlassCard(Modifier.fillMaxWidth(), onClick = { open(n) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (!n.read) {
                                Box(Modifier.size(8.dp).background(SpColors.blue, CircleShape))
                                Spacer(Modifier.width(8.dp))
                            }
                            Text(
                                n.title,
                                color = if (n.read) SpColors.slate else Color.White,
                                fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold,
                            )
                        }
                        Text(n.message, color = if (n.read) SpColors.slateDim else SpColors.slate, style = MaterialTheme.typography.bodySmall)
                        Text(n.createdAt, color = SpColors.slateDim, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
