package com.zennoro.csgo

import android.content.res.AssetManager
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.ActionMenuView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.profile.FixedServerListProvider
import bytes.ByteSink
import chartree.CharNode
import common.ValueMap
import coordinator.ChildLayoutParams
import datasink.DataSink
import http.ParametersBuilder
import http.RequestMethod
import http.UrlCodec
import http.ValuesBuilder
import menus.CascadingPopup
import menus.HoverOpenTask
import menus.MenuCallback
import menus.MenuEntry
import menus.MenuModeCallback
import menus.MenuModel
import menus.PopupInfo
import menus.Submenu
import app.depot.DownloadProgress
import app.depot.ProgressListener
import registry.DefinitionRegistry
import stringvalues.ValueMaps
import support.Results
import tasks.LauncherTask
import text.TextWriter
import widget.ActionPresenter
import widget.HoverListener
import widget.PageListener
import widget.ToolbarMenuCallbacks
import windowing.InsetsListener
import windowing.WindowInsetsState
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayList
import java.util.Objects

/**
 * Each method casts delegate to the type it needs. Calling a method that doesn't match the
 * delegate this instance holds throws ClassCastException.
 */
open class AssetSource : ProgressListener, HoverListener, MenuCallback, MenuModeCallback, PageListener, DataSink,
    ParametersBuilder, InsetsListener {

    val delegate: Any

    constructor(delegate: Any) {
        this.delegate = delegate
    }

    /**
     * Kind 13 backs the ByteSink writers. Every other kind gets a DefinitionRegistry.
     */
    constructor(kind: Int) {
        var delegate: Any?
        if (kind != 13) {
            delegate = DefinitionRegistry()
        } else {
            delegate = ByteSink()
        }
        this.delegate = delegate
    }

    override fun entries(): Set<*> {
        return (ValueMaps.build(this.delegate as ValuesBuilder) as ValueMap).entries()
    }

    override fun names(): Set<String> {
        val encodedNames = (this.delegate as ValuesBuilder).map.keys
        // Keys are stored encoded and decoded here. Two encoded keys that decode to the same text
        // become a single name.
        return encodedNames.map { UrlCodec.decode(it, 0, 0, 15) }.toSet()
    }

    override fun getAll(name: String): List<String>? {
        // The name is encoded first because appendAll stores names encoded. Returns null when the
        // name is absent.
        val encodedName = UrlCodec.encode(name, false)
        val values = (this.delegate as ValuesBuilder).getAll(encodedName) ?: return null
        return values.map { UrlCodec.decode(it, 0, 0, 11) }
    }

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        // Closing a submenu closes its whole root menu before the callback hears of it.
        if (menu is Submenu) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val callback = (this.delegate as ActionPresenter).callback
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing)
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {
        val callback = (this.delegate as ActionMenuView).mMenuBuilderCallback
        if (callback != null) {
            callback.onMenuModeChange(menu)
        }
    }

    override fun appendAll(values: List<String>, name: String) {
        val encodedName = UrlCodec.encode(name, false)
        val encodedValues = values.map { UrlCodec.encode(it, true) }
        (this.delegate as ValuesBuilder).appendAll(encodedValues, encodedName)
    }

    override fun onApplyInsets(view: View, insets: WindowInsetsState): WindowInsetsState {
        val layout = this.delegate as CoordinatorLayout
        // Equal insets skip all work, including the layout request.
        if (!Objects.equals(layout.mLastInsets, insets)) {
            layout.mLastInsets = insets
            val hasTopInset = insets.topInset() > 0
            layout.mDrawStatusBarBackground = hasTopInset
            // The layout draws only when there is a top inset or a background.
            layout.setWillNotDraw(!hasTopInset && layout.background == null)
            val impl = insets.impl
            if (!impl.isConsumed()) {
                // stops early once the insets are consumed
                val childCount = layout.childCount
                for (i in 0 until childCount) {
                    val child = layout.getChildAt(i)
                    if (child.fitsSystemWindows && (child.layoutParams as ChildLayoutParams).behavior != null &&
                        impl.isConsumed()
                    ) {
                        break
                    }
                }
            }
            layout.requestLayout()
        }
        return insets
    }

    override fun onPageStateChanged(state: Int) {}

    override fun onOpenSubMenu(menu: MenuModel): Boolean {
        val presenter = this.delegate as ActionPresenter
        // The presenter's own menu is never opened as a submenu.
        if (menu === presenter.menu) {
            return false
        }
        // menu must be a Submenu with a non-null item, or this throws.
        Objects.requireNonNull((menu as Submenu).item)
        val callback = presenter.callback
        if (callback != null) {
            return callback.onOpenSubMenu(menu)
        }
        return false
    }

    override fun onPageScrolled(position: Int, offset: Float) {}

    override fun onProgress(progress: DownloadProgress) {
        val totalBytes = progress.totalBytes
        val percent = if (totalBytes > 0) {
            // Maps the bytes onto 15 to 85. For example, 50 of 200 bytes gives 15 + 17 = 32. The
            // Long multiply keeps large sizes from overflowing. An unknown total (0 or less)
            // reports 15.
            15 + (progress.downloadedBytes * 70L / totalBytes).toInt() // 15-85
        } else 15
        val launcher = this.delegate as CsnoLauncher
        // Caps the value at 85 in case downloaded bytes exceed the total.
        launcher.mainHandler.post(LauncherTask(launcher, percent.coerceAtMost(85), 4))
    }

    override fun onItemHoverEnter(menu: MenuModel, item: MenuEntry) {
        val popup = this.delegate as CascadingPopup
        val handler = popup.handler
        // Cancels every pending hover task, not only those for this menu.
        handler.removeCallbacksAndMessages(null)
        val showing = popup.showingMenus
        val size = showing.size
        var index = -1
        for (i in 0 until size) {
            if (menu === (showing.get(i) as PopupInfo).menu) {
                index = i
                break
            }
        }
        if (index == -1) {
            return
        }
        // next is the popup after the hovered one, or null when the hovered popup is last.
        index++
        val next = if (index < showing.size) showing.get(index) as PopupInfo else null
        val task = HoverOpenTask(this, next, item, menu)
        val time = SystemClock.uptimeMillis() + 200L
        // Runs 200 ms later. Using menu as the token lets onItemHoverExit cancel just this menu's
        // task.
        popup.handler.postAtTime(task, menu, time)
    }

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val listener = (this.delegate as ActionMenuView).mOnMenuItemClickListener
        if (listener != null) {
            for (provider in (listener as ToolbarMenuCallbacks).toolbar.menuHost.providers) {
                // Dispatch stops at the first provider that handles the item.
                if (provider.manager.dispatchItemSelected()) {
                    return true
                }
            }
        }
        return false
    }

    override fun onMessage(message: String?) {
        // A null message throws NullPointerException.
        Log.i("CsnoLauncher", message!!)
    }

    override fun onItemHoverExit(menu: MenuModel, item: MenuEntry) {
        (this.delegate as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    override fun consume(data: ByteArray, offset: Int, length: Int) {
        val digests = this.delegate as Array<MessageDigest>
        for (digest in digests) {
            digest.update(data, 0, length)
        }
    }

    override fun onPageSelected(position: Int) {}

    override fun consume(buffer: ByteBuffer) {
        val position = buffer.position()
        for (digest in this.delegate as Array<MessageDigest>) {
            (buffer as Buffer).position(position)
            digest.update(buffer)
        }
    }

    fun writeHeader(name: String, value: String) {
        val sink = this.delegate as ByteSink
        TextWriter.append(sink, name)
        TextWriter.append(sink, ": ")
        TextWriter.append(sink, value)
        // Ends the header line with CR LF.
        sink.writeByte(13.toByte())
        sink.writeByte(10.toByte())
    }

    fun writeDefinition(definition: FixedServerListProvider) {
        Results.verify((this.delegate as DefinitionRegistry).register(definition))
    }

    fun writeRequestLine(method: RequestMethod, uri: String, version: String) {
        val sink = this.delegate as ByteSink
        TextWriter.writeText(sink, method.value, 0, 14)
        // The request line is method, uri and version separated by single spaces and ended by CR
        // LF.
        sink.writeByte(32.toByte())
        TextWriter.writeText(sink, uri, 0, 14)
        sink.writeByte(32.toByte())
        TextWriter.writeText(sink, version, 0, 14)
        sink.writeByte(13.toByte())
        sink.writeByte(10.toByte())
    }

    fun search(
        term: CharSequence,
        offset: Int = 0,
        endIndex: Int = term.length,
        ignoreCase: Boolean = false,
        acceptLeafMatches: (Char, Int) -> Boolean
    ): List<Any?>? {
        // An empty term is rejected even when offset and endIndex would allow it.
        require(term.length != 0) { "Couldn't search in char tree for empty string" }

        var current = this.delegate as CharNode
        var i = offset
        while (i < endIndex) {
            val char = term.get(i) // get -> charAt
            val charEntry = char.code
            // A true result stops the walk and returns the results at the node reached so far.
            if (acceptLeafMatches.invoke(char, charEntry) == true) break

            val children = current.children
            // Tries the exact char first, then its lowercase form when ignoreCase is set. A miss
            // returns an empty list, not null.
            current = children.get(charEntry)
                ?: (if (ignoreCase) children.get(char.lowercaseChar().code) else null)
                ?: return emptyList()
            i++
        }

        // Null when the reached node holds no results.
        val result = current.results as List<Any?>?
        return result
    }

    @Throws(IOException::class)
    fun collectOverlayFiles(prefix: String, out: ArrayList<String?>) {
        // An empty prefix lists the overlay root itself.
        val path = if (prefix.isEmpty()) "csno_overlay"
        else "csno_overlay/" + prefix
        val children = (this.delegate as AssetManager).list(path)

        if (children == null || children.size == 0) {
            // Dead end — either no relative path yet, or a leaf file.
            if (prefix.isNotEmpty()) out.add(prefix)
            return
        }

        for (child in children) {
            // Child names are joined with "/", the separator AssetManager paths use.
            val rel = if (prefix.isEmpty()) child else prefix + "/" + child
            collectOverlayFiles(rel, out)
        }
    }
}
