/*
 * Converts a JSON value to a Date through the parser in the given format. A JSON null, a parse
 * failure and an unsupported conversion all leave the value null.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.lorvirix.cortex.model.DateParseFormat;

import java.text.ParseException;
import java.util.Date;

/**
 * The type Date property instance.
 */
public class DatePropertyInstance extends PropertyInstance{

    public DatePropertyInstance(final DateParseFormat format, final JsonElement element, final CortexParser parser) {
        if (element instanceof JsonNull) {
            this.value = null;
        } else {
            Date date;
            try {
                date = parser.dateFromString(element.getAsString(), format);
            } catch (ParseException | UnsupportedOperationException e) {
                date = null;
            }
            this.value = date;
        }
    }

    @Override
    public Date getValue() {
        if (null == this.value) {
            return null;
        }

        // Returns a copy so that callers cannot alter the stored date.
        return new Date(((Date)this.value).getTime());
    }
}
