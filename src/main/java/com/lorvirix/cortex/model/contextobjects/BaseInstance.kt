package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ACLObject
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.PropertyType
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.model.primitives.Reference
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.text.ParseException
import java.util.Date
import java.util.UUID
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * Base class for context object instances.
 *
 * Instantiates Context Object with attributes received from Cortex.
 * Some attributes are common for every object, present as a class variable.
 * Properties specific for given object implementation is represented by hashmap, indexed by the property name
 * @constructor Set up object
 */
@Suppress("unused")
abstract class BaseInstance
constructor(
    attributes: JsonObject,
    val cortexParser: CortexParser
) : KoinComponent {


    // Definition describing the schema of this object.
    open var objectDefinition: BaseDefinition? = null

    // ID
    lateinit var id: ObjectId

    // Creator
    var creator: Reference? = null

    // Date of creation
    var created: Date? = null

    // Date of last update
    var updated: Date? = null

    // entity tag for update checking
    var eTag: String? = null

    var access: ACLLevel? = null

    // Standard Cortex ACL
    // This list stores the ids of all the roles applied to an item.
    var accessRoles: List<ObjectId>? = null

    /**
     true if the document is shared with organisation
     */
    var shared: Boolean? = null

    // This map contains key, value pairs for the base properties.
    var baseProperties: MutableMap<String, PropertyInstance>? = null

    var connections: MutableList<Connection>? = null

    // Every custom property key starts with 'c_'. This map stores all the custom properties.
    // The custom properties are dynamic and have no properties attached to them. They only function
    // as storage containers for custom defined properties.
    var customProperties: MutableMap<String, PropertyInstance>? = null

    /** internal name of the class
     * The internal name of the specific subclass (e.g, account.facility, role.pharma)
     */
    var subclassType: String? = null

    // Resolves object definitions by object name.
    private val schemaManager : SchemaManager by inject()

    // Property initializers and init blocks run in source order, so schemaManager is declared
    // above this block. updateWithAttributes reads it during construction; declared lower, its
    // delegate would still be null here.
    init {

        updateWithAttributes(attributes, cortexParser)
    }

    /**
     * Gets subpath property value
     *
     * @param documentPropertyValue For "c_test1.c_test2" document value must be value of
     * "c_test1" property.
     * @param pathComponents        for "c_test1.c_test2" this array is ["c_test2"]
     * @return Value at destination path
     */
    private fun getValueFromDocumentAtSubPath(
        documentPropertyValue: Map<String, PropertyInstance>,
        pathComponents: List<String>?
    ): Any? {

        if (documentPropertyValue.isEmpty()) {
            return null
        }

        if (pathComponents == null || pathComponents.isEmpty()) {
            return null
        }

        // Each step takes the first remaining name. For ["c_x", "c_y"], c_x must hold a Map, and
        // c_y's value is returned from it. A missing name, or a non-map value partway along, ends
        // the walk with null.
        val propertyValue = documentPropertyValue[pathComponents[0]]
        if (propertyValue != null) {

            //last element
            if (pathComponents.size == 1) {
                return propertyValue.getValue()
            }

            //we need further parsing
            val value = propertyValue.getValue()
            if (value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                return getValueFromDocumentAtSubPath(
                    value as Map<String, PropertyInstance>,
                    pathComponents.subList(1, pathComponents.size)
                )
            }
        }

        return null
    }

    /**
     * @param name Property name
     *
     * @return the UUID value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun UUIDValueWithPropertyName(name: String): UUID? {
        when (typeForPropertyWithName(name)) {
            PropertyType.UUID -> {
                return valueForPropertyWithName(name) as UUID?
            }
            else -> return null
        }
    }

    /**
     * @param name Property name
     *
     * @return the value of the Any-typed property with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun anyValueWithPropertyName(name: String): Any? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.Any -> valueForPropertyWithName(name)
            else -> null
        }
    }

    /**
     * @param name Property name
     *
     * @return the list value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun <T> arrayValueForPropertyWithName(name: String): List<T>? {

        // The name is resolved as a path, so a dotted name such as "c_doc.c_list" reaches a list
        // inside a document. The cast to T is unchecked and fails only where an element is used.
        when (val valueObj = valueForPropertyAtPath(name)) {
            null -> return null
            else -> {

                if (valueObj is List<*>) {
                    val outputList = mutableListOf<T>()
                    valueObj.forEach {

                        // Every element must be a PropertyInstance, or this cast throws. Elements
                        // whose value is null are skipped, so the result can be shorter than the
                        // stored list.
                        val property = it as PropertyInstance
                        property.value?.let { value ->

                            outputList.add(value as T)

                        }
                    }
                    return outputList
                }
                return null
            }
        }
    }

    /**
     * @param name Property name
     *
     * @return the boolean value with the specified name or false if the property
     * does not exist, has no value or is of the wrong type
     */
    fun booleanValueWithPropertyName(name: String): Boolean {

        return when (typeForPropertyWithName(name)) {

            PropertyType.Boolean -> {
                // A Boolean property with no value reads as false, the same as a missing or
                // mistyped one.
                val value = valueForPropertyWithName(name) as Boolean?
                value ?: false
            }
            else -> false
        }
    }

    /**
     * @param name Property name
     *
     * @return the date value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    @Deprecated("Java Date and Calendar types are deprecated. Prefer to store as a String and let java.time.* parse it via `ZonedDateTime.parse(...)` ", ReplaceWith("stringValueWithPropertyName(name)"), level = DeprecationLevel.WARNING)
    fun dateValueWithPropertyName(name: String, cortexParser: CortexParser): Date? {

        if (typeForPropertyWithName(name) != PropertyType.Date) {
            return null
        }

        val propertyValue = valueForPropertyWithName(name) ?: return null

        // Values may already be stored as Date, and those are returned unchanged. Otherwise the
        // value must be a String, parsed date-only or in the long format according to the
        // definition's dateOnly flag.
        if (propertyValue is Date) {
            //we may already have a parsed date
            return propertyValue
        }

        val definition = objectDefinition?.propertyWithName(name, subclassType)
        val isDateOnly = definition?.dateOnly ?: false
        val format = if (isDateOnly) DateParseFormat.YYYY_MM_DD else DateParseFormat.Long

        return try {
            cortexParser.dateFromString(propertyValue as String, format)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }

    }

    /**
     * @param name Property name
     *
     * @return the dictionary value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun documentValueWithPropertyName(name: String): Map<String, PropertyInstance>? {

        return when (typeForPropertyWithName(name)) {
            PropertyType.Document -> valueForPropertyWithName(name) as Map<String, PropertyInstance>?
            else -> null
        }
    }

    /**
     * Returns whether two Cortex Objects have identical ids and custom properties
     *
     * @param other other object we want to compare with
     * @return are object equal
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        // Equality covers only id and the customProperties maps, so base properties, dates and ACL
        // data do not affect it.
        if (other !is ObjectInstance) return false

        return this.id == other.id &&
            this.customProperties == other.customProperties
    }

    /**
     * @param name Property name
     *
     * @return the file dictionary value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun fileValueWithPropertyName(name: String): FilePropertyValue? {

        return when (typeForPropertyWithName(name)) {
            PropertyType.File -> valueForPropertyWithName(name) as FilePropertyValue?
            else -> null
        }
    }

    /**
     * Returns property with a given name
     * first searches among base properties and if none is found, custom properties are searched
     *
     * @param name name of the property
     * @return propertyAny or null if none found
     */
    fun getProperty(name: String): PropertyInstance? {
        var result: PropertyInstance? = null

        // Base properties win over custom properties of the same name. Within configureProperties
        // the c_ prefix keeps the two sets apart.
        baseProperties?.let { basePropertyList ->
            result = basePropertyList[name]
            if (result != null) {
                return result
            }
        }

        customProperties?.let { customPropertyList ->
            result = customPropertyList[name]
        }

        return result
    }

    // Hashing uses id only. This agrees with equals, because equal objects always share an id.
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * @param name Property name
     * Parses JsonElement as map of maps 'name' -> 'child_name' -> 'child_value'
     * exp(name, child_name) = child_value
     */
    fun mapOfMapValueForPropertyWithName(name: String): Map<String, Map<String, String>>? {
        val elementFromObject = valueForPropertyAtPath(name)
        // This reads the raw JsonObject value, not a parsed map. Each child must itself be an
        // object and each leaf must be a primitive, or Gson throws. For {"a":{"x":"1"}}, the
        // result is a -> {x -> "1"}.
        if (elementFromObject == null || elementFromObject !is JsonObject) return null

        val output = HashMap<String, Map<String, String>>()
        elementFromObject.keySet().forEach {
            val entry = HashMap<String, String>()
            val elementInChild = elementFromObject[it].asJsonObject

            elementInChild.entrySet().forEach { entryItem ->
                val key = entryItem.key
                val element = entryItem.value.asString
                entry[key] = element
            }
            output[it] = entry
        }

        // An object with no keys gives null rather than an empty map.
        if (output.isNotEmpty()) {
            return output
        } else {
            return null
        }
    }

    /**
     * @param name Property name
     *
     * @return the number value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun numberValueWithPropertyName(name: String): Number? {

        return when (typeForPropertyWithName(name)) {
            PropertyType.Number -> valueForPropertyWithName(name) as Number?
            else -> null
        }
    }

    /**
     * @param name Property name
     *
     * @return the CortexParser Object ID value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun objectIdValueWithPropertyName(name: String): ObjectId? {

        return when (typeForPropertyWithName(name)) {
            PropertyType.ObjectId -> valueForPropertyWithName(name) as ObjectId?
            else -> null
        }
    }

    /**
     * @param name Property name
     *
     * @return the CortexParser Object Reference value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun referenceValueWithPropertyName(name: String): Reference? {

        return when (typeForPropertyWithName(name)) {
            PropertyType.Reference -> valueForPropertyWithName(name) as Reference?
            else -> null
        }
    }

    /**
     * @param name Property name
     *
     * @return the string value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun stringValueWithPropertyName(name: String): String? {

        return when (typeForPropertyWithName(name)) {
            // Date-typed properties are also returned here as their stored string, without
            // parsing.
            PropertyType.String, PropertyType.Date -> valueForPropertyWithName(name) as String?
            else -> null
        }
    }

    override fun toString(): String {
        val baseProps = JsonObject()
        baseProperties?.forEach {
            baseProps.addProperty(it.key, it.value.getValue().toString())
        }

        val customProps = JsonObject()
        customProperties?.forEach {
            customProps.addProperty(it.key, it.value.getValue().toString())

        }
        // This reads id, which is set during construction, and renders property values with their
        // own toString.
        return "${javaClass.simpleName}. Object: ${objectDefinition?.label}, Name: ${objectDefinition?.name}, " +
            "Id: ${id.stringRepresentation()},\n" +
            "base props: ${baseProps}\n" +
            ",\ncustom props: ${customProps}\n"
    }

    /**
     * @param name Property name
     *
     * @return the property type for a given property name
     */
    fun typeForPropertyWithName(name: String): PropertyType {

        // With no definition for the name, or no objectDefinition at all, the type is BaseUnknown.
        // Every typed getter then returns null, or false for booleans.
        val propertyDefinition = objectDefinition?.propertyWithName(name, this.subclassType)

        return propertyDefinition?.type ?: PropertyType.BaseUnknown
    }

    /**
     * Takes the passed in dictionary and extracts all the information from it.
     * We assume here that the dictionary was validated previously. So no further
     * error handling takes place here.
     *
     * @param attributes
     * @param cortexParser  cortex parser to parse values with
     */
    open fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {

        // We assume these two keys must always be present.
        id = cortexParser.parse(attributes, "_id", ObjectId::class.java)!!
        val objectName = cortexParser.parse(attributes, "object", String::class.java)
        // When neither lookup finds a definition, objectDefinition stays null. configureProperties
        // then returns early and both property maps keep their earlier contents, which are null on
        // first construction.
        objectDefinition = schemaManager.getDefinition(objectName) ?:
            schemaManager.getNonContextObjectDefinition(objectName)

        // subclassType has to be set before configureProperties runs, because every
        // propertyWithName lookup there passes it to choose the definition.
        subclassType = cortexParser.parse(attributes, "type", String::class.java)

        // Lets load all the base properties. The one defined for org.objects.
        creator = cortexParser.parse(attributes, "creator", Reference::class.java)
        created = cortexParser.parse(attributes, "created", Date::class.java)
        updated = cortexParser.parse(attributes, "updated", Date::class.java)
        eTag = cortexParser.parse(attributes, "ETag", String::class.java)
        // Cortex sends access as a number, and ACLObject maps it to a level.
        access = ACLObject.aclLevelFromNumber(cortexParser.parse(attributes, "access", Int::class.java))

        // Standard Role based Cortex ACL.
        attributes.getAsJsonArray("accessRoles")?.let { jsonArray ->

            val roles = mutableListOf<ObjectId>()
            jsonArray.forEach {
                // Each role entry must be a JSON string holding the id. A missing "accessRoles"
                // key leaves the previous list in place.
                val roleId = it.asString
                roles.add(ObjectId(roleId))
            }
            accessRoles = roles
        }

        shared = cortexParser.parse(attributes, "shared", Boolean::class.java)


        // Lets load all the properties.
        configureProperties(attributes, cortexParser)
    }

    // The id is always taken from objectInstance. Every other field copied here keeps its current
    // value when the incoming one is null. eTag, accessRoles and subclassType are left unchanged.
    // The maps and list are assigned by reference, so both instances then share them.
    fun updateWithObjectInstance(objectInstance: BaseInstance) {

        this.id = objectInstance.id
        this.objectDefinition = objectInstance.objectDefinition ?: this.objectDefinition
        this.creator = objectInstance.creator ?: this.creator
        this.updated = objectInstance.updated ?: this.updated
        this.access = objectInstance.access ?: this.access
        this.shared = objectInstance.shared ?: this.shared
        this.created = objectInstance.created ?: this.created
        this.baseProperties = objectInstance.baseProperties ?: this.baseProperties
        this.customProperties = objectInstance.customProperties ?: this.customProperties
        this.connections = objectInstance.connections ?: this.connections
    }

    /**
     * @param path simple or complex property path
     *
     * @return the value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun valueForPropertyAtPath(path: String): Any? {

        // The path is split on literal dots, and dropLastWhile removes trailing empty parts.
        // "c_a.c_b." gives ["c_a", "c_b"], and "" gives an empty list, which resolves to null.
        val pathComponents = path.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }

        return valueForPropertyAtPathComponents(pathComponents)
    }

    /**
     * @param pathComponents Property name parts, for "c_test1.c_test2" it is ["c_test1", "c_test2"]
     *
     * @return the value with the specified name or null if the property
     * does not exist or is of the wrong type
     */
    fun valueForPropertyAtPathComponents(pathComponents: List<String>): Any? {

        if (pathComponents.isEmpty()) {
            return null
        } else if (pathComponents.size == 1) {
            // A single name is read directly, with no check of its declared type.
            return valueForPropertyWithName(pathComponents[0])
        }

        // A multi-part path is followed only if its first part is typed as Document. Otherwise, or
        // if the document is empty, the result is null.
        val baseDocValue = documentValueWithPropertyName(pathComponents[0])
        if (baseDocValue == null || baseDocValue.isEmpty()) {
            return null
        }

        //get subpath value
        return getValueFromDocumentAtSubPath(baseDocValue, pathComponents.subList(1, pathComponents.size))
    }


    /**
     * @param name Property name
     *
     * @return the value with the specified name or null if the property
     * does not exist or is of the wrong type
     */

    fun valueForPropertyWithName(name: String): Any? {
        // Same lookup order as getProperty: base first, then custom.
        val propertyInstance =  baseProperties?.get(name) ?: customProperties?.get(name)
        return propertyInstance?.getValue()
    }

    /**
     * @deprecated Sets the properties that were delivered from the cortex api, parsed with this
     * instance's own cortex parser. This is based on the properties/dictionaries
     * available from the server. I.e. as delivered with querying an existing object instance.
     * This is a much simpler way to instantiate the object instance then what all the add methods give
     * you.
     *
     *
     * Keys without a matching property definition are skipped.
     *
     *
     * We will differentiate between base properties and custom properties. For performance reasons
     * we will store them in separate dictionaries.
     *
     * @param attributes
     */
    @Deprecated("")
    fun configureProperties(attributes: JsonObject) {

        if (objectDefinition == null) {
            return
        }

        // Same rule as the other overload: fresh maps, so keys absent from attributes are dropped.
        baseProperties = HashMap()
        customProperties = HashMap()

        attributes.entrySet().forEach {
            val key = it.key
            val jsonValue = it.value

            objectDefinition?.propertyWithName(key, this.subclassType)?.let { definition ->

                // in some places cortex sends exactly array, in some places it's an object
                // with key array and data containing array
                var value = jsonValue
                // Same unwrapping rule as the parser-taking overload, but values are parsed with
                // the cortexParser held by this instance.
                if (definition.isArray!!) {
                    if (value is JsonObject) {

                        value = value.get("data")

                    } else if (value is JsonArray) {

                    }
                }

                // based on the property definition we parse the value that came from the server into a
                // PropertyInstance object.
                val property = cortexParser.instantiatePropertyInstance(definition, value!!)

                if (property != null) {
                    if (key.startsWith("c_")) {

                        customProperties?.put(key, property)

                    } else {
                        baseProperties?.put(key, property)
                    }
                }
            }
        }
    }

    /**
     * Sets the properties that were delivered from the cortex api. It is called
     * when instantiating the object instance. This is based on the properties/dictionaries
     * available from the server. I.e. as delivered with querying an existing object instance.
     * This is a much simpler way to instantiate the object instance then what all the add methods give
     * you.
     *
     * Keys without a matching property definition are skipped.
     *
     * We will differentiate between base properties and custom properties. For performance reasons
     * we will store them in separate dictionaries.
     *
     * @param attributes
     * @param cortexParser typed values extractor from json object
     */

    fun configureProperties(attributes: JsonObject, cortexParser: CortexParser) {

        if (objectDefinition == null) {
            return
        }

        // Both maps are replaced rather than cleared, so properties missing from this payload are
        // dropped. The c_ prefix alone decides the map, so no key can be in both.
        baseProperties = HashMap()
        customProperties = HashMap()

        attributes.entrySet().forEach {
            val key = it.key
            val jsonValue = it.value

            objectDefinition?.propertyWithName(key, this.subclassType)?.let { definition ->

                // in some places cortex sends exactly array, in some places it's an object
                // with key array and data containing array
                var value = jsonValue
                // Array properties come either as a bare JsonArray or as an object wrapping the
                // array under "data". Only the wrapper is unwrapped. A wrapper without "data"
                // fails the non-null assertion on value below. isArray must be non-null on every
                // definition.
                if (definition.isArray!!) {
                    if (value is JsonObject) {

                        value = value.get("data")

                    } else if (value is JsonArray) {

                    }
                }

                // based on the property definition we parse the value that came from the server into a
                // PropertyInstance object.
                val property = cortexParser.instantiatePropertyInstance(definition, value!!)

                if (property != null) {
                    if (key.startsWith("c_")) {

                        customProperties?.put(key, property)

                    } else {
                        baseProperties?.put(key, property)
                    }
                }
            }
        }
    }


}
