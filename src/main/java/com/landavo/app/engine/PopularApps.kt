/*
 * Immutable lookup tables of package names and media folder names, with no state. isCurated
 * answers membership across two package sets, and whatsappMediaCategory maps a media subfolder
 * name to a user-facing category. OFFLINE_DOWNLOAD_APPS is a separate map keyed by package name.
 */
package com.landavo.app.engine

/**
 * 常见应用的策划清单:可扫描缓存的应用、由其他流程处理的应用、
 * WhatsApp 媒体目录分类,以及提供离线下载的应用。
 */
object PopularApps {

    /** 纳入缓存扫描的常见应用包名。 */
    val CACHED_APPS: Set<String> = setOf(
        "com.facebook.katana",
        "com.facebook.orca",
        "com.instagram.android",
        "com.twitter.android",
        "com.whatsapp",
        "org.telegram.messenger",
        "com.google.android.youtube",
        "com.google.android.apps.youtube.music",
        "com.android.chrome",
        "com.google.android.gm",
        "com.google.android.apps.maps",
        "com.google.android.apps.photos",
        "com.google.android.apps.docs",
        "com.android.vending",
        "com.spotify.music",
        "com.netflix.mediaclient",
        "com.ss.android.ugc.aweme",
        "com.smile.gifmaker",
        "com.sina.weibo",
        "com.taobao.taobao",
        "com.tmall.wireless",
        "com.jingdong.app.mall",
        "com.xingin.xhs",
        "tv.danmaku.bili",
        "com.netease.cloudmusic",
        "com.zhihu.android",
        "com.UCMobile",
        "com.tencent.mtt",
        "com.autonavi.minimap",
        "com.baidu.BaiduMap",
        "com.baidu.searchbox",
        "com.ss.android.article.news",
        "com.alibaba.android.rimet",
        "com.eg.android.AlipayGphone",
    )

    /** 由其他专门流程处理的应用,不在此清单中重复出现。 */
    val HANDLED_ELSEWHERE: Set<String> = setOf(TencentJunkSpec.WECHAT_PACKAGE, TencentJunkSpec.QQ_PACKAGE)

    /**
     * True for a package in either set, so "com.tencent.mm" counts as curated even though it is
     * absent from CACHED_APPS.
     */
    fun isCurated(pkg: String): Boolean = pkg in CACHED_APPS || pkg in HANDLED_ELSEWHERE

    /**
     * Same string as the Telegram entry in CACHED_APPS.
     */
    const val TELEGRAM_PACKAGE = "org.telegram.messenger"

    /** 不得清理的数据库与备份目录。 */
    private val PROTECTED_MEDIA_DIRS: Set<String> = setOf("Databases", "Backups")

    /** 媒体子目录名 → 面向用户的名称与说明。 */
    data class MediaCategory(val dirName: String, val label: String, val note: String)

    const val TELEGRAM_MEDIA_PREFIX = "Telegram "
    const val TELEGRAM_MEDIA_DIR = "Telegram"   // 媒体父目录

    /**
     * Every dirName is distinct even ignoring case, so at most one entry can match a lookup.
     */
    val WHATSAPP_MEDIA: List<MediaCategory> = listOf(
        MediaCategory("WhatsApp Images", "聊天图片", "删除后聊天中的图片无法再查看"),
        MediaCategory("WhatsApp Video", "聊天视频", "删除后聊天中的视频无法再播放"),
        MediaCategory("WhatsApp Voice Notes", "语音留言", "删除后语音无法再播放"),
        MediaCategory("WhatsApp Audio", "音频", "聊天音频文件"),
        MediaCategory("WhatsApp Documents", "文档", "聊天接收的文档,删除前请确认已另存"),
        MediaCategory("WhatsApp Stickers", "贴纸", "本地保存的贴纸"),
        MediaCategory("WhatsApp Animated Gifs", "动图", "聊天动图"),
        MediaCategory("Statuses", "好友动态", "好友状态缓存,24 小时自动过期"),
    )

    /**
     * 给媒体父目录下的一个子目录名,返回其类别(忽略大小写);
     * 受保护目录或未知目录返回 null。
     */
    fun whatsappMediaCategory(dirName: String): MediaCategory? {
        // This check is exact and case-sensitive. A spelling like "databases" still ends as null,
        // because no category carries that name.
        if (dirName in PROTECTED_MEDIA_DIRS) return null
        // For example, "whatsapp video" returns the "聊天视频" category, and "Sent" returns null.
        return WHATSAPP_MEDIA.firstOrNull { it.dirName.equals(dirName, ignoreCase = true) }
    }

    /** 提供离线下载的应用包名 → 离线内容名称。 */
    val OFFLINE_DOWNLOAD_APPS: Map<String, String> = mapOf(
        "com.google.android.youtube" to "离线视频",
        "com.google.android.apps.youtube.music" to "离线音乐",
    )
}
