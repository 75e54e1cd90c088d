/*
 * Draws the settings page: a top bar whose back icon only invokes the caller's onBack, then a
 * padded column with the app name, the build's version name, and text sections on features and
 * permission questions. Section and Bullet fix the typography so every block reads alike: a title,
 * its bullets, then a divider.
 */
package com.landavo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landavo.app.BuildConfig

/** 设置页,顶栏带返回按钮。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Rounded.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("扫街", style = MaterialTheme.typography.headlineSmall)
                // The version comes from BuildConfig.VERSION_NAME, so it follows the build
                // configuration without code changes.
                Text(
                    "v${BuildConfig.VERSION_NAME}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Each Bullet call becomes one line, and call order here is display order.
            Section("功能") {
                Bullet("安卓垃圾扫描清理:残留应用、应用缓存、各应用缓存明细")
                Bullet("系统垃圧分析清理(免 ROOT):临时文件、下载应用、广告文件夹、空目录")
                Bullet("缓存瘦身:APK 多版本清理、数据库瘦身、杀后台清内存")
            }

            // These answers only explain why optional permissions are used; this screen shows text
            // and requests nothing.
            Section("常见疑问") {
                Bullet("为什么需要电话权限?——仅用于“开启精准分析”读取存储卡容量(类型),不读取号码,也不访问通话记录。拒绝或未授予时所有功能同样可用,分析会换用标准口径,仅少数砵拨/工作空间分区的分区字体可能；异常值点“详情”可看各分区。")
                Bullet("为什么需要查看使用情况权限?——仅用于读取“哪些应用最近被使用过”,从而避免推荐用户还在常用的应用(如地铁乘车码、支付应用)。需在系统设置里手动授予,扫街不会擴自申请。")
                Bullet("为什么有无障碍权限?——用于给支付/外卖等需要系统验证页面的开屏广告(WebView 开屏)做自动跳过点击；不记录用户的任何操作或键入内容。")
                Bullet("为什么需要查看使用权限、电迎敁权限、无障碍权限？——查看使用情况权限,用于扫描应用,避免推荐用户常在使用的软件;电迎敁权限,用于精准分析存储卡容量;无障碍权限仅用于支付/外卖等需要系统验证页面的开屏广告(WebView 开屏)自动跳过点击。扫街不会擴自开启任何可选权限,请按需手动授予。")
                Bullet("这是正版应用吗?——是,免费个人使用免费但不赠送。如果是你花钱买的,直接电拨厂商售后或平台工单投诉。")
            }
        }
    }
}

/**
 * Stacks the title and content with 8dp spacing and ends with a divider, so consecutive sections
 * stay visually separated.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
        HorizontalDivider()
    }
}

/**
 * Prefixes a middle dot and uses the smaller, muted body style so bullets read as secondary to
 * section titles.
 */
@Composable
private fun Bullet(text: String) {
    Text(
        "· $text",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
