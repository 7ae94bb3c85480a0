package app.util

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.K2_2
import com.google.protobuf.P2_2
import com.google.protobuf.u3_2
import `in`.galtano.javasteam.base.PacketClientMsgProtobuf
import `in`.galtano.javasteam.protobufs.steamclient.Enums
import `in`.galtano.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient
import `in`.galtano.javasteam.protobufs.steamclient.SteammessagesBase
import `in`.galtano.javasteam.protobufs.steamclient.SteammessagesChatSteamclient
import `in`.galtano.javasteam.protobufs.steamclient.SteammessagesClientObjects
import `in`.galtano.javasteam.protobufs.steamclient.SteammessagesClientmetricsSteamclient
import `in`.galtano.javasteam.protobufs.steamclient.a_2
import mapping.ErrorMapper
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/**
 * 工具类，提供描述符查询、视图可见性处理和资源关闭等辅助功能
 */
object ResourceUtils {

    /**
     * 获取枚举描述符条目
     */
    fun getEnumsEntry(index: Int): Any {
        // The index is not range-checked, so an out-of-range value throws from the list lookup.
        return Enums.getDescriptor().l()[index]
    }

    /**
     * 获取认证描述符条目
     */
    fun getAuthEntry(index: Int): Any {
        return SteammessagesAuthSteamclient.getDescriptor().n()[index]
    }

    /**
     * 获取基础描述符条目
     */
    fun getBaseEntry(index: Int): Any {
        return SteammessagesBase.getDescriptor().n()[index]
    }

    /**
     * 获取聊天描述符条目
     */
    fun getChatEntry(index: Int): Any {
        return SteammessagesChatSteamclient.getDescriptor().n()[index]
    }

    /**
     * 获取客户端指标描述符条目
     */
    fun getClientMetricsEntry(index: Int): Any {
        return SteammessagesClientmetricsSteamclient.getDescriptor().n()[index]
    }

    /**
     * 获取客户端对象描述符条目
     */
    fun getClientObjectsEntry(index: Int): Any {
        return SteammessagesClientObjects.getDescriptor().n()[index]
    }

    /**
     * 获取生命周期影响名称
     *
     * @param type 生命周期影响代码
     * @return 生命周期影响名称
     */
    fun getTransitionName(type: Int): String {
        // Unknown codes return the literal text "null", not a null reference.
        return when (type) {
            1 -> "NONE"
            2 -> "ADDING"
            3 -> "REMOVING"
            else -> "null"
        }
    }

    /**
     * 获取视图可见性状态名称
     *
     * @param visibility 可见性状态码
     * @return 可见性状态名称
     */
    fun getVisibilityStateName(visibility: Int): String {
        return when (visibility) {
            1 -> "REMOVED"
            2 -> "VISIBLE"
            3 -> "GONE"
            4 -> "INVISIBLE"
            else -> "null"
        }
    }

    /**
     * 获取下载错误名称
     *
     * @param code 错误代码
     * @return 错误名称
     */
    fun getDownloadErrorName(code: Int): String {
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
     * 应用视图可见性设置
     *
     * @param view 目标视图
     * @param state 可见性状态
     */
    fun applyVisibility(view: View, state: Int) {
        // The mapped action is zero-based, one lower than the state codes in
        // getVisibilityStateName; an action outside 0 to 3 leaves the view unchanged.
        when (ErrorMapper.toVisibilityAction(state)) {
            0 -> {
                // REMOVED
                val container = view.parent as ViewGroup?
                if (container != null) {
                    // The message is built only when verbose FragmentManager logging is on, so
                    // string formatting is avoided otherwise.
                    if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                        Log.v(
                            "FragmentManager",
                            "SpecialEffectsController: Removing view $view from container $container"
                        )
                    }
                    container.removeView(view)
                }
            }
            1 -> {
                // VISIBLE
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view $view to VISIBLE")
                }
                view.visibility = View.VISIBLE
            }
            2 -> {
                // GONE
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view $view to GONE")
                }
                view.visibility = View.GONE
            }
            3 -> {
                // INVISIBLE
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view $view to INVISIBLE")
                }
                view.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * 映射视图可见性状态
     *
     * @param visibility 视图可见性设置
     * @return 映射后的状态码
     */
    fun mapVisibilityState(visibility: Int): Int {
        return when (visibility) {
            // These codes match getVisibilityStateName: 2 is VISIBLE, 4 is INVISIBLE and 3 is
            // GONE; code 1, REMOVED, is never returned from a plain View state.
            View.VISIBLE -> 2
            View.INVISIBLE -> 4
            View.GONE -> 3
            else -> throw IllegalArgumentException(a_2.d(visibility, "Unknown visibility "))
        }
    }

    /**
     * 获取视图最终可见性状态
     *
     * @param view 目标视图
     * @return 可见性状态码
     */
    fun getFinalVisibilityState(view: View): Int {
        // A view that is fully transparent but still VISIBLE is reported as 4, the INVISIBLE code,
        // so zero alpha counts the same as hidden.
        return if (view.alpha == 0f && view.visibility == View.VISIBLE) {
            4
        } else {
            mapVisibilityState(view.visibility)
        }
    }

