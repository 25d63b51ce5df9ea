/*
 * Copies bundled assets into the app's internal files directory, keeping their relative paths.
 * copyFileOrDir walks the asset tree recursively. A path whose listing is empty goes to copyFile.
 * Any other path gets a matching directory, and then each child path is visited. Errors are logged
 * under the caller's tag and never thrown, so a failed copy is visible only in the log.
 */
package com.torrelio.dvcanura.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object CustomFileUtils {
    @JvmStatic
    fun copyFileOrDir(context: Context, path: String, tag: String) {
        val assets = context.assets
        try {
            // AssetManager.list returns an empty array for a plain file, which is how files are
            // told apart from directories here.
            val files = assets?.list(path)!!
            if (files.isEmpty()) {
                copyFile(context, path, tag)
            } else {
                val fullPath = context.filesDir.absolutePath + File.separator + path
                val dir = File(fullPath)
                // mkdir creates only one level; it works because the recursion has already created
                // each parent directory.
                if (!dir.exists()) dir.mkdir()
                for (i in files.indices) {
                    copyFileOrDir(context, path + "/" + files[i], tag)
                }
            }
        } catch (e: IOException) {
            Log.e(tag, "copyFileOrDir exception: " + e.message)
        } catch (e: java.lang.Exception) {
            Log.e(tag, "copyFileOrDir exception: " + e.message)
        }
    }

    @JvmStatic
    fun copyFile(context: Context, filename: String, tag: String) {
        val assetManager = context.assets
        val inStream: InputStream
        val outStream: OutputStream
        try {
            inStream = assetManager.open(filename)
            val newFileName =
                    context.filesDir.absolutePath + File.separator + filename
            outStream = FileOutputStream(newFileName)
            val buffer = ByteArray(1024)
            var read: Int
            // Copies the stream in 1024-byte chunks until read returns -1 at the end of the
            // stream.
            while (inStream.read(buffer).also { read = it } != -1) {
                outStream.write(buffer, 0, read)
            }
            inStream.close()
            outStream.flush()
            outStream.close()
        } catch (e: Exception) {
            Log.e(tag, "copyFile exception: " + e.message)
        }
    }
}
