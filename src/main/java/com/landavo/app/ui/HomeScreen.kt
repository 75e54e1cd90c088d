/*
 * Renders the home screen: a storage usage card, banners for missing permissions, the scan button
 * and a static row of feature icons. HomeScreen asks the view model which grants exist each time
 * it recomposes and shows one banner per missing grant. Each banner launches a system activity
 * whose result callback asks the view model to refresh its permission state. Storage figures come
 * from StatFs through usageOf and feed both the ring and the per-volume bars. The scan button
 * starts the scan on the view model and then hands control to the caller through onScan.
 */
package com.landavo.app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.landavo.app.engine.formatBytes
import com.landavo.app.ui.components.ProgressRing
import java.io.File

/**
 * Entry composable of the screen; onScan and onSettings are navigation callbacks supplied by the
 * caller, while all permission and scan state lives in viewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: CleanViewModel, onScan: () -> Unit, onSettings: () -> Unit) {
    val ctx = LocalContext.current
    // Read so that permission changes trigger recomposition
    viewModel.permVersion
    // Both grant checks run again on every recomposition, so a banner disappears on the first
    // redraw after its grant is reported.
    val allFiles = viewModel.hasAllFilesAccess()
    val safGranted = viewModel.hasSafGrant()

    // Below API 30, the callback refreshes regardless of which runtime permissions were granted or
    // denied, so the view model stays the single judge of access.
    val legacyPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { viewModel.refreshPermissions() }

    // The settings screen returns no useful result, so the callback only re-reads the current
    // state once the user comes back.
    val manageAllLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.refreshPermissions() }

    // When the user cancels the folder picker, uri is null and nothing is recorded.
    val safLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> uri?.let { viewModel.onSafTreeGranted(it) } }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("LandaVo") },
            actions = {
                IconButton(onClick = onSettings) { Icon(Icons.Rounded.Settings, null) }
            }
        )
    }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            StorageOverviewCard()

            // On API 30 and above, storage access is granted from a settings screen rather than a
            // runtime dialog, hence the branch inside onClick.
            if (!allFiles) {
                PermissionBanner(
                    icon = Icons.Rounded.FolderOpen,
                    tint = Color(0xFF3E82F7),
                    title = "\u5b58\u50a8\u6743\u9650",
                    onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // If no screen takes the per-package intent, launching it throws and
                            // the generic all-files access settings screen is launched instead.
                            val direct = Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:${ctx.packageName}"))
                            runCatching { manageAllLauncher.launch(direct) }.onFailure {
                                manageAllLauncher.launch(
                                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                            }
                        } else {
                            legacyPermLauncher.launch(arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        }
                    }
                )
            }

            if (!safGranted) {
                PermissionBanner(
                    icon = Icons.Rounded.Android,
                    tint = Color(0xFF00C7BE),
                    title = "\u5e94\u7528\u7f13\u5b58\u6df1\u5ea6\u6e05\u7406",
                    subtitle = "\u6388\u6743\u300cAndroid\u300d\u76ee\u5f55",
                    onClick = {
                        val start = runCatching {
                            // Builds an initial location for the tree picker inside the primary
                            // volume's Android folder; if that fails, start is null and the picker
                            // opens at its default location.
                            DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents", "primary:Android")
                        }.getOrNull()
                        safLauncher.launch(start)
                    }
                )
            }

            Spacer(Modifier.height(4.dp))

            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // startScan runs before onScan, so the scan has already been requested when the
                // caller navigates away.
                GradientScanButton(onClick = { viewModel.startScan(); onScan() })
            }

            Spacer(Modifier.height(4.dp))
            FeatureStrip()

            Text(
                "\u7eaf\u672c\u5730\u6e05\u7406 \u00b7 \u4e0d\u8054\u7f51 \u00b7 \u4e0d\u4e0a\u4f20",
                modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Pill-shaped button that takes 82% of the width and 58dp of height, filled with a left-to-right
 * gradient from the theme's primary to tertiary colour; the whole box is the click target.
 */
