package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.io.Serializable;

/**
 * Base for all steps. Each getter reads one named property of the wrapped instance. Concrete steps
 * supply getResponseType.
 */
public abstract class Step extends AxonObject implements Serializable {
    public Step(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Returns the overridden step type, if one is set.
     *
     * @return override type, or null.
     */
    public String getCustomType() {
        return instance.stringValueWithPropertyName("c_override_type");
    }

    /**
     * Used to provide users with more info.
     *
     * @return description, or null if description was formatted incorrectly or nonexistent.
     */
    public String getDescription() {
        return instance.stringValueWithPropertyName("c_description");
    }

    /**
     * If the UX is a document, get the document title.
     *
     * @return document title, or null if it is not a document.
     */
    public String getDocumentTitle() {
        return instance.stringValueWithPropertyName("c_document_title");
    }

    /**
     * Some surveys have properties which map to an account field.  Use this method to get that field, if it exists.
     */
    public String getMappedToProperty() {
        return instance.stringValueWithPropertyName("c_account_map");
    }


    /**
     * Returns a comma separated string of flags, which dictate special UX mobile needs to do, if any.
     *
     * @return comma separated string of flags, or null if there are none.
     */
    public String getMobileFlags() {
        // Flags come back as one raw string; splitting on commas is left to the caller.
        return instance.stringValueWithPropertyName("c_custom_mobile_flags");
    }

    /**
     * @return name of the step, or null.
     */
    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    /**
     * Get the order of this step.
     *
     * @return Number
     */
    public Number getOrder() {
        return instance.numberValueWithPropertyName("c_order");
    }

    /**
     * Get the parent step reference of this step if exists.
     *
     * @return Reference or null if no parent exists
     */
    public Reference getParentStep() {
        return instance.referenceValueWithPropertyName("c_parent_step");
    }

    /**
     * Returns the question of a question step
     *
     * @return String, or null
     */
    public String getQuestion() {
        return instance.stringValueWithPropertyName("c_question");
    }

    /**
     * Each concrete step type must report the response type it produces.
     */
    public abstract String getResponseType();

    /**
     * Get the task reference of this step object.
     *
     * @return task reference
     */
    public Reference getTask() {
        return instance.referenceValueWithPropertyName("c_task");
    }

    /**
     * If the question or text is important, extract such text, if possible.
     *
     * @return question or text, or null.
     */
    public String getText() {
        return instance.stringValueWithPropertyName("c_text");
    }

    /**
     * @return step type parsed from c_type.
     * For the raw value, use step.getTypeAsString
     */
    public StepType getType() {
        // Passes the raw c_type, which may be null, to StepType.getStepTypeFromString.
        return StepType.getStepTypeFromString(getTypeAsString());
    }

    /**
     * Returns the raw c_type value of this step.
     */
    public String getTypeAsString() {
        return instance.stringValueWithPropertyName("c_type");
    }

    /**
     * Return a boolean which indicates whether this step is used as a form item, as a part of a form.
     */
    public boolean isFormItem() {
        // A step is a form item only because c_parent_step is present; the referenced parent is
        // not checked.
        return getParentStep() != null;
    }

    /**
     * Returns whether the step is hidden or not.
     *
     * @return boolean
     */
    public boolean isHidden() {
        // The result is a primitive boolean, so a missing c_hidden cannot be told apart from an
        // explicit value here.
        return instance.booleanValueWithPropertyName("c_hidden");
    }

    /**
     * Whether or not this step is optional or not.
     *
     * @return boolean
     */
    public boolean isOptional() {
        // Like isHidden, this returns a primitive boolean with no separate missing state.
        return instance.booleanValueWithPropertyName("c_optional");
    }

}
