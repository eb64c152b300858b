/*
 * A JSON value whose declared type can't be built.
 */
package json

class JsonTypeException(message: String) : RuntimeException(message)
