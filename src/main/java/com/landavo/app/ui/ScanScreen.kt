/*
 * Shows what CleanViewModel publishes after a scan starts: while scanning, the progress message,
 * the bytes found and the groups so far; when done, each group with its items, every row a
 * checkbox, the buttons that keep only the safe items and clean the checked ones, the message a
 * clean leaves, and a hint when a scanner needed the Android folder's grant.
 */
package com.landavo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landavo.app.engine.formatBytes
import com.landavo.app.ui.CleanViewModel.UiState

/** 扫描结果页,顶栏带返回按钮。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(viewModel: CleanViewModel, onBack: () -> Unit) {
    // collectAsState subscribes to the view model's state flow, so every new UiState it publishes
    // recomposes this screen, and the when below picks the body by the state's subtype.
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("扫描结果") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // AppTest presses back by finding this content description, so changing
                        // the text breaks that test.
                        Icon(Icons.Rounded.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        when (val s = state) {
            is UiState.Scanning -> Column(
                Modifier.padding(padding).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // No progress value is passed, so the bar stays indeterminate for the whole scan.
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(s.message, style = MaterialTheme.typography.bodyMedium)
                Text("已发现 ${formatBytes(s.foundBytes)}", style = MaterialTheme.typography.titleLarge)
                // Each foundGroups entry destructures into a title and a byte count, drawn as a
                // name with its size at the row's end.
                s.foundGroups.forEach { (title, size) -> SizeRow(title, size) }
            }
            is UiState.Done -> DoneList(viewModel, s, Modifier.padding(padding))
            // Idle draws nothing in the body and leaves only the top bar.
            UiState.Idle -> Unit
        }
    }
}

/**
 * Lays a finished scan out as one lazy list: a header item with the buttons and messages, then for
 * each group a header row followed by its items, indented.
 */
@Composable
private fun DoneList(viewModel: CleanViewModel, s: UiState.Done, modifier: Modifier) {
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The buttons and messages form one lazy item, so they scroll away with the list instead
        // of staying pinned.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = viewModel::selectSafeOnly) { Text("只选安全项") }
                // Cleaning is disabled while busy, so a tap cannot start a second clean over a
                // running one; the safe-only button stays enabled.
                Button(onClick = viewModel::cleanSelected, enabled = !s.busy) { Text("清理所选") }
            }
            // A null message draws nothing; after a clean it holds the summary, e.g. the count
            // cleaned, the bytes freed and the failures, as ScanTest expects.
            s.message?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            // ScanTest finds this hint by its text when Android/data cannot be read directly.
            if (s.needSafGrant) {
                Text("在首页授予 Android 文件夹的访问权限后,可扫描更多应用数据",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Group ids and item keys all become keys of the same lazy list, so they must be unique
        // across the whole list; LazyColumn throws on a duplicate key.
        s.groups.forEach { g ->
            item(key = g.id) {
                // The header's box shows allChecked, so a partly checked group shows unticked;
                // ticking it passes the new state for the whole group to toggleGroup.
                CheckRow(g.allChecked, { viewModel.toggleGroup(g.id, it) }) {
                    Column(Modifier.weight(1f)) {
                        Text(g.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        if (g.subtitle.isNotEmpty()) Small(g.subtitle)
                    }
                    // Shows the checked bytes against the group's total, e.g. 1.0 KB checked of
                    // 3.0 KB as "1.0 KB / 3.0 KB".
                    Text("${formatBytes(g.selectedSize)} / ${formatBytes(g.totalSize)}",
                        style = MaterialTheme.typography.labelMedium)
                }
            }
            // Item rows are keyed by item.key; toggleItem gets the group id as well as the key.
            items(g.items, key = { it.key }) { item ->
                CheckRow(item.checked, { viewModel.toggleItem(g.id, item.key, it) },
                    Modifier.padding(start = 24.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(item.label, style = MaterialTheme.typography.bodyMedium)
                        Small(item.location)
                        // Empty notes are skipped, so a row has either two or three text lines.
                        if (item.note.isNotEmpty()) Small(item.note)
                    }
                    Text(formatBytes(item.size), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** A row that toggles as a whole, its checkbox first. */
@Composable
private fun CheckRow(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // toggleable makes the whole row one click target with checkbox semantics, so tests find a row
    // by its text and read its on/off state.
    Row(
        modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onCheckedChange leaves the box only drawing the state, so clicks anywhere in the
        // row, the box included, reach the row's toggleable.
        Checkbox(checked, onCheckedChange = null)
        // Content runs in RowScope, which is what lets callers give their text column weight(1f)
        // and push the size to the end.
        content()
    }
}

@Composable
private fun SizeRow(title: String, size: Long) {
    // The title takes the leftover width by its weight, which keeps the size at the right edge.
    Row(Modifier.fillMaxWidth()) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(formatBytes(size), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun Small(text: String) {
    // Secondary lines (subtitles, locations, notes) share this smaller, muted style.
    Text(text, style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}
