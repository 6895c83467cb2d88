/*
 * Task subtype that exposes the c_html_review_content string from its instance.
 */
package com.lorvirix.axon.model.task

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ConsentTask(instance: ObjectInstance) : Task(instance) {
    fun getHtmlReviewContent(): String? {
        return instance.stringValueWithPropertyName("c_html_review_content")
    }

    /**
     * False when the lookup returns null or an empty string.
     */
    fun hasHtmlReviewContent(): Boolean {
        return !getHtmlReviewContent().isNullOrEmpty()
    }
}
