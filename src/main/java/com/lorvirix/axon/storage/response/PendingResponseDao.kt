package com.lorvirix.axon.storage.response

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

// Blocking calls (room-ktx, which Room needs for suspend DAO methods, is not served here); the
// suspend functions of PendingResponseDataSource call them off the main thread.
@Dao
interface PendingResponseDao {
	@Insert
	fun save(pr: PendingResponseEntity)

	@Update
	fun update(pr: PendingResponseEntity)

	/**
	 * Returns a row count, not a boolean; zero means no such row.
	 */
	@Query("SELECT count(*) FROM pending_response WHERE task_result_id = :taskResultId")
	fun contains(taskResultId: String): Int

	/**
	 * Deleting an id with no row changes nothing.
	 */
	@Query("DELETE FROM pending_response WHERE task_result_id = :taskResultId")
	fun delete(taskResultId: String)

	/**
	 * Returns null when no row has this id.
	 */
	@Query("SELECT * FROM pending_response WHERE task_result_id = :taskResultId")
	fun getById(taskResultId: String): PendingResponseEntity?

	@Query("SELECT * FROM pending_response WHERE user_id = :userId ORDER BY timestamp")
	fun getAll(userId: String): List<PendingResponseEntity>

	@Query("SELECT COUNT(*) FROM pending_response WHERE user_id = :userId")
	fun count(userId: String): Int?

	@Query("SELECT * FROM pending_response WHERE user_id = :userId ORDER BY timestamp LIMIT 1")
	fun getNext(userId: String): PendingResponseEntity?
}
