/*
 * Maps a context name and an optional type to the ObjectInstance subclass used for objects of that
 * context. Registrations store class names in contextClassMap under both the singular and the
 * plural context name. Lookups load a registered name by reflection and otherwise fall back to a
 * fixed base class per context.
 */
package com.lorvirix.cortex

import com.google.gson.Gson
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.notifications.Notification

class ClassContextMapper() {

    /**
     * Maps a context name to a map from type to class name; the key for no type is the empty
     * string.
     */
    val contextClassMap = HashMap<String, Map<String, String>>()

    private fun getBaseClassForContext(context : String) =
            when(context) {
                "accounts" ->
                    Account::class.java
                "account" ->
                    Account::class.java
                "org" ->
                    Org::class.java
                "orgs" ->
                    Org::class.java
                "connection", "connections" ->
                    Connection::class.java
                "notification", "notifications" ->
                    Notification::class.java
                else -> ObjectInstance::class.java
            }

    fun getClassForContext(context: String, type: String?):Class<out ObjectInstance>? =
            (contextClassMap[context]?.let { dict ->
                dict[ if(type != null ) type else "" ]?.let {
                    try {
                        Class.forName(it) as Class<out ObjectInstance>
                    } catch (e: ClassNotFoundException) {
                        // A stale class name is logged and treated as absent, so the base class is
                        // returned.
                        e.printStackTrace()
                        null
                    }
                }
            }) ?: getBaseClassForContext(context)

    fun getRegisteredContexts() : String? {
        val gson = Gson()
        return gson.toJson(contextClassMap)
    }

    fun registerContextClass(context: String, pluralContext : String, type: String?, contextClass: Class<out ObjectInstance>): Boolean {
        // Gives false without touching the map when the class is not an ObjectInstance subclass.
        if(!ObjectInstance::class.java.isAssignableFrom(contextClass))
            return false

        val className = contextClass.name
        val classDict = HashMap<String, String>()
        if(type != null){
            classDict[type] = className
        } else {
            classDict[""] = className
        }
        // Existing entries for other types are kept, and a type already registered takes the new
        // class. Entries held only under pluralContext are dropped.
        contextClassMap[context]?.let {
            classDict.putAll(it - classDict.keys)
        }
        contextClassMap[context] = classDict
        contextClassMap[pluralContext] = classDict

        return true
    }
}