    /**
     * 关闭资源
     */
    fun closeResource(resource: AutoCloseable?) {
        // Branches are tested in order, and the parameter is typed AutoCloseable?, so every
        // non-null value matches the first branch and is closed directly; a null value falls
        // through to the final else and throws IllegalArgumentException.
        when (resource) {
            is AutoCloseable -> resource.close()
            is ExecutorService -> {
                // 不要关闭通用线程池
                if (resource === ForkJoinPool.commonPool()) return

                var terminated = resource.isTerminated
                if (!terminated) {
                    var interrupted = false
                    resource.shutdown()

                    while (!terminated) {
                        try {
                            // Each wait lasts up to one day, and the loop repeats until the
                            // executor reports termination, so this call can block the caller for
                            // as long as tasks keep running.
                            terminated = resource.awaitTermination(1L, TimeUnit.DAYS)
                        } catch (e: InterruptedException) {
                            // Only the first interrupt escalates to shutdownNow; later interrupts
                            // are absorbed and the loop goes on waiting for running tasks to
                            // finish.
                            if (!interrupted) {
                                resource.shutdownNow()
                                interrupted = true
                            }
                        }
                    }

                    // 如果被中断过，设置中断标志
                    if (interrupted) {
                        // The interrupt status is restored after waiting, so a caller that checks
                        // it still sees that an interrupt arrived.
                        Thread.currentThread().interrupt()
                    }
                }
            }

            is TypedArray -> resource.recycle()
            is MediaMetadataRetriever -> resource.release()
            is MediaDrm -> resource.release()
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * 构建字符串缓冲区
     */
    fun buildStrings(str1: String, str2: String, str3: String): StringBuilder {
        return StringBuilder()
            .append(str1)
            .append(str2)
            .append(str3)
    }

    /**
     * 构建带整数的字符串缓冲区
     */
    fun buildWithInt(value: Int, str1: String, str2: String): StringBuilder {
        return StringBuilder()
            .append(str1)
            .append(value)
            .append(str2)
    }

    /**
     * 组合字符串
     */
    fun concatStrings(str1: String, str2: String, str3: String): String {
        return StringBuilder()
            .append(str1)
            .append(str2)
            .append(str3)
            .toString()
    }

    /**
     * 组合带整数的字符串
     */
    fun concatWithInt(value: Int, str1: String, str2: String): String {
        return StringBuilder()
            .append(str1)
            .append(value)
            .append(str2)
            .toString()
    }

    /**
     * 验证非空对象
     */
    fun rejectNonNull(obj: Any?) {
        // Only null passes; any non-null value throws ClassCastException.
        if (obj != null) {
            throw ClassCastException()
        }
    }

    /**
     * 检查活动状态
     */
    fun isActiveState(state: Int): Boolean {
        // Codes outside 1 to 4 throw NullPointerException instead of returning false.
        return when (state) {
            1 -> false
            2 -> true
            3 -> true
            4 -> false
            else -> throw NullPointerException()
        }
    }

    /**
     * 获取步骤标签
     */
    fun getStepLabel(step: Int): String {
        // Step codes run from 1 to 7 in download order; any other value throws
        // NullPointerException.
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

    /**
     * 混合两个哈希码
     */
    fun hashCombine(obj1: Int, obj2: Int, product: Int): Int {
        // Integer overflow wraps silently; for example (3 + 4) * 31 = 217.
        return (obj1.hashCode() + obj2) * product
    }

    /**
     * 混合三个哈希码
     */
    fun mixInts(obj1: Int, obj2: Int, product: Int, sum: Int): Int {
        // For example, with 2, 3, 4 and a sum of 5, the result is 5 * (2 * 3 + 4) = 50.
        return sum * (obj1 * obj2 + product)
    }

    /**
     * 混合字符串哈希
     */
    fun hashStringMix(hash1: Int, str: String, multiplier: Int): Int {
        return (hash1 + str.hashCode()) * multiplier
    }

    /**
     * 写入字符串元素
     */
    fun writeStringElement(list: List<*>, index: Int, stream: CodedOutputStream, fieldNumber: Int, addend: Int, multiplicand: Int): Int {
        K2_2.writeString(stream, fieldNumber, list[index])
        // The returned value is addend + multiplicand, whatever was written to the stream.
        return addend + multiplicand
    }

    /**
     * 计算字符串元素大小
     */
    fun sizeOfStringElement(index: Int, list: List<*>, baseSize: Int): Int {
        // Only the string's encoded length is added to baseSize; the field tag size is not
        // included.
        return K2_2.computeStringSizeNoTag(list[index]) + baseSize
    }

    /**
     * 写入int64元素
     */
    fun writeInt64Element(list: P2_2, index: Int, stream: CodedOutputStream, fieldNumber: Int, addend: Int, multiplicand: Int): Int {
        stream.m0(fieldNumber, list.j(index))
        return addend + multiplicand
    }

    /**
     * 计算int64元素大小
     */
    fun sizeOfInt64Element(list: P2_2, index: Int, baseSize: Int): Int {
        return CodedOutputStream.Y(list.j(index)) + baseSize
    }

    /**
     * 计算无符号int32元素大小
     */
    fun sizeOfUInt32Element(list: u3_2, index: Int, baseSize: Int): Int {
        return CodedOutputStream.a0(list.j(index)) + baseSize
    }

    /**
     * 写入无符号int32元素
     */
    fun writeUInt32Element(list: u3_2, index: Int, stream: CodedOutputStream, fieldNumber: Int, addend: Int, multiplicand: Int): Int {
        stream.x0(fieldNumber, list.j(index))
        return addend + multiplicand
    }

    /**
     * 写入元素
     */
    fun writeFixedElement(list: P2_2, index: Int, stream: CodedOutputStream, fieldNumber: Int, addend: Int, multiplicand: Int): Int {
        stream.v0(fieldNumber, list.j(index))
        return addend + multiplicand
    }

    /**
     * 验证输入参数
     */
    fun hashCheckedParams(param1: String, param2: String, param3: PacketClientMsgProtobuf, param4: String): Int {
        // Only the first parameter affects the result; the other three are accepted but not read.
        return param1.hashCode()
    }
}
