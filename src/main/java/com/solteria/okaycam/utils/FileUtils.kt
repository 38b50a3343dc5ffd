package com.solteria.okaycam.utils

import android.content.Context

import java.io.File

import kotlin.io.deleteRecursively
import kotlin.random.Random

object FileUtils {

    /**
     * Generates a new file.
     * @param context Context
     * @param folder Optional folder name
     * @param isPrivate Whether to use private directory
     * @param selfie If true, generates an image file name; if false, generates a bundle file name
     */
    fun generateFile(
        context: Context,
        folder: String? = null,
        isPrivate: Boolean = true,
        selfie: Boolean = true
    ): File {
        val safeFolder = folder ?: ""

        // Determine file name based on 'selfie' boolean
        val fileName = if (selfie) {
            getImageFileName()
        } else {
            getBundleFileName()
        }

        // Base directory (internal storage)
        val baseDir = if (isPrivate) context.getDir(".private", Context.MODE_PRIVATE) else context.filesDir

        // Resolve full file location
        val dir = File(baseDir, safeFolder)
        if (!dir.exists()) dir.mkdirs()

        // Create the file if it doesn't exist
        val file = File(dir, fileName)
        // The bundle name is fixed, so every call with selfie=false returns the same file. An
        // existing file is reused, not replaced.
        if (!file.exists()) file.createNewFile()

        return file
    }

    fun getImageFileName(): String {
        // The random suffix is always three digits (100..998). Two names from the same millisecond
        // collide only when the suffixes match.
        val random = Random.nextInt(100, 999)
        return "IMG_${System.currentTimeMillis()}$random.jpg"
    }

    fun getBundleFileName(): String {
        return "encryptedBundle.dat"
    }

    /**
     * Deletes a single file from the given absolute path.
     */
    fun deleteFile(path: String): Boolean {
        return File(path).delete()
    }

    /**
     * Deletes a folder inside the files directory, or the whole files directory when no name is given.
     * @param context Context
     * @param folderName Folder name to delete
     */
    fun deleteFolder(context: Context, folderName: String? = null): Boolean {
        val baseDir = context.filesDir
        // With no folder name, the whole filesDir is deleted, including images saved by
        // generateFile with isPrivate=false.
        val target = if (folderName != null) File(baseDir, folderName) else baseDir
        return target.deleteRecursively()
    }
}
