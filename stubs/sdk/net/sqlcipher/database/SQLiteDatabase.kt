// Stand-in for SQLCipher (native only, can't run here): SQLiteDatabase, the called members only.
package net.sqlcipher.database

class SQLiteDatabase {
    companion object {
        /** The passphrase as UTF-8 bytes, as SupportFactory takes it. */
        @JvmStatic
        fun getBytes(data: CharArray): ByteArray = String(data).toByteArray(Charsets.UTF_8)
    }
}
