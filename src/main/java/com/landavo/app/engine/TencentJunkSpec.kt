/*
 * Maps a WeChat or QQ subdirectory name to a cleanup category carrying a label, a warning note and
 * a default-selection flag. Each app's list is indexed once by lowercased dirName, and the lookups
 * lowercase their argument before reading that index, so matching ignores case and unknown names
 * give null.
 */
package com.landavo.app.engine

/**
 * 腾讯系(微信/QQ)垃圾目录清单,按目录名映射为具体的清理分类。
 */
object TencentJunkSpec {

    const val QQ_PACKAGE = "com.tencent.mobileqq"
    const val WECHAT_PACKAGE = "com.tencent.mm"

    /**
     * Several entries share one label, such as the two mini-program caches, so dirName rather than
     * label identifies an entry.
     */
    data class Category(
        /** 子目录名,查找时忽略大小写 */
        val dirName: String,
        val label: String,
        val note: String,
        /** 默认勾选(仅对缓存/日志类标 true, 对应用户数据类一律 false) */
        val safe: Boolean
    )

    val WECHAT = listOf(
        Category("sfs", "微信资源缓存", "字体、皮肤等资源缓存,可安全清理", true),
        Category("appbrand", "小程序缓存", "微信小程序运行缓存", true),
        Category("waclkg", "小程序缓存", "微信小程序缓存", true),
        Category("xlog", "微信日志", "微信运行日志(Mars-Xlog),可安全清理", true),
        Category("log", "微信日志", "微信运行日志,可安全清理", true),
        Category("image2", "聊天图片", "删除后聊天中的图片将无法再查看", false),
        Category("video2", "聊天视频", "删除后聊天中的视频将无法再播放", false),
        Category("voice2", "聊天语音", "删除后聊天中的语音将无法再播放", false),
        Category("emoji", "表情", "删除后本地保存的表情将丢失", false),
        Category("attachment", "接收的文件", "聊天接收的文件,删除前请确认已另存", false),
        Category("attachment2", "接收的文件", "聊天接收的文件,删除前请确认已另存", false),
        Category("Download", "聊天收发文件", "聊天收发的文件,删除前请确认已另存", false)
    )

    val QQ = listOf(
        Category("cache", "QQ 缓存", "缓存目录,可安全清理", true),
        Category("thumb", "聊天缩略图", "聊天图片缩略图缓存", true),
        Category("xlog", "QQ 日志", "运行日志,可安全清理", true),
        Category("log", "QQ 日志", "运行日志,可安全清理", true),
        Category("video", "聊天视频", "删除后聊天中的短视频将无法再播放", false),
        Category("emoji", "表情", "删除后本地表情将丢失", false),
        Category("ptt", "聊天语音", "删除后聊天语音将无法再播放", false),
        Category("image", "聊天图片", "删除后聊天图片将无法再查看", false),
        Category("Doc", "接收的文件", "聊天接收的文件,删除前请确认已另存", false)
    )

    /**
     * associateBy keeps the last entry when two dirNames lowercase to the same key, so a new entry
     * differing only in case would replace the earlier one.
     */
    private val WECHAT_BY_DIR = WECHAT.associateBy { it.dirName.lowercase() }
    private val QQ_BY_DIR = QQ.associateBy { it.dirName.lowercase() }

    /**
     * Example: "XLOG" lowercases to "xlog" and returns the WeChat log category, while "xlog2"
     * returns null.
     */
    fun wechatCategory(dirName: String): Category? =
        WECHAT_BY_DIR[dirName.lowercase()]

    fun qqCategory(dirName: String): Category? =
        QQ_BY_DIR[dirName.lowercase()]
}
