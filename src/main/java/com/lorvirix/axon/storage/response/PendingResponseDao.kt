package com.lorvirix.axon.storage.response

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface PendingResponseDao {
	@Insert
	suspend fun save(pr: PendingResponseEntity)

	@Update
	suspend fun update(pr: PendingResponseEntity)

	/**
	 * Returns a row count, not a boolean; zero means no such row.
	 */
	@Query("SELECT count(*) FROM pending_response WHERE task_result_id = :taskResultId")
	suspend fun contains(taskResultId: String): Int

	/**
	 * Deleting an id with no row changes nothing.
	 */
	@Query("DELETE FROM pending_response WHERE task_result_id = :taskResultId")
	suspend fun delete(taskResultId: String)

	/**
	 * Returns null when no row has this id.
	 */
	@Query("SELECT * FROM pending_response WHERE task_result_id = :taskResultId")
	suspend fun getById(taskResultId: String): PendingResponseEntity?

	@Query("SELECT * FROM pending_response WHERE user_id = :userId ORDER BY timestamp")
	suspend fun getAll(userId: String): List<PendingResponseEntity>

	@Query("SELECT COUNT(*) FROM pending_response WHERE user_id = :userId")
	suspend fun count(userId: String): Int?

	@Query("SELECT * FROM pending_response WHERE user_id = :userId ORDER BY timestamp LIMIT 1")
	suspend fun getNext(userId: String): PendingResponseEntity?
}
