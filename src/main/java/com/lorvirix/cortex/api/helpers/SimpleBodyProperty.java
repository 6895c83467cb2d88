/*
 * Holds a single-valued property as a string and renders it as a JSON primitive typed by the
 * definition. The typed constructors turn booleans, numbers, dates, ids and references into that
 * string and all route through the String constructor, which rejects Document and File
 * definitions. Rendering turns Boolean-typed values into JSON booleans and Number-typed values
 * into JSON numbers when they parse, and leaves the rest as strings.
 */
package com.lorvirix.cortex.api.helpers;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.PropertyType;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.PropertyDefinition;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Type of body properties that can be represented by a single String value.
 * Document and File properties are not accepted.
 */
public class SimpleBodyProperty extends BodyProperty {

    public String value;

    public SimpleBodyProperty(@NonNull PropertyDefinition propertyDefinition, @NonNull String value) {
        super(propertyDefinition);
        this.value = value;

        // Validation runs after super, which accepts any definition, so a null or wrong-typed
        // definition is rejected here.
        validate(propertyDefinition);
    }

    public static void validate(PropertyDefinition propertyDefinition) {
        if (propertyDefinition == null) {
            throw new IllegalArgumentException("PropertyDefinition can't be null.");
        }

        if (propertyDefinition.getType() == PropertyType.Document) {
            throw new IllegalArgumentException("DocumentBodyProperty should be used for Document properties.");
        }

        if (propertyDefinition.getType() == PropertyType.File) {
            throw new IllegalArgumentException("FileBodyProperty should be used for File properties.");
        }
    }

    public SimpleBodyProperty(@NonNull PropertyDefinition propertyDefinition, @NonNull Boolean value) {
        this(propertyDefinition, String.valueOf(value));
    }

    public SimpleBodyProperty(@NonNull PropertyDefinition propertyDefinition, @NonNull Date value, @NonNull CortexUtils cortexUtils) throws ParseException {
        // Date-only definitions are formatted as YYYY_MM_DD and all others in the Long format.
        this(propertyDefinition, cortexUtils.stringFromDate(value, (propertyDefinition.getDateOnly()) ? DateParseFormat.YYYY_MM_DD : DateParseFormat.Long));
    }

    public SimpleBodyProperty(@NonNull PropertyDefinition propertyDefinition, @NonNull Number value) {
        // String.valueOf keeps the number's own text, so the double 2.50 becomes "2.5" and the
        // Integer 7 becomes "7".
        this(propertyDefinition, String.valueOf(value));
    }

    public SimpleBodyProperty(@NonNull PropertyDefinition propertyDefinition, @NonNull ObjectId value) {
        this(propertyDefinition, value.stringRepresentation());
    }

    public SimpleBodyProperty(@NonNull PropertyDefinition propertyDefinition, @NonNull Reference value) {
        // A reference is stored by its id only, in the same form the ObjectId constructor uses.
        this(propertyDefinition, value.getId().stringRepresentation());
    }

    public String getValue() {
        return value;
    }

    @Override
    public JsonObject apiRepresentation() {
        JsonObject representation = new JsonObject();

        // Nothing is written for a null value; the constructors reject a null definition, so that
        // check only matters if the public fields are changed later.
        if (this.propertyDefinition == null || this.value == null) {
            return representation;
        }

        if (this.propertyDefinition.getType() == PropertyType.Boolean) {
            // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1"
            // renders as false.
            representation.addProperty(this.propertyDefinition.getName(), Boolean.valueOf(this.value));
        } else if (this.propertyDefinition.getType() == PropertyType.Number) {
            Number num = null;
            try {
                // Parsing uses a dot as decimal separator and stops at the first unreadable character,
                // so "12abc" gives 12. Whole numbers such as "3.0" come back as the integer 3.
                num = NumberFormat.getInstance(Locale.US).parse(this.value);
            } catch (ParseException e) {
                // On a parse failure the stack trace is printed and the raw string is sent
                // instead, so "abc" renders as "abc" rather than failing.
                e.printStackTrace();
            }

            if (num != null) {
                representation.addProperty(this.propertyDefinition.getName(), num);
            } else {
                representation.addProperty(this.propertyDefinition.getName(), this.value);
            }
        } else {
            // Other types, including dates, ids and references, are sent as the stored string.
            representation.addProperty(this.propertyDefinition.getName(), this.value);
        }

        return representation;
    }
}
