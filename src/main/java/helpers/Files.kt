/*
 * Image check by extension, with case ignored ("a.JPG" passes, a path with no dot fails), and an
 * is-regular-file check.
 */
package helpers

import java.io.File

private val imageExtensions = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

fun isSupportedImage(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in imageExtensions

fun isLocalFile(path: String): Boolean = File(path).isFile
