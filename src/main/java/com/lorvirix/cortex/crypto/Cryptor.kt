/*
 * Contract for encrypting and decrypting files and storing user and generated passwords.
 */
package com.lorvirix.cortex.crypto

import java.io.File
import java.io.FileInputStream

interface Cryptor {

    fun decryptFile(file: File): FileInputStream

    fun encryptFile(bytes: ByteArray, file: File)

    fun getUserPassword(): String?

    fun passphrase(): String

    fun setUserPassword(password: String)
}
