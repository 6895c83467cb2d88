/*
 * Provides shared helpers for date parsing and formatting, building paths and routes, mapping MIME
 * types to file extensions, resolving schema property paths, collecting file properties from
 * instances, merging Gson JSON values, and Java object serialization. Date parsing and formatting
 * both go through datePatternFromFormat and then a per-thread SimpleDateFormat, whose pattern is
 * replaced on every call. Property lookup splits a "root|a.b" path, gets the root definition from
 * a Koin-provided SchemaManager, and then walks nested definitions. File collection flattens base
 * and custom properties, then recurses through document and array values.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.PropertyType
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale

class CortexUtils : KoinComponent {

    /**
     * Resolved lazily through Koin under the "gson" qualifier, so a matching definition must be
     * registered before the first JSON helper runs.
     */
    private val gson: Gson by inject(named("gson"))
    private val kShortPattern = "yyyy-MM-dd"
    private val kLongPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    private val kLongPattern2 = "yyyy-MM-dd HH:mm:ss Z"
    /**
     * Each thread keeps one SimpleDateFormat, so a formatter is never shared between threads.
     */
    private val threadLocalDateFormatter by lazy { ThreadLocal<SimpleDateFormat>() }

    /**
     * Returns null when DateParseFormat.isValid rejects the format, so both date entry points
     * return null instead of throwing in that case.
     */
    private fun datePatternFromFormat(format: DateParseFormat): String? {
        if (!DateParseFormat.isValid(format)) {
            return null
        }
        return when (format) {
            DateParseFormat.Long -> kLongPattern
            DateParseFormat.Long2 -> kLongPattern2
            DateParseFormat.YYYY_MM_DD -> kShortPattern
        }
    }

    /**
     * The same per-thread instance is reused and its pattern is overwritten on every call, so a
     * caller must finish with the returned formatter before calling this again on that thread.
     */
    private fun formatter(pattern: String): SimpleDateFormat {
        var formatter = threadLocalDateFormatter.get()
        if (formatter == null) {
            formatter = SimpleDateFormat(pattern, Locale.US)
            threadLocalDateFormatter.set(formatter)
        }
        formatter.applyLocalizedPattern(pattern)
        return formatter
    }

    // Replaces a trailing 'Z' with an explicit UTC offset the formatter can parse
    private fun getDateFormatterCompatibleZuluTimeZoneString(dateString: String): String {
        var compatibleDateString = dateString
        val length = dateString.length
        // Only the last character is checked, so "...05.000Z" becomes "...05.000+0000", which the
        // Z pattern letter can parse.
        if (dateString[length - 1] == 'Z') {
            compatibleDateString = dateString.substring(0, length - 1) + "+0000"
        }
        return compatibleDateString

    }

    /**
     * Removes at most one leading slash, so "//a" becomes "/a".
     */
    private fun getPathWithoutFirstForwardSlash(path: String) =
            if (path.startsWith("/"))
                "/".toRegex().replaceFirst(path, "")
            else
                path


    /**
     * Example: ["a","b"] with "/" and leadWithSeparator true gives "/a/b". An empty list gives
     * just the separator when leading, otherwise "". A null list or separator also gives "".
     */
    fun createPath(pathComponents: List<String>?, separator: String?, leadWithSeparator: Boolean): String {

        if ((pathComponents == null) || (separator == null)) {
            return ""
        }

        val aPath = StringBuilder()
        val iter = pathComponents.listIterator()

        if (leadWithSeparator) {
            aPath.append(separator)
        }

        while (iter.hasNext()) {
            aPath.append(iter.next())
            if (iter.hasNext()) {
                aPath.append(separator)
            }
        }

        return aPath.toString()
    }

    /**
     * Formats are tried as Long, then Long2, then YYYY_MM_DD. A later format runs when an
     * earlier one gives null or can't parse the string. Only the last attempt's ParseException
     * propagates to the caller.
     */
    @Throws(ParseException::class)
    fun dateFromString(dateString: String) = dateOrNull(dateString, DateParseFormat.Long)
            ?: dateOrNull(dateString, DateParseFormat.Long2)
            ?: dateFromString(dateString, DateParseFormat.YYYY_MM_DD)

    /**
     * Swallows only ParseException. It lets the public dateFromString chain fall through to the
     * next format.
     */
    private fun dateOrNull(dateString: String, format: DateParseFormat) =
            try { dateFromString(dateString, format) } catch (e: ParseException) { null }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun deserializeObject(data: ByteArray): Any {
        val byteStream = ByteArrayInputStream(data)
        val objectStream = ObjectInputStream(byteStream)
        return objectStream.readObject()
    }

    fun fileExtensionForMime(mime: String): String {
        // Matching is case-insensitive. An empty string, "*", the generic octet-stream type and
        // any unlisted type all map to "bin". Both audio/mp4 and video/mp4 map to "mp4".
        if (mime.isEmpty() || mime.equals("*", true) || mime.equals("application/octet-stream", true)) {
            return "bin"
        }

        return when {
            mime.equals("text/plain", true) -> "txt"
            mime.equals("text/rtf", true) -> "rtf"
            mime.equals("image/x-ms-bmp", true) -> "bmp"
            mime.equals("image/gif", true) -> "gif"
            mime.equals("image/jpeg", true) -> "jpg"
            mime.equals("image/vnd.microsoft.icon", true) -> "ico"
            mime.equals("image/jp2", true) -> "jp2"
            mime.equals("image/tiff", true) -> "tiff"
            mime.equals("image/iff", true) -> "iff"
            mime.equals("image/webp", true) -> "webp"
            mime.equals("audio/wav", true) -> "wav"
            mime.equals("audio/mpeg", true) -> "mp3"
            mime.equals("audio/ogg", true) -> "ogg"
            mime.equals("audio/mp4", true) -> "mp4"
            mime.equals("video/quicktime", true) -> "mov"
            mime.equals("video/mp4", true) -> "mp4"
            mime.equals("image/psd", true) -> "psd"
            mime.equals("application/pdf", true) -> "pdf"
            else -> "bin"
        }
    }

    /**
     * Splits on dots, drops trailing empty pieces, and matches each piece case-insensitively,
     * taking the first name that matches. The search descends into child properties only when the
     * match is a Document. Otherwise the next piece is looked up in the same list.
     */
    private fun findPropertyDefinition(propertyPath: String, definitions: List<PropertyDefinition>): PropertyDefinition? {

        val pathComponents = propertyPath.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var remainingDefinitions: List<PropertyDefinition>? = definitions

        var currentDefinition: PropertyDefinition? = null

        for (pathComponent in pathComponents) {
            currentDefinition = null
            for (definition in remainingDefinitions!!) {
                if (pathComponent.equals(definition.name, ignoreCase = true)) {
                    currentDefinition = definition
                    break
                }
            }

            if (currentDefinition == null) {
                return null
            }
            if (currentDefinition.type === PropertyType.Document) {
                remainingDefinitions = currentDefinition.properties
            }
        }

        return currentDefinition
    }

    @Throws(IllegalArgumentException::class)
    fun findPropertyDefinition(propertyPath: String): PropertyDefinition? {
        // Example: "Person|address.city" gives the root "Person" and the property path
        // "address.city".
        if (!propertyPath.contains("|")) {
            throw IllegalArgumentException("Invalid path format: $propertyPath")
        }

        val pathComponents = propertyPath.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val rootObject = pathComponents[0]
        // Trailing empty pieces are dropped first, so "Person|" leaves one piece and is rejected
        // here, as is any path with more than one "|".
        if (pathComponents.size != 2) {
            throw IllegalArgumentException("Invalid path format: $propertyPath")
        }

        val propertyDefPath = pathComponents[1]

        val schemaManager = get<SchemaManager>()
        val objectDefinition = schemaManager.getDefinition(rootObject)
                ?: throw IllegalArgumentException("Invalid path: $propertyPath. The root object ($rootObject) cannot be found.")

        // Base properties come before custom ones, so on a name clash the base definition wins,
        // because the lookup stops at the first match.
        val allDefinitions = ArrayList<PropertyDefinition>(objectDefinition.baseProperties!!)
        objectDefinition.customProperties?.also {
            allDefinitions.addAll(it)
        }

        return findPropertyDefinition(propertyDefPath, allDefinitions)
    }

    fun getAgeFromDateOfBirth(dob: Date?): Int? {

        // A null date of birth gives 0, not null.
        if (dob == null) {
            return 0
        }

        val calendar = Calendar.getInstance()
        calendar.setTime(Date())

        val currentYear = calendar.get(Calendar.YEAR)
        calendar.setTime(dob)
        // Compares calendar years only, in the default time zone. Someone born in December of last
        // year is therefore reported as 1 during January.
        return currentYear - calendar.get(Calendar.YEAR)
    }

    /**
     * Returns null rather than an empty list when nothing matches, which is why callers merge
     * results through the safe-call also blocks.
     */
    private fun getFilePropertiesRecursive(props: Collection<PropertyInstance>, onlyWithUploads: Boolean): List<FilePropertyInstance>? {

        val fileProperties = LinkedList<FilePropertyInstance>()

        for (p in props) {
            if (p is FilePropertyInstance) {
                if (onlyWithUploads) {
                    // With onlyWithUploads, a file property counts only when its value has a
                    // non-null uploads field.
                    if (p.getValue().uploads != null) {
                        fileProperties.add(p)
                    }
                } else {
                    fileProperties.add(p)
                }

            } else if (p is DocumentPropertyInstance) {
                // Documents recurse into the values of their property map, and arrays recurse into
                // their elements, so file properties at any depth are collected.
                val documentProperties = getFilePropertiesRecursive(p.getValue()!!.values, onlyWithUploads)
                documentProperties?.also {
                    fileProperties.addAll(it)
                }

            } else if (p is ArrayPropertyInstance) {
                val arrayProperties = getFilePropertiesRecursive(p.getValue()!!, onlyWithUploads)
                arrayProperties?.also {
                    fileProperties.addAll(it)
                }
            }
        }

        if (fileProperties.size > 0) {
            return fileProperties
        }
        return null
    }

    fun getFilePropertiesRecursive(instance: BaseInstance, onlyWithUploads: Boolean): List<FilePropertyInstance>? {

        val instancePropertiesAndState = LinkedList<PropertyInstance>()

        // Base and custom properties are combined into one list so that a single recursive pass
        // covers both.
        instance.baseProperties?.also {
            instancePropertiesAndState.addAll(it.values)
        }
        instance.customProperties?.also {
            instancePropertiesAndState.addAll(it.values)
        }

        return getFilePropertiesRecursive(instancePropertiesAndState, onlyWithUploads)
    }

    fun getPathAsFileName(path: String): String {
        var fileName = path
        if (path.startsWith("/")) {
            fileName = fileName.substring(1)
        }
        // Example: "/a/b" becomes "a_b". Only the first leading slash is removed.
        return fileName.replace("/", "_")
    }

    fun jsonArrayFromStringList(list: List<String>?): JsonArray? {
        
        // Null and empty lists both give null instead of an empty JSON array.
        if (list == null || list.size <= 0) {
            return null
        }

        val jsonArray = gson.toJsonTree(list, List::class.java)
        return jsonArray.asJsonArray
    }

    /**
     * When only one array is non-null, that same instance is returned. When both are present, a
     * new array holds arr1's elements followed by arr2's.
     */
    fun mergeJsonArrays(arr1: JsonArray?, arr2: JsonArray?) = if (arr1 == null && arr2 == null)
        null
    else if (arr1 == null && arr2 != null)
        arr2
    else if (arr1 != null && arr2 == null)
        arr1
    else {
        val arrResult = JsonArray()
        arr1?.forEach { arrResult.add(it) }
        arr2?.forEach { arrResult.add(it) }
        arrResult
    }

    /**
     * When both objects are present, entries are copied into a new object, dict1 first. Because
     * JsonObject.add replaces an existing key, dict2's value wins on duplicate keys.
     */
    fun mergeJsonObjects(dict1: JsonObject?, dict2: JsonObject?) = if (dict1 == null && dict2 == null)
        null
    else if (dict1 == null && dict2 != null)
        dict2
    else if (dict1 != null && dict2 == null)
        dict1
    else {
        val dictResult = JsonObject()
        dict1?.entrySet()?.forEach { dictResult.add(it.key, it.value) }
        dict2?.entrySet()?.forEach { dictResult.add(it.key, it.value) }
        dictResult
    }

    /**
     * Example: ("a","b") gives "/a/b". No components give "/".
     */
    fun routeFromComponents(vararg components: String): String {
        var formattedString = "/"

        var index = 0
        components.forEach { component ->
            formattedString += component
            index++
            if (index < components.size) {
                formattedString += "/"
            }
        }

        return formattedString
    }

    @Throws(IOException::class)
    fun serializeObject(obj: Any): ByteArray {
        val byteStream = ByteArrayOutputStream()
        val objectStream = ObjectOutputStream(byteStream)
        objectStream.writeObject(obj)
        // Produces the byte form that deserializeObject reads back.
        return byteStream.toByteArray()
    }

    @Throws(ParseException::class)
    fun stringFromDate(date: Date, format: DateParseFormat): String? {
        val pattern = datePatternFromFormat(format)
        return pattern?.run {
            val formatter = formatter(pattern)
            formatter.format(date)
        }
    }

    fun transformToLorvirixApiCompatiblePath(path: String) = getPathWithoutFirstForwardSlash(path)

    @Throws(ParseException::class)
    fun dateFromString(dateString: String, format: DateParseFormat): Date? {
        val compatibleTimeZoneString = getDateFormatterCompatibleZuluTimeZoneString(dateString)
        val pattern = datePatternFromFormat(format)
        return pattern?.run {
            val formatter = formatter(pattern)
            formatter.parse(compatibleTimeZoneString)
        }
    }
}
