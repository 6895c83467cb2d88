// Stand-in for SQLCipher (native only, can't run here): SupportFactory, the called members only.
// It hands the database on to androidx.sqlite's framework helper; the file is not encrypted.
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportFactory(private val passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {

    /**
     * The passphrase is unused here; SQLCipher encrypts the database with it.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
