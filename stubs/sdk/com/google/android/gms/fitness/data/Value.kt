// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// called members of Value, one field's value in a data point, in that field's format.
package com.google.android.gms.fitness.data

class Value(val format: Int) {

    private var number: Float = 0f
    private var string: String? = null
    private val map = mutableMapOf<String, Float>()

    /**
     * Both asFloat and asInt read a value of any format here; the real Value throws
     * IllegalStateException when the format does not match.
     */
    fun asFloat(): Float = number

    fun setFloat(value: Float) {
        number = value
    }

    fun asInt(): Int = number.toInt()

    fun setInt(value: Int) {
        number = value.toFloat()
    }

    fun asString(): String = string.orEmpty()

    fun setString(value: String) {
        string = value
    }

    fun getKeyValue(key: String): Float? = map[key]

    fun setKeyValue(key: String, value: Float) {
        map[key] = value
    }

    internal fun copyFrom(other: Value) {
        number = other.number
        string = other.string
        map.putAll(other.map)
    }

    override fun toString() = when (format) {
        Field.FORMAT_INT32 -> asInt().toString()
        Field.FORMAT_FLOAT -> asFloat().toString()
        Field.FORMAT_STRING -> asString()
        else -> map.toString()
    }
}
