package com.lorvirix.axon.storage.response

import android.content.Context

import androidx.room.Room

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.response.PendingResponse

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
        get() = sessionInfo.getPublicUserId()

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

    /**
     * Saves the given PendingResponse. If the PendingResponse already exists in the DB,
     * the DB entity will be updated. Otherwise, a new record will be created.
     */
    suspend fun save(pendingResponse: PendingResponse) {
        // taskResultId is the primary key, so finding an existing row decides between update and
        // insert.
        val existing = responseDb.getResponses().getById(pendingResponse.taskResultId)

        val entity = mapper.mapToDbEntity(pendingResponse)

        existing?.let {
            responseDb.getResponses().update(entity)
        } ?: responseDb.getResponses().save(entity)
    }

    /**
     * Deletes the PendingResponse whose ID matches that of the given PendingResponse.
     */
    suspend fun delete(pr: PendingResponse) {
        responseDb.getResponses().delete(pr.taskResultId)
    }

    /**
     * Keyed only by taskResultId and not by user, like getById and contains.
     */
    suspend fun delete(taskResultId: String) {
        responseDb.getResponses().delete(taskResultId)
    }

    /**
     * Returns true if the given ID matches that of a PendingResponse in the DB, false otherwise.
     */
    suspend fun contains(taskResultId: String): Boolean {
        responseDb.getResponses().let {
            // The DAO returns a row count, and any match counts as present.
            return it.contains(taskResultId) > 0
        }
    }

    suspend fun getById(taskResultId: String): PendingResponse? {
        responseDb.getResponses().getById(taskResultId)?.let {
            return mapper.mapToPendingResponseModel(it)
        }
        return null
    }

    suspend fun getNext(): PendingResponse? {
        responseDb.getResponses().getNext(userId)?.let {
            return mapper.mapToPendingResponseModel(it)
        }
        return null
    }

    suspend fun getAll(): List<PendingResponse> {
        return responseDb.getResponses().getAll(userId).map { mapper.mapToPendingResponseModel(it) }
    }

    suspend fun getNumberOfPendingResponses(): Int {
        return responseDb.getResponses().count(userId)
    }
}