@Composable
private fun GradientScanButton(onClick: () -> Unit) {
    val brush = Brush.horizontalGradient(
        listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary))
    Box(
        Modifier.fillMaxWidth(0.82f).height(58.dp)
            .background(brush, CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.AutoAwesome, null, tint = MaterialTheme.colorScheme.onPrimary)
            Spacer(Modifier.size(8.dp))
            Text("\u5f00\u59cb\u626b\u63cf",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun FeatureStrip() {
    // Display-only entries of icon, tint and label; none of them has a click handler.
    val items = listOf(
        Triple(Icons.Rounded.Chat, Color(0xFF07C160), "\u5fae\u4fe1"),
        Triple(Icons.Rounded.Forum, Color(0xFF12B7F5), "QQ"),
        Triple(Icons.Rounded.Apps, Color(0xFF3E82F7), "\u70ed\u95e8\u5e94\u7528"),
        Triple(Icons.Rounded.CleaningServices, Color(0xFF00C7BE), "\u7f13\u5b58"),
        Triple(Icons.Rounded.Image, Color(0xFFAF52DE), "\u7f29\u7565\u56fe"),
        Triple(Icons.Rounded.BugReport, Color(0xFFFF6482), "\u65e5\u5fd7"),
        Triple(Icons.Rounded.Movie, Color(0xFFFF9500), "\u5927\u6587\u4ef6"),
        Triple(Icons.Rounded.Delete, Color(0xFF8E8E93), "\u6b8b\u7559")
    )
    LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        // Items are addressed by index, and the Triple's first, second and third hold icon, tint
        // and label.
        items(items.size) { i ->
            val feature = items[i]
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The circle behind each icon uses the same tint at 18% alpha, so the icon stays
                // readable against it.
                Box(Modifier.size(44.dp).background(feature.second.copy(0.18f), CircleShape),
                    contentAlignment = Alignment.Center) {
                    Icon(feature.first, null, tint = feature.second)
                }
                Text(feature.third, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

@Composable
private fun StorageOverviewCard() {
    // remember has no keys, so both volumes are measured once while the card stays composed and
    // are not re-read after a clean.
    val system = remember { usageOf(Environment.getDataDirectory()) }
    val external = remember { usageOf(Environment.getExternalStorageDirectory()) }
    ElevatedCard(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            val frac = if (system.second > 0) (system.first / system.second.toFloat()) else 0f
            // The ring's progress is clamped to the 0 to 1 range before it is drawn.
            ProgressRing(frac.coerceIn(0f, 1f), modifier = Modifier.size(104.dp), stroke = 11.dp) {
                Text("${(frac * 100).toInt()}%", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.size(20.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The shared-storage bar appears only when that volume reports a size that differs
                // from internal storage; if both report 128 GB in total, only the internal bar is
                // shown.
                if (external.second > 0 && external.second != system.second)
                    StorageBar("\u5171\u4eab\u5b58\u50a8", external.first, external.second)
                StorageBar("\u5185\u90e8\u5b58\u50a8", system.first, system.second)
            }
        }
    }
}

/**
 * Returns the pair (used, total) in bytes for the volume holding dir.
 */
private fun usageOf(dir: File?): Pair<Long, Long> {
    // A null directory yields (0, 0), which the callers treat as unknown because they check total
    // > 0.
    dir ?: return 0L to 0L
    // Any StatFs failure also collapses to (0, 0), so the card still renders.
    return runCatching {
        val s = StatFs(dir.absolutePath)
        // Used is total minus available; for example, 64,000,000,000 total with 20,000,000,000
        // available gives (44,000,000,000, 64,000,000,000).
        val total = s.totalBytes
        (total - s.availableBytes) to total
    }.getOrDefault(0L to 0L)
}

@Composable
private fun StorageBar(label: String, used: Long, total: Long) {
    // Division is done in Double so Long operands do not truncate; for example, used 3 and total 4
    // give 0.75, and a zero total gives 0 rather than a division error.
    val frac = if (total > 0) (used.toDouble() / total).toFloat() else 0f
    Column {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Text("${formatBytes(used)} / ${formatBytes(total)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LinearProgressIndicator(progress = { frac },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(8.dp))
    }
}

/**
 * Card with a tinted icon, a title, an optional subtitle and an action button; only the button
 * triggers onClick, not the card itself.
 */
@Composable
private fun PermissionBanner(
    icon: ImageVector, tint: Color, title: String, subtitle: String? = null,
    actionText: String = "\u53bb\u6388\u6743", onClick: () -> Unit
) {
    ElevatedCard(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).background(tint.copy(0.14f), CircleShape),
                contentAlignment = Alignment.Center) { Icon(icon, null, tint = tint) }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // The subtitle line is omitted entirely when it is null, so single-line banners
                // keep their height.
                if (subtitle != null)
                    Text(subtitle, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Button(onClick = onClick) { Text(actionText) }
        }
    }
}
