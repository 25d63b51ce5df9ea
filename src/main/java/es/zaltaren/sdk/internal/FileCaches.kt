/*
 * File-backed caches. FileCache maps a name to a file under a directory. FileStreamCache reads
 * through StreamCodec and writes through a temporary file and a rename. DataCache adds string
 * saves that report to a listener, and entry ages taken from file modification times. The helper
 * objects create directories, build cache folders under the app cache dir, hash text to SHA-256
 * hex, and ask the connectivity service whether a network is connected.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/** Something that can drop everything it stores. */
interface CacheStore {
    fun clear()
}

/** A folder of named files. */
interface FileCache {
    val directory: File
    fun file(name: String): File = File(directory, name)
    /**
     * Only a regular file counts; a directory with that name does not.
     */
    fun contains(name: String): Boolean = file(name).isFile
    @Throws(java.io.IOException::class)
    fun read(name: String): InputStream
    @Throws(java.io.IOException::class)
    fun write(name: String, input: InputStream)
}

/** A [FileCache] whose entries are read back as [T]. */
interface StreamCache<T> : FileCache

/** Copies streams to and from files. */
class StreamCodec {
    fun encode(input: InputStream, out: OutputStream) {
        input.copyTo(out)
    }

    fun decode(file: File): InputStream = file.inputStream()
}

open class FileStreamCache(override val directory: File, private val codec: StreamCodec) : StreamCache<InputStream> {
    @Throws(java.io.IOException::class)
    override fun read(name: String): InputStream = codec.decode(file(name))

    @Throws(java.io.IOException::class)
    override fun write(name: String, input: InputStream) {
        val target = file(name)
        // Creates missing parent folders, so names with sub-paths can be written.
        FileUtils.makeDirs(target.parentFile!!)
        // The stream is written to name.tmp first, and only a successful rename puts it under the
        // real name. A failed rename deletes the temp file and throws.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.outputStream().use { codec.encode(input, it) }
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw java.io.IOException("Cannot write $target")
        }
    }
}

/** Told whether a response was stored. */
interface CacheWriteListener {
    fun onSaved()
    fun onError()
}

/** The JSON responses of the dashboard, stored under their cache paths below one folder. */
open class DataCache(directory: File) : FileStreamCache(directory, StreamCodec()) {
    /** Milliseconds since the entry was written, or null when there is none. */
    fun ageMillis(name: String): Long? = file(name).takeIf { it.isFile }?.let { System.currentTimeMillis() - it.lastModified() }

    fun save(name: String, data: String, listener: CacheWriteListener) {
        try {
            write(name, data.byteInputStream())
        } catch (e: Exception) {
            // Any exception, not only an IOException, leads to onError and skips onSaved, so the
            // listener gets exactly one call.
            listener.onError()
            return
        }
        listener.onSaved()
    }
}

class BuildingFileCache(directory: File, codec: StreamCodec) : DataCache(directory)

object FileUtils {
    @JvmStatic
    fun delete(file: File): Boolean = file.deleteRecursively()

    @JvmStatic
    fun makeDirs(dir: File): Boolean = dir.isDirectory || dir.mkdirs()

    @JvmStatic
    fun child(dir: File, path: String): File = File(dir, path)
}

object DirectoryUtils {
    @JvmStatic
    fun create(dir: File): Boolean = FileUtils.makeDirs(dir)
}

object FileConstants {
    @JvmStatic
    fun cacheDirectory(context: Context, name: String): File = File(context.cacheDir, name)
}

object DateFormats {
    /**
     * Each byte becomes two lowercase hex digits, so the SHA-256 result is 64 characters long.
     */
    @JvmStatic
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Without a context nothing can be asked, and the network is taken as present. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun hasInternetConnection(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return true
        // No active network, or one that is not connected, counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
