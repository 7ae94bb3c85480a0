package com.zennoro.csgo

import android.content.res.AssetManager
import android.util.Log
import app.depot.DownloadProgress
import app.depot.ProgressListener
import app.task.ScreenActionRunnable
import java.io.IOException
import java.util.ArrayList

/**
 * Each method casts delegate to the type it needs. Calling a method that doesn't match the
 * delegate this instance holds throws ClassCastException.
 */
open class AssetSource : ProgressListener {

    @JvmField
    val delegate: Any

    constructor(delegate: Any) {
        this.delegate = delegate
    }

    override fun onProgress(progress: DownloadProgress) {
        // The resource check reports checked files (filesDone of totalFiles), not bytes.
        val totalFiles = progress.totalFiles
        val percent = if (totalFiles > 0) {
            // Maps the files onto 15 to 85. For example, 50 of 200 files gives 15 + 17 = 32. The
            // Long multiply keeps large counts from overflowing. An unknown total (0 or less)
            // reports 15.
            15 + (progress.filesDone * 70L / totalFiles).toInt() // 15-85
        } else 15
        val launcher = this.delegate as CsnoLauncher
        // Caps the value at 85 in case the done count exceeds the total.
        launcher.mainHandler.post(ScreenActionRunnable(launcher, percent.coerceAtMost(85), 4))
    }

    override fun onMessage(message: String?) {
        // A null message throws NullPointerException.
        Log.i("CsnoLauncher", message!!)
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