/*
 * Builds an empty instance of a type, for JSON reading.
 */
package jsoninternal

interface ObjectFactory {
    fun construct(): Any
}
