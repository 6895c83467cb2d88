package com.lorvirix.axon.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

public class PublicUser extends AxonObject implements Cloneable {

    public PublicUser(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Returns a copy of this User object.  Not a deep copy.
     */
    @Override
    public Object clone() {
        // A shallow copy: the clone shares the same instance object, so changes made through
        // either copy's instance are seen by both. This class implements Cloneable, so
        // Object.clone does not throw here.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a particular user's account reference
     */
    @Nullable
    public Reference getAccount() {
        return instance.referenceValueWithPropertyName("c_account");
    }

    /**
     * Returns a particular user's email
     */
    @Nullable
    public String getEmail() {
        return instance.stringValueWithPropertyName("c_email");
    }

    /**
     * Returns a particular user's group
     */
    @Nullable
    public Reference getGroup() {
        return instance.referenceValueWithPropertyName("c_group");
    }

    /**
     * Returns a particular user's status
     */
    @Nullable
    public String getStatus() {
        return instance.stringValueWithPropertyName("c_status");
    }

    /**
     * Returns a particular user's subject id
     */
    @Nullable
    public String getSubjectId() {
        // The subject id is read from c_number.
        return instance.stringValueWithPropertyName("c_number");
    }


}
