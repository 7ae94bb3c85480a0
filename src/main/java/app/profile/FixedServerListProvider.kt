package app.profile

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Path
import android.graphics.Rect
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import card.CardHost
import card.RoundedBackground
import card.ShadowMath
import checks.Preconditions
import client.ClientScope
import clientplugin.ConfiguredPlugin
import clientplugin.PluginConfig
import clientplugin.RequestInterceptor
import clientplugin.RequiredCapability
import clientplugin.ResponseInterceptor
import com.zennoro.csgo.LayoutSnapshot
import common.PluginKey
import core.Capability
import `in`.galtano.javasteam.steam.discovery.IServerListProvider
import `in`.galtano.javasteam.steam.discovery.ServerRecord
import installer.InstallerCallback
import logging.Logger
import logging.LoggerFactory
import menus.MenuCallback
import menus.MenuModel
import net.TokenProvider
import plugins.ClientPlugin
import request.RequestPhases
import res.Styleables
import response.ResponsePhases
import shape.AbsoluteCorner
import shape.ShapeModel
import silentlog.SilentLogger
import theme.ThemeResources
import java.io.Serializable
import java.time.Instant
import java.util.ArrayList
import java.util.Collections

/**
 * Shared implementation behind several callbacks and providers; [mode] selects
 * the behaviour where it differs (mode 7 keeps the profile installer callbacks silent).
 */
