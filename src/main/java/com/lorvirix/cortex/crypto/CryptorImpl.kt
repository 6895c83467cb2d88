/*
 * Implements Cryptor on top of an AES-256 GCM Android Keystore key created in the constructor,
 * backed by StrongBox where the device supports it. That key alias drives two things:
 * EncryptedFile streams for file encryption and decryption, and EncryptedSharedPreferences, which
 * hold the user password and a generated passphrase. The passphrase is created on the first call
 * to passphrase and read back from the encrypted preferences afterwards.
 */
package com.lorvirix.cortex.crypto

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.SecureRandom

class CryptorImpl constructor (private val context: Context) : Cryptor {

    /**
     * Renaming any of these points the code at a different key, preferences file or entry than the
     * one already stored.
     */
    companion object {
        const val SHARED_PREFS_FILE_NAME = "flask_shared_prefs"
        const val MASTER_KEY_NAME = "flask_master_key"
        const val RANDOM_PASSWORD = "random_password"
        const val PASSWORD = "user_password"
        const val TAG = "CryptorImpl"
    }

    /**
     * Alias returned by MasterKeys.getOrCreate; both the file encryption and the encrypted
     * preferences are bound to it.
     */
    private var advancedKeyAlias: String

    private val masterKey: String
    /**
     * Encrypted preferences opened once in init and used by passphrase.
     */
    private val preferences: SharedPreferences

    init {
        val builder = KeyGenParameterSpec.Builder(MASTER_KEY_NAME,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings("NoPadding")
            .setKeySize(256)
        // StrongBox backing needs API 28 or later and the device feature; otherwise the key uses
        // default keystore backing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        ) {
            builder.setIsStrongBoxBacked(true)
        }

        val advancedSpec = builder.build()

        // getOrCreate creates the key only if the alias is absent, so later constructions reuse
        // the same key.
        advancedKeyAlias = MasterKeys.getOrCreate(advancedSpec)
        masterKey = MasterKeys.getOrCreate(advancedSpec)
        // Must come after advancedKeyAlias is assigned, because getEncryptedPrefs reads it.
        preferences = getEncryptedPrefs()
    }

    /**
     * Puts one character from each enabled set first, in the order upper, lower, digit, special,
     * then fills up to maxLength from the union of the sets. With the defaults, that is four
     * guaranteed characters plus 16 more, 20 in all. If maxLength is below the number of enabled
     * sets, the guaranteed characters are still all appended, so the result is longer than
     * maxLength.
     */
    private fun generateRandomPassword(maxLength: Int = 20, upperCase: Boolean = true, lowerCase: Boolean = true, numbers: Boolean = true, specialCharacters: Boolean = true): String {
        val random = SecureRandom()
        val pwd = StringBuilder(maxLength)
        var fullCharSet = ""
        if (upperCase) {
            val upperCaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            fullCharSet += upperCaseChars
            pwd.append(upperCaseChars[random.nextInt(upperCaseChars.length - 1)])
        }
        if (lowerCase) {
            val lowerCaseChars = "abcdefghijklmnopqrstuvwxyz"
            fullCharSet += lowerCaseChars
            pwd.append(lowerCaseChars[random.nextInt(lowerCaseChars.length - 1)])
        }
        if (numbers) {
            val numberChars = "0123456789"
            fullCharSet += numberChars
            pwd.append(numberChars[random.nextInt(numberChars.length - 1)])
        }
        if (specialCharacters) {
            val specialChars = "|¢!@#$%^&*()_-+=<>?/{}~|"
            fullCharSet += specialChars
            pwd.append(specialChars[random.nextInt(specialChars.length - 1)])
        }

        while (pwd.length < maxLength) {
            pwd.append(fullCharSet[random.nextInt(fullCharSet.length)])
        }

        return pwd.toString()
    }

    /**
     * A new EncryptedFile is built for each call, tied to this file and the keystore alias.
     */
    private fun getEncryptedFile(file: File): EncryptedFile {

        return EncryptedFile.Builder(
            file,
            context,
            advancedKeyAlias,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()

    }

    private fun getEncryptedPrefs(): SharedPreferences {
        return EncryptedSharedPreferences.create(
            SHARED_PREFS_FILE_NAME,
            advancedKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * The returned stream decrypts as it is read, and the caller must close it.
     */
    override fun decryptFile(file: File): FileInputStream {
        return getEncryptedFile(file).openFileInput()
    }

    /**
     * Write failures are logged and rethrown, so the caller gets the error.
     */
    override fun encryptFile(bytes: ByteArray, file: File) {
        val encryptedOutput: FileOutputStream
        try {
            encryptedOutput = getEncryptedFile(file).openFileOutput()
            encryptedOutput.write(bytes)
        } catch (e: IOException) {
            Log.e(TAG, "output file already exists, please use a new file", e)
            throw e
        }
        // Closing completes the encrypted output stream, so the file is only finished after this
        // runs.
        encryptedOutput.close()
    }

    /**
     * Returns null until setUserPassword has stored a value.
     */
    override fun getUserPassword(): String? {
        return getEncryptedPrefs().getString(PASSWORD, null)
    }

    /**
     * Synchronized so that concurrent first calls cannot each generate and store a different
     * passphrase.
     */
    @Synchronized override fun passphrase(): String {
        // the random passphrase is generated once and then kept in the encrypted preferences
        return preferences.let {
            if (it.getString(RANDOM_PASSWORD, null) == null) {
                // apply updates the in-memory map at once and writes to disk later, so the
                // getString below already sees the new value.
                it.edit().putString(RANDOM_PASSWORD, generateRandomPassword()).apply()
            }
            return@let it.getString(RANDOM_PASSWORD, "")!!

        }
    }

    /**
     * The write is asynchronous through apply, so this returns before the value reaches disk.
     */
    override fun setUserPassword(password: String) {
        getEncryptedPrefs().edit().putString(PASSWORD, password).apply()
    }
}
