/*
 * Converts JSON objects into typed values and model objects. parse reads one key from a JsonObject
 * and converts it according to the requested class. It hands dates to the injected CortexUtils and
 * passes nested objects to constructors that also receive this parser, so they can parse their own
 * fields with it. createObjectInstance picks a class through ClassContextMapper from the "object"
 * and "type" attributes and builds it reflectively, while instantiatePropertyInstance picks a
 * property wrapper from the definition's type. Gson, CortexUtils and ClassContextMapper come from
 * Koin and are resolved lazily on first use.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ACLObject
import com.lorvirix.cortex.model.ConnectionTarget
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.FileState
import com.lorvirix.cortex.model.PropertyType
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.model.primitives.Reference
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.Type
import java.text.ParseException
import java.util.Date
import java.util.LinkedList

class CortexParser : KoinComponent {

    private val cortexUtils: CortexUtils by inject()
    private val classContextMapper: ClassContextMapper by inject()
    /**
     * The Gson bound under the "gson" qualifier, used only by parseOkHttpResponse and asList.
     */
    private val gson: Gson by inject(named("gson"))

    @Suppress("UNCHECKED_CAST")
    fun <T> parse(container: JsonObject?, key: String, type: Class<T>): T? {
        // The cast is unchecked, so a result that does not match T only fails where the caller
        // uses it.
        return parseValueOrNull(container, key, type) as T?
    }

    @Suppress("TooGenericExceptionCaught", "ComplexMethod")
    private fun parseValueOrNull(container: JsonObject?, key: String, returnType: Class<*>): Any? {

        if (container == null) {
            return null
        }

        // Only a missing key yields null here; a key holding JSON null is a JsonNull and still
        // reaches the conversions below.
        container.get(key)?.let {

            return when (returnType.kotlin) {
                String::class -> it.asString
                Boolean::class -> it.asBoolean
                Int::class -> it.asInt
                Long::class -> it.asLong
                JsonArray::class -> it.asJsonArray
                JsonObject::class -> it.asJsonObject
                JsonElement::class -> it
                ACLLevel::class -> ACLObject.aclLevelFromNumber(it.asInt)
                ObjectId::class -> ObjectId(it.asString)
                FileState::class -> FileState.fileState(it.asInt)
                // A date that fails to parse is printed and becomes null instead of propagating.
                Date::class -> try {
                    dateFromString(it.asString)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                Reference::class ->
                    it.asJsonObject?.let {
                        Reference(it)
                    }
                // ConnectionTarget, FilePropertyValue and Facet receive this parser so their
                // constructors can read their own fields through it.
                ConnectionTarget::class ->
                    it.asJsonObject?.let {
                        ConnectionTarget(it, this)
                    }
                FilePropertyValue::class ->
                    it.asJsonObject?.let {
                        FilePropertyValue(it, this)
                    }
                Facet::class ->
                    it.asJsonObject?.let {
                        Facet(it, this)
                    }
                else -> throw RuntimeException("type not supported: $returnType")
            }
        }
        // Reached when the key is absent from the container.
        return null
    }

    @Throws(ParseException::class)
    fun dateFromString(dateString: String): Date? = cortexUtils.dateFromString(dateString)

    @Throws(ParseException::class)
    fun stringFromDate(date: Date, format: DateParseFormat): String? = cortexUtils.stringFromDate(date, format)

    @Throws(ParseException::class)
    fun dateFromString(dateString: String, format: DateParseFormat): Date? = cortexUtils.dateFromString(dateString, format)

    fun getAgeFromDateOfBirth(dob: Date?): Int? = cortexUtils.getAgeFromDateOfBirth(dob)

    fun parseOkHttpResponse(response: Response?): JsonObject? {
        if (response == null) return null
        // A null response or an IOException while reading the body gives null.
        return try {
            gson.fromJson(response.body?.charStream(), JsonObject::class.java)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun <T> asList(jsonArray: JsonArray, type: Class<T>): List<T> {
        // Builds the runtime type List<type> so Gson knows the element class, which the erased
        // generic List<T> would not carry.
        val listType: Type = TypeToken.getParameterized(List::class.java, type).type
        return gson.fromJson(jsonArray, listType)
    }

    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionPrinted", "UNCHECKED_CAST")
    fun createObjectInstance(attributes: JsonObject): ObjectInstance? {
        // "object" is required and a missing key fails here; an absent or JSON-null "type" leaves
        // subtype null.
        val objectType = attributes["object"].asString
        val subtype = attributes["type"]?.takeUnless { it.isJsonNull }?.asString

        var cls = classContextMapper.getClassForContext(objectType, subtype)
        var constructor: Constructor<ObjectInstance>? = null
        var instance: ObjectInstance? = null

        // walks up the class hierarchy until a (JsonObject, CortexParser) constructor is found
        while (cls != null && constructor == null) {
            // A class without a (JsonObject, CortexParser) constructor moves the search to its
            // superclass. If the constructor is found but newInstance throws, constructor is
            // already set, so the loop ends and null is returned.
            try {
                // this::class.java is the runtime class of this parser, so the lookup needs a
                // parameter of exactly that class.
                constructor = cls!!.getDeclaredConstructor(JsonObject::class.java, this::class.java) as Constructor<ObjectInstance>
                instance = constructor.newInstance(attributes, this)
            } catch (e: Exception) {
                cls = cls!!.superclass as Class<out ObjectInstance>
                e.printStackTrace()
            }
        }

        return instance
    }

    /**
     * An empty array gives null rather than an empty list, and elements that could not be built
     * are dropped.
     */
    fun createObjectInstances(attributes: JsonArray): List<ObjectInstance>? {
        if (attributes.size() > 0) {
            val objects = LinkedList<ObjectInstance>()
            attributes.forEach {
                // Each element must be a JSON object, or asJsonObject throws.
                val o = createObjectInstance(it.asJsonObject)
                if (o != null) objects.add(o)
            }
            return objects
        }
        return null
    }

    /**
     * Builds a plain ObjectInstance directly, with no class lookup through the mapper.
     */
    fun objectInstanceWithAttributes(attributes: JsonObject) = ObjectInstance(attributes, this)

    @Suppress("TooGenericExceptionCaught", "NestedBlockDepth")
    fun instantiatePropertyInstance(propertyDefinition: PropertyDefinition, value: Any): PropertyInstance? {
        var propertyInstance: PropertyInstance? = null
        try {

            // Any JsonArray value becomes an ArrayPropertyInstance, whatever type the definition
            // declares.
            if (value is JsonArray) {
                propertyInstance = ArrayPropertyInstance(propertyDefinition, value, this)
            } else {

                when (propertyDefinition.type) {

                    PropertyType.Document -> propertyInstance = DocumentPropertyInstance(propertyDefinition, value as JsonElement, this)

                    PropertyType.File -> propertyInstance = FilePropertyInstance(value as JsonElement, this)

                    PropertyType.String -> propertyInstance = StringPropertyInstance(value as JsonElement)

                    PropertyType.Number -> propertyInstance = NumberPropertyInstance(value as JsonElement)

                    PropertyType.Reference -> propertyInstance = ReferencePropertyInstance(value as JsonElement)

                    // Date values are kept as string instances, not parsed into Date.
                    PropertyType.Date -> propertyInstance = StringPropertyInstance(value as JsonElement)

                    PropertyType.Boolean -> propertyInstance = BooleanPropertyInstance(value as JsonElement)

                    // Any is the only case that takes the raw value without casting it to
                    // JsonElement.
                    PropertyType.Any -> propertyInstance = AnyPropertyInstance(value)

                    else -> propertyInstance = StringPropertyInstance(value as JsonElement)
                }
            }

            if (value is JsonObject) {
                // Object values get their Id from "_id", which is null when that key is absent.
                propertyInstance!!.Id = parse(value, "_id", ObjectId::class.java)
            }

            propertyInstance?.definition = propertyDefinition

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return propertyInstance
    }

}
