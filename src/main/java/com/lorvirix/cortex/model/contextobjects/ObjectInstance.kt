/*
 * Models a server object that adds owner, updater, favorite flag and connections on top of
 * BaseInstance, read from a JSON attribute object through CortexParser. updateWithAttributes calls
 * the base parse first and then fills this class's fields from the same JSON.
 * updateWithObjectInstance merges another instance into this one: each field takes the incoming
 * value when it is non-null and otherwise keeps its current value.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonObject
import com.lorvirix.cortex.model.primitives.Reference

open class ObjectInstance : BaseInstance {

    var owner: Reference? = null
    var updater: Reference? = null
    var favorite : Boolean? = null

    constructor(attributes: JsonObject, cortexParser: CortexParser) : super(attributes, cortexParser)

    /**
     * Builds Connection objects from the "data" array inside "connections"; when the key is absent
     * or the array is empty, the existing connections are left as they are rather than cleared.
     */
    private fun configureConnectionsWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        cortexParser.parse<JsonObject>(attributes, "connections",JsonObject::class.java)?.let { connectionsJson ->
            val data = connectionsJson.getAsJsonArray("data")
            if (data.size() > 0) {
                val connectionList = arrayListOf<Connection>()
                data.forEach { connectionElement ->
                    connectionList.add(Connection(connectionElement.asJsonObject, cortexParser))
                }
                connections = connectionList
            }
        }
    }

    /**
     * Casts the base objectDefinition, so a definition of another type fails here instead of
     * yielding null.
     */
    val typedObjectDefinition: ObjectDefinition?
        get() = objectDefinition as ObjectDefinition?

    override fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        super.updateWithAttributes(attributes, cortexParser)
        this.owner = cortexParser.parse(attributes, "owner", Reference::class.java)
        this.updater = cortexParser.parse(attributes, "updater", Reference::class.java)
        this.favorite = cortexParser.parse(attributes, "favorite", Boolean::class.java)
        configureConnectionsWithAttributes(attributes, cortexParser)
    }

    open fun updateWithObjectInstance(objectInstance: ObjectInstance) {
        super.updateWithObjectInstance(objectInstance)

        // A null on the incoming side never erases a known value, so a partial update keeps
        // earlier data.
        this.owner = objectInstance.owner ?: this.owner
        this.updater = objectInstance.updater ?: this.updater
        this.favorite = objectInstance.favorite ?: this.favorite
    }
}
