/*
 * Utility helpers that turn OkHttp responses into Gson JSON, typed results or parsed object
 * instances, and also cover faults, dates, files, contexts, foreground state, phone numbers and
 * emails. The localization helper, resources and parser are injected through Koin. The response
 * readers all go through getJSonObjectFromResponseBody first, which throws JsonParseException
 * carrying a fault on any failure. The other readers then take the top-level "data" field or the
 * whole object from that result. The file writers are suspend functions that move their blocking
 * IO onto Dispatchers.IO.
 */
package com.lorvirix.axon.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.base.AxonFault
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class AxonUtils2 : KoinComponent {
    private val helper: LocalizationHelper by inject()
    private val resources: Resources by inject()
    private val cortexParser: CortexParser by inject()

    /**
     * cleaner way to throw runtime exceptions in debug mode.
     */
    fun assertDebugMode(errorMessage: String) {
        if ("release".contentEquals("debug")) {
            throw (AssertionError(errorMessage))
        }
    }

    /**
     * Returns null typed as whatever the caller needs, so a call can stand as a nullable result,
     * after the same build-type check used by assertDebugMode.
     */
    fun <T> assertDebugModeOrNull(errorMessage: String?): T? {
        if ("release".contentEquals("debug")) {
            throw (AssertionError(errorMessage))
        }
        return null
    }



    @Throws(IOException::class)
    fun byteArrayFromFile(file: File): ByteArray? {
        // The buffer size is the file length narrowed to Int, and the stream is read into it with
        // one read call.
        val size: Int = file.length().toInt()
        val bytes = ByteArray(size)
        val buf = BufferedInputStream(FileInputStream(file))
        buf.read(bytes, 0, bytes.size)
        buf.close()
        return bytes
    }

    /**
     * Return Axon specific local fault instead of a cortex fault, localized; null when the key has no string resource.
     */
    fun createLegacyAxonFault(errorKey: String, path: String? = null): Fault? {
        // The helper maps the fault key to a string resource id; a null id makes this method
        // return null rather than a fault.
        val stringResId = helper.getLegacyErrorStringResourceFor(errorKey)
        return if (stringResId != null) {
            val message = resources.getString(stringResId)
            AxonFault("Local fault", "kError", message, path, null, null)
        } else {
            null
        }
    }

    @Throws(ParseException::class)
    fun dateFromString(date: String?, dateOnly: Boolean): Date? {
        // dateOnly picks the pattern: YYYY_MM_DD for plain dates, Long2 otherwise. A null date
        // fails at the non-null assertion before the parser is reached.
        return if (dateOnly) {
            cortexParser.dateFromString(date!!, com.lorvirix.cortex.model.DateParseFormat.YYYY_MM_DD)
        } else {
            cortexParser.dateFromString(date!!, com.lorvirix.cortex.model.DateParseFormat.Long2)
        }


    }

    fun fileExists(path: String, fileName: String): Boolean {
        val file = File(path, fileName)
        return file.exists()
    }

    /**
     * Returns Activity context in a given context
     */
    fun getActivity(context: Context): Activity? {
        // Walks down the chain of base contexts until it finds an Activity. A context that is not
        // a ContextWrapper, or a chain that ends without an Activity, gives null.
        if (context is ContextWrapper) {
            return if (context is Activity) {
                context
            } else {
                getActivity((context as ContextWrapper).baseContext)
            }
        }
        return null
    }

    fun getConsentPDFPath(context: Context, taskId: String): String {
        // Joins the app's external pictures directory with the task id, so task "42" yields
        // ".../42_consent-signed.pdf".
        return "${context.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES
        )}" + "/" + taskId + "_consent-signed.pdf"
    }

    @Throws(JsonParseException::class)
    fun getJSonObjectFromResponseBody(response: Response?): JsonObject? {
        // Checks run in a fixed order: no response, unreadable body, unparsable JSON, empty
        // result, then a server fault object. Each one throws before any later step runs.
        if (response == null) {
            throw (JsonParseException(createLegacyAxonFault("FAULT_EMPTY_RESPONSE")))
        }
        var strBody: String? = null


        try {
            // A missing body leaves strBody null, and Gson returns null for null or empty input,
            // which leads to the FAULT_EMPTY_OBJECT branch below.
            strBody = response.body?.string()
        } catch (e1: IOException) {
            throw (JsonParseException(createLegacyAxonFault("FAULT_EMPTY_OBJECT")))
        }
        var responseObject: JsonObject? = null
        try {
            responseObject = Gson().fromJson<JsonObject>(strBody, JsonObject::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            throw (JsonParseException(createLegacyAxonFault("FAULT_PARSE_ERROR")))
        }
        if (responseObject == null) {
            throw (JsonParseException(createLegacyAxonFault("FAULT_EMPTY_OBJECT")))
        }
        val objectValue: JsonElement = responseObject["object"]
        // A payload whose "object" field reads "fault" in any case is turned into a LocalFault
        // built from its "code" and "message" fields and thrown instead of returned.
        if (objectValue.asString.equals("fault", ignoreCase = true)) {
            val faultCode = responseObject["code"].asString
            val faultMessage = responseObject["message"].asString
            val localFault: Fault = LocalFault.createLocalFault(faultCode, faultMessage, null)
            throw (JsonParseException(localFault))
        }
        return responseObject
    }

    fun <T> getObjectFromDataFieldInResponseBody(
        response: Response,
        objectClass: Class<T>
    ): AxonResult<T> {
        // Faults raised while reading the body propagate as JsonParseException; only problems with
        // the "data" field are reported through AxonResult.Error.
        val responseObject = getJSonObjectFromResponseBody(response)
        val data = responseObject?.get("data")
        return if (data != null) {
            try {
                // Gson maps the "data" element onto objectClass; malformed content surfaces as
                // JsonSyntaxException and becomes FAULT_PARSE_ERROR.
                val result = Gson().fromJson<T>(data, objectClass)
                AxonResult.Success(result)
            } catch (e: JsonSyntaxException) {
                AxonResult.Error(createLegacyAxonFault("FAULT_PARSE_ERROR"))
            }
        } else {
            AxonResult.Error(createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR"))
        }
    }

    @Throws(JsonParseException::class)
    fun getObjectInstanceFromJsonObject(jsonObject: JsonObject?): ObjectInstance {

        val objectInstance = try {
            // A null jsonObject skips the parser and leaves objectInstance null. A parser
            // exception is reported as FAULT_PARSE_ERROR, while a null from either path becomes
            // FAULT_EMPTY_OBJECT.
            jsonObject?.let { cortexParser.createObjectInstance(it) }

        } catch (e: Exception) {
            e.printStackTrace()
            throw JsonParseException(createLegacyAxonFault("FAULT_PARSE_ERROR"))
        }
        if (objectInstance == null) {
            throw JsonParseException(createLegacyAxonFault("FAULT_EMPTY_OBJECT"))
        }
        return objectInstance
    }

    @Throws(JsonParseException::class)
    fun getObjectInstanceFromResponseBody(response: Response): ObjectInstance {
        val responseObject = getJSonObjectFromResponseBody(response)
        return getObjectInstanceFromJsonObject(responseObject)
    }

    fun getObjectInstanceListFromResponseBody(response: Response): MutableList<ObjectInstance> {
        val responseObject = getJSonObjectFromResponseBody(response)
        // A response with no "data" field gives a null array, so the method returns an empty list.
        val dataArray = responseObject?.getAsJsonArray("data")
        val instances: MutableList<ObjectInstance> = ArrayList()
        // Elements are handled one at a time in array order. An element that is not an object,
        // fails to parse or parses to null is skipped, and the rest are still added.
        dataArray?.forEach {
            try {
                val jsonObject = it.asJsonObject
                val objInstance =
                    cortexParser.createObjectInstance(jsonObject)

                if (objInstance != null) {
                    instances.add(objInstance)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return instances
    }

    fun getValueFromPropertyInstance(
        propertyInstance: PropertyInstance?,
        keyValue: String
    ): String? {

        return propertyInstance?.let {

            val value = it.value

            // For a JSON object the value under keyValue is read as a string. A primitive returns
            // its own string and ignores keyValue. Arrays and other values return null.
            if (value is JsonObject) {
                value[keyValue].asString


            } else if (value is JsonPrimitive) {
                value.asString
            } else {
                null
            }

        }
    }

    /***
     * check if app is in foreground
     */
    fun isAppInForeground(context: Context): Boolean {
        // On Q and above, the importance of this app's own process is compared with foreground
        // importance, and the top activity of the first running task, if any, is compared by
        // package, ignoring case. Below Q, the check looks for a process named after the package
        // at foreground importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processInfo = ActivityManager.RunningAppProcessInfo()
            // Fills processInfo with the importance of this app's own process, which the
            // Q-and-later branch compares with foreground importance.
            ActivityManager.getMyMemoryState(processInfo)
            // With no running task visible, the method returns false without checking importance.
            val componentInfo = activityManager.getRunningTasks(1).firstOrNull()?.topActivity ?: return false
            return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && componentInfo.packageName.toLowerCase() == context.packageName.toLowerCase()
        } else {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list from the system is treated as not in the foreground.
            val appProcesses = activityManager.runningAppProcesses ?: return false
            for (appProcess in appProcesses) {
                if (appProcess.processName == context.packageName && appProcess.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * to convert mobile to e164 format
     */
    fun mobileToE164(mobileNumber: String?): String? {
        val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
        var format: String? = mobileNumber
        try {

            // The number is parsed against the region of the default locale's country, so with
            // region US "(201) 555-0123" becomes "+12015550123".
            format = Locale.getDefault().country.let { country ->
                phoneUtil.format(
                    phoneUtil.parse(mobileNumber, country),
                    PhoneNumberUtil.PhoneNumberFormat.E164
                )
            }

        } catch (e: NumberParseException) {
            // On a parse failure, format keeps the original input, so the caller gets the
            // unformatted number back rather than null.
            System.err.println("NumberParseException was thrown: $e")
        }
        return format
    }

    @Throws(IOException::class)
    suspend fun saveBitmapFile(path: String, fileName: String, bitmap: Bitmap) =
        withContext(Dispatchers.IO) {
            val destinationFile = File(path, fileName)
            val output = FileOutputStream(destinationFile)
            // PNG is lossless, so Android ignores the quality value of 90 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output)
            output.flush()
            output.close()
        }

    @Throws(IOException::class)
    suspend fun saveInputStreamAsFile(fileName: String, inputStream: InputStream, filePath: String) =
        withContext(Dispatchers.IO) {
            val outputStream = FileOutputStream(File(filePath, fileName)).apply {
                // Reads the whole input stream into memory first and then writes it in one call.
                // Both streams are closed only after the write succeeds.
                write(inputStream.readBytes())
                flush()
            }
            inputStream.close()
            outputStream.close()
        }

    /**
     * to validate email
     */
    fun validateEmail(email: CharSequence): Boolean {
        val pattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+")
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    /**
    to validate mobile number
     *  */
    fun validateMobile(mobileNumber: String?): Boolean {
        val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
        val valid: Boolean
        try {
            // Parses against the default locale's country and then checks the number with
            // libphonenumber's validity metadata. Input that cannot be parsed gives false instead
            // of an exception.
            valid = phoneUtil.isValidNumber(phoneUtil.parse(mobileNumber, Locale.getDefault().country))
        } catch (e: NumberParseException) {
            System.err.println("NumberParseException was thrown: $e")
            return false
        }

        return valid
    }


}
