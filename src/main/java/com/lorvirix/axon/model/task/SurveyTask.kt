/*
 * Task subtype that adds no members; it only wraps an ObjectInstance.
 */
package com.lorvirix.axon.model.task

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class SurveyTask(instance: ObjectInstance) : Task(instance)
