/*
 * Turns a step's answer into a JSON object with a single "c_value" property. The shape is picked
 * first by the step type and then by the runtime type of the answer. Text-choice answers become an
 * array split on colons, and location answers become a GeoJSON-style Point. Other answers become a
 * JSON primitive or an array. A null answer gives an empty object.
 */
package com.lorvirix.axon.managers.response

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.StepType

class ResponseConverter {

    /**
     * Example: "12.5:40.1" splits into ["12.5", "40.1"] and gives coordinates ["40.1", "12.5"],
     * stored as JSON strings, not numbers.
     */
    private fun locationToJson(value: Any): JsonObject {

        val jsonResponse = JsonObject()
        jsonResponse.addProperty("type", "Point")

        val jsonCoordinates = JsonArray()

        var coordinates = value.toString()
        // A value without a colon yields one part, so parts[1] throws IndexOutOfBoundsException.
        val parts = Regex(":").split(coordinates)

        // the second part is written first
        jsonCoordinates.add(parts[1])
        jsonCoordinates.add(parts[0])

        jsonResponse.add("coordinates", jsonCoordinates)

        return jsonResponse
    }

    /**
     * The first when returns early for TextChoice and Location; every other step type falls
     * through to the type check on the answer.
     */
    fun stepResponseToJson(result: StepResponse<*>): JsonObject {

        val jsonResponse = JsonObject()
        result.response?.let { response ->
            when (result.step.type) {
                StepType.TextChoice -> {
                    val jsonStringArray = JsonArray()

                    // Example: "a:b:c" gives ["a", "b", "c"]; text without a colon gives a
                    // one-element array.
                    val choices = Regex(":").split(response.toString())

                    for (choice in choices) {
                        jsonStringArray.add(choice)
                    }
                    jsonResponse.add("c_value", jsonStringArray)
                    return jsonResponse
                }
                StepType.Location -> {
                    jsonResponse.add("c_value", locationToJson(response))
                    return jsonResponse
                }
                else -> {
                    //continuing cause we need to check type.
                }
            }

            // Booleans, numbers and strings become a primitive; any type that is not an array
            // reaches the throw.
            when (response) {
                is Boolean -> {
                    jsonResponse.addProperty("c_value", response)
                }
                is Number -> {
                    jsonResponse.addProperty("c_value", response)
                }
                is String -> {
                    jsonResponse.addProperty("c_value", response)
                }
                is Array<*> -> {
                    // Only String and Number elements are kept; nulls and other types are skipped,
                    // so the JSON array can be shorter than the input.
                    val jsonStringArray = JsonArray()
                    for (string in response) {
                        when (string) {
                            is String -> {
                                jsonStringArray.add(string.toString())
                            }
                            is Number -> {
                                jsonStringArray.add(string)
                            }
                        }
                    }
                    jsonResponse.add("c_value", jsonStringArray)
                }
                else -> {
                    throw (RuntimeException("not supported"))
                }
            }
        }

        return jsonResponse
    }
}
