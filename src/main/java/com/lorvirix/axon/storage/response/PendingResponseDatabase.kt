/*
 * Declares a Room database, schema version 2, over the pending_response table, handing out its
 * DAO.
 */
package com.lorvirix.axon.storage.response

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [(PendingResponseEntity::class)], version = 2)
abstract class PendingResponseDatabase : RoomDatabase() {

    abstract fun getResponses(): PendingResponseDao
}
