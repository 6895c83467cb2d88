package com.lorvirix.axon.storage.response

import android.content.Context

import androidx.room.Room

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.response.PendingResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

class PendingResponseDataSource(private val context: Context,
                                private val passphrase: String,
                                private val sessionInfo: AxonSessionInfo,
                                private val mapper: ModelMapper) {

    private val responseDb: PendingResponseDatabase

    /**
     * Read on every access, so user-scoped queries follow the session's current user.
     */
    private val userId: String
        get() = sessionInfo.publicUserId

    init {
        // SQLCipher keys the file with this passphrase, so an existing database opens only with
        // the same passphrase.
        val factory = SupportFactory(SQLiteDatabase.getBytes(passphrase.toCharArray()))

        // With no migration for a version change, Room drops and recreates the table, and unsent
        // responses are lost.
        responseDb = Room.databaseBuilder(
                context.applicationContext,
                PendingResponseDatabase::class.java, "pendingResponse.db")
                .openHelperFactory(factory).fallbackToDestructiveMigration().build()
            }

    /** Runs a DAO call on Dispatchers.IO (the DAO's calls block). */
    private suspend fun <T> io(call: (PendingResponseDao) -> T): T =
            withContext(Dispatchers.IO) { call(responseDb.getResponses()) }

    /**
     * Saves the given PendingResponse. If the PendingResponse already exists in the DB,
     * the DB entity will be updated. Otherwise, a new record will be created.
     */
    suspend fun save(pendingResponse: PendingResponse) {
        // taskResultId is the primary key, so finding an existing row decides between update and
        // insert.
        val existing = io { it.getById(pendingResponse.taskResultId) }

        val entity = mapper.mapToDbEntity(pendingResponse)

        existing?.let {
            io { it.update(entity) }
        } ?: io { it.save(entity) }
    }

    /**
     * Deletes the PendingResponse whose ID matches that of the given PendingResponse.
     */
    suspend fun delete(pr: PendingResponse) {
        io { it.delete(pr.taskResultId) }
    }

    /**
     * Keyed only by taskResultId and not by user, like getById and contains.
     */
    suspend fun delete(taskResultId: String) {
        io { it.delete(taskResultId) }
    }

    /**
     * Returns true if the given ID matches that of a PendingResponse in the DB, false otherwise.
     */
    suspend fun contains(taskResultId: String): Boolean {
        responseDb.getResponses().let {
            // The DAO returns a row count, and any match counts as present.
            return io { _ -> it.contains(taskResultId) } > 0
        }
    }

    suspend fun getById(taskResultId: String): PendingResponse? {
        io { it.getById(taskResultId) }?.let {
            return mapper.mapToPendingResponseModel(it)
        }
        return null
    }

    suspend fun getNext(): PendingResponse? {
        io { it.getNext(userId) }?.let {
            return mapper.mapToPendingResponseModel(it)
        }
        return null
    }

    suspend fun getAll(): List<PendingResponse> {
        return io { it.getAll(userId) }.map { mapper.mapToPendingResponseModel(it) }
    }

    suspend fun getNumberOfPendingResponses(): Int {
        return io { it.count(userId) } ?: 0
    }
}
