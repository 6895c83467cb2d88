/*
 * Configures the GsonBuilder that Cortex JSON handling starts from: nulls are serialized, custom
 * adapters are registered for model types, and an exclusion strategy is set. Several deserializers
 * receive a dependency from the Koin scope, resolved each time this definition runs. The builder
 * is returned unbuilt, so a caller must still call create() on it.
 */
package com.lorvirix.cortex.di

import com.google.gson.GsonBuilder
import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.contextobjects.ConnectionDeserializer
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FacetDeserializer
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue
import com.lorvirix.cortex.model.contextobjects.FilePropertyValueDeserializer
import com.lorvirix.cortex.model.contextobjects.GsonExcludeStrategy
import com.lorvirix.cortex.model.contextobjects.LorvirixResponseDeserializer
import com.lorvirix.cortex.model.contextobjects.ObjectIdDeserializer
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstanceSerializer
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationDeserializer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GsonBuilderDefinition : Function2<Scope, DefinitionParameters, GsonBuilder> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GsonBuilder {
        return GsonBuilder()
                .serializeNulls()
                .apply {
                    // A type hierarchy adapter also matches subclasses of PropertyInstance,
                    // whereas the registerTypeAdapter calls below match only their exact class.
                    registerTypeHierarchyAdapter(PropertyInstance::class.java, PropertyInstanceSerializer())
                    registerTypeAdapter(ObjectId::class.java, ObjectIdDeserializer())
                    // scope.get() is resolved here, when the builder is created, so the scope must
                    // already be able to provide this deserializer's dependency at that moment.
                    registerTypeAdapter(Facet::class.java, FacetDeserializer(scope.get()))
                    registerTypeAdapter(FilePropertyValue::class.java, FilePropertyValueDeserializer(scope.get()))
                    registerTypeAdapter(LorvirixResponse::class.java, LorvirixResponseDeserializer(scope.get()))
                    registerTypeAdapter(Notification::class.java, NotificationDeserializer(scope.get()))
                    registerTypeAdapter(Connection::class.java, ConnectionDeserializer(scope.get()))
                }
                .setExclusionStrategies(GsonExcludeStrategy())
    }
}
