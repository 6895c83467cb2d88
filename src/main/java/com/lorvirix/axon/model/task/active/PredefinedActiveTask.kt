/*
 * Task subtype that adds no members; it only wraps an ObjectInstance.
 */
package com.lorvirix.axon.model.task.active

import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class PredefinedActiveTask(instance: ObjectInstance) : Task(instance)
