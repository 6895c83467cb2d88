package com.lorvirix.axon.managers.uploader.gfit.model

import java.util.Date

/**
 * One period of one data type to read from Google Fit and upload.
 */
data class UploadBlock(val data: HealthDataType, val from: Date, val to: Date)