open class FixedServerListProvider(val mode: Int) : InstallerCallback, IServerListProvider, MenuCallback, Capability,
    LoggerFactory, ClientPlugin {

    /**
     * Always runs in mode 12. The view is not kept.
     */
    constructor(view: RecyclerView) : this(12)

    private fun ignore() {}

    private fun ignoreResult(code: Int, data: Serializable) {}

    override fun getLogger(name: String): Logger {
        return SilentLogger.DEFAULT
    }

    /**
     * Mode 7 drops every result. Otherwise codes 6, 7 and 8 log at error level with data as the
     * cause, and all other codes log at debug level. Code 9 and unknown codes log an empty
     * message.
     */
    override fun onResultReceived(code: Int, data: Serializable?) {
        when (mode) {
            7 -> {
            }
            else -> {
                val message = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    // For codes 6 to 8, data must be null or a Throwable, or this cast throws
                    // ClassCastException.
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    /**
     * The block fills a fresh config. install later casts the returned object back to
     * ConfiguredPlugin.
     */
    override fun prepare(block: (PluginConfig) -> Unit): Any {
        val config = PluginConfig()
        block.invoke(config)
        return ConfiguredPlugin(config.primary, config.secondary, config.fallback)
    }

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {}

    override fun onProfileCompressed() {
        when (mode) {
            7 -> {
            }
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    override fun install(plugin: Any, scope: ClientScope) {
        // plugin must be the object returned by prepare, or this cast throws ClassCastException.
        val configured = plugin as ConfiguredPlugin
        val engine = scope.engine
        val capability = RequiredCapability
        // The same supported flag goes to both the request and the response interceptor.
        val supported = engine.supportedCapabilities.contains(capability)
        val requestInterceptor = RequestInterceptor(null, configured, supported)
        scope.requestPipeline.intercept(RequestPhases.RENDER, requestInterceptor)
        val responseInterceptor = ResponseInterceptor(null, configured, supported)
        scope.responsePipeline.intercept(ResponsePhases.TRANSFORM, responseInterceptor)
    }

    /**
     * Reads the first six WebSocket servers, so TokenProvider.webSocketServers needs at least six
     * entries. The result is shuffled again on every call.
     */
    override fun fetchServerList(): List<ServerRecord?>? {
        val urls: ArrayList<ServerRecord?> = ArrayList()
        val servers = TokenProvider.webSocketServers
        for (i in 0 until 6) {
            urls.add(ServerRecord.createWebSocketServer(servers[i]))
        }
        Collections.shuffle(urls)
        return urls
    }

    override fun getKey(): PluginKey {
        return ConfiguredPlugin.KEY
    }

    /**
     * Returns the current time on every call rather than a stored refresh time.
     */
    override fun getLastServerListRefresh(): Instant? {
        return Instant.now()
    }

    override fun onOpenSubMenu(menu: MenuModel): Boolean {
        return false
    }

    /**
     * Throws NameNotFoundException when no package with that name is installed.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(manager: PackageManager, packageName: String): Array<Signature>? {
        return manager.getPackageInfo(packageName, 64).signatures
    }

    fun accepts(text: CharSequence): Boolean {
        return false
    }

    /**
     * Pushes elevation and the card flags to the background only when one of them differs, then
     * recomputes bounds and redraws. Without compat padding the shadow padding is zero. Otherwise
     * each side is rounded up to whole pixels, so 2.3 becomes 3. Left matches right and top
     * matches bottom.
     */
    fun updateElevation(host: LayoutSnapshot, elevation: Float) {
        val background = host.background as RoundedBackground
        val card = host.card as CardHost
        val useCompatPadding = card.getUseCompatPadding()
        val preventCornerOverlap = card.getPreventCornerOverlap()
        if (elevation != background.elevation || background.compatPadding != useCompatPadding ||
            background.cornerOverlap != preventCornerOverlap
        ) {
            background.elevation = elevation
            background.compatPadding = useCompatPadding
            background.cornerOverlap = preventCornerOverlap
            background.updateBounds(null)
            background.invalidateSelf()
        }
        if (!card.getUseCompatPadding()) {
            host.setShadowPadding(0, 0, 0, 0)
            return
        }
        // Read after the update, so the padding uses the elevation just stored.
        val current = host.background as RoundedBackground
        val currentElevation = current.elevation
        val radius = current.radius
        val horizontal = Math.ceil(
            ShadowMath.horizontalPadding(currentElevation, radius, card.getPreventCornerOverlap()).toDouble()
        ).toInt()
        val vertical = Math.ceil(
            ShadowMath.verticalPadding(currentElevation, radius, card.getPreventCornerOverlap()).toDouble()
        ).toInt()
        host.setShadowPadding(horizontal, vertical, horizontal, vertical)
    }

    override fun updateServerList(servers: List<ServerRecord?>?) {}

    companion object {
        @JvmStatic
        fun createCalendarItemStyle(context: Context, styleResId: Int): FixedServerListProvider {
            // Rejects 0 before any attribute is read.
            Preconditions.checkArgument("Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0)
            val array = context.obtainStyledAttributes(styleResId, Styleables.CALENDAR_ITEM)
            // Attribute indices 0, 2, 1 and 3 are not in Rect order. They feed left, top, right
            // and bottom in that order.
            val left = array.getDimensionPixelOffset(0, 0)
            val top = array.getDimensionPixelOffset(2, 0)
            val right = array.getDimensionPixelOffset(1, 0)
            val bottom = array.getDimensionPixelOffset(3, 0)
            val insets = Rect(left, top, right, bottom)
            ThemeResources.getColorStateList(context, array, 4)
            ThemeResources.getColorStateList(context, array, 9)
            ThemeResources.getColorStateList(context, array, 7)
            array.getDimensionPixelSize(8, 0)
            ShapeModel.builder(context, array.getResourceId(5, 0), array.getResourceId(6, 0), AbsoluteCorner(0)).build()
            // Recycled after the last read. The array must not be touched after this.
            array.recycle()
            val style = FixedServerListProvider(11)
            // Checked after the array is recycled. Any negative inset throws here.
            Preconditions.checkNonNegative(insets.left)
            Preconditions.checkNonNegative(insets.top)
            Preconditions.checkNonNegative(insets.right)
            Preconditions.checkNonNegative(insets.bottom)
            return style
        }

        @JvmStatic
        fun createLinePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }
    }
}
