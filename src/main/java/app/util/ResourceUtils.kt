/*
 * Maps numeric download error codes and progress step numbers to display strings, and joins three
 * strings in order; each function is a stateless lookup exposed as static for Java callers.
 */
package app.util

/**
 * 工具类，提供下载错误名称、步骤标签和字符串拼接等辅助功能
 */
object ResourceUtils {
    /**
     * 获取下载错误名称
     *
     * @param code 错误代码
     * @return 错误名称
     */
    @JvmStatic
    fun getDownloadErrorName(code: Int): String {
        // Codes 1 to 12 map to fixed names; any other code, including 0 or negatives, returns the
        // four-letter text "null", not a null reference.
        return when (code) {
            1 -> "CM_UNREACHABLE"
            2 -> "ANON_LOGON_DENIED"
            3 -> "DEPOT_ACCESS_DENIED"
            4 -> "MANIFEST_CODE_DENIED"
            5 -> "MANIFEST_UNAVAILABLE"
            6 -> "NO_CONTENT_SERVER"
            7 -> "NETWORK"
            8 -> "MEMORY"
            9 -> "DISK_FULL"
            10 -> "IO"
            11 -> "VERIFY_FAILED"
            12 -> "INTERNAL"
            else -> "null"
        }
    }

    /**
     * 组合字符串
     */
    @JvmStatic
    fun concatStrings(str1: String, str2: String, str3: String): String {
        // Appends in argument order, so concatStrings("a", "b", "c") yields "abc".
        return StringBuilder()
            .append(str1)
            .append(str2)
            .append(str3)
            .toString()
    }

    /**
     * 获取步骤标签
     */
    @JvmStatic
    fun getStepLabel(step: Int): String {
        // Steps 1 to 7 map to Chinese progress labels; any other step throws NullPointerException
        // instead of returning a fallback label.
        return when (step) {
            1 -> "正在连接 Steam"
            2 -> "正在获取资源清单"
            3 -> "正在检查已有文件"
            4 -> "正在下载游戏资源"
            5 -> "正在校验文件"
            6 -> "正在解包界面资源"
            7 -> "下载完成"
            else -> throw NullPointerException()
        }
    }
}
