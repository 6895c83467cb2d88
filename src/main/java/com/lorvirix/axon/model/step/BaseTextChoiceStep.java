/*
 * Builds a question step's text choices from its c_text_choices property and caches them in
 * choices on the first successful call. Rows are sorted by their c_order number and then turned
 * into MDChoice objects from c_text, c_value and the optional c_description and c_exclusive.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.cortex.model.contextobjects.BooleanPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.NumberPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class BaseTextChoiceStep extends QuestionStep {
    public List<MDChoice<String>> choices;

    public BaseTextChoiceStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Returns a list of MDChoice objects, which pair custom displayed text for particular choices with a value to be sent up to Cortex.
     *
     * @return a list of MDChoice objects, or null if no choices exist.
     */
    public List<MDChoice<String>> getTextChoices() {
        // Once the list is built it is reused; if the property is null or empty, choices stays
        // null, so every call reads the property again and returns null.
        if (choices == null) {
            List<Object> choicesArray = (List<Object>) instance.valueForPropertyWithName("c_text_choices");
            if (choicesArray != null && choicesArray.size() > 0) {
                choices = new LinkedList<>();
                List<Map<String, PropertyInstance>> choicesArraySorted = new LinkedList<>();
                // Each entry must be a DocumentPropertyInstance whose value is a map from property
                // name to PropertyInstance; any other element type throws ClassCastException.
                for (DocumentPropertyInstance choiceRow : (List<DocumentPropertyInstance>) (List) choicesArray) {
                    choicesArraySorted.add(((Map<String, PropertyInstance>) choiceRow.getValue()));
                }
                // If a row has no c_order, the comparator throws NullPointerException and this
                // catch absorbs it; the rows then keep their original order, because the list is
                // only rewritten after a sort completes.
                try {
                    Collections.sort(choicesArraySorted, new Comparator<Map<String, PropertyInstance>>() {
                        @Override
                        public int compare(Map<String, PropertyInstance> lhs, Map<String, PropertyInstance> rhs) {
                            NumberPropertyInstance obj1 = (NumberPropertyInstance) lhs.get("c_order");
                            NumberPropertyInstance obj2 = (NumberPropertyInstance) rhs.get("c_order");
                            // Sorts in ascending order by subtraction: for example, orders 3 and 1
                            // give 2, so the row with order 1 comes first.
                            return obj1.getValue().intValue() - obj2.getValue().intValue();
                        }
                    });
                } catch (NullPointerException e) {
                    //c_order does not exist, so ignore sorting.
                }
                for (Map<String, PropertyInstance> choiceRow : choicesArraySorted) {
                    // c_text and c_value are required, and a missing one throws
                    // NullPointerException; description and exclusive fall back to null and false.
                    String text = ((StringPropertyInstance) choiceRow.get("c_text")).getValue();
                    String value = ((StringPropertyInstance) choiceRow.get("c_value")).getValue();
                    String description = null;
                    if (choiceRow.get("c_description") != null) {
                        description = ((StringPropertyInstance) choiceRow.get("c_description")).getValue();
                    }
                    boolean exclusive = false;
                    if (choiceRow.get("c_exclusive") != null) {
                        exclusive = ((BooleanPropertyInstance) choiceRow.get("c_exclusive")).getValue();
                    }
                    MDChoice<String> choice = new MDChoice<>(text, value, description, exclusive);
                    choices.add(choice);
                }
            }
        }
        return choices;
    }
}
