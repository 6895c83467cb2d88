package com.lorvirix.cortex.api;

public class APIPathFactory {

    /**
     * Joins String components with dots. Nulls and other types are skipped. A null array gives
     * null, and an empty array gives "".
     */
    public static String createPathWithComponents(Object ... components) {

        if (components != null) {

            String path = "";
            int count = 0;
            for (Object component : components) {

                if (component != null && component instanceof String) {
                    path += (String) component;
                    // The check counts all components, including skipped ones.
                    if (count < components.length - 1) {
                        path += ".";
                    }
                    count++;
                }

            }
            return path;
        }

        return null;
    }

}
