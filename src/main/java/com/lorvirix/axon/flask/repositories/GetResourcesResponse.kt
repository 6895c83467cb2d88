/*
 * Holds a success flag and a possibly null list of resources.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.flask.models.Resource

class GetResourcesResponse(
    val success: Boolean,
    val resources: List<Resource>?
)
