/*
 * Gives a value on demand.
 */
package providers

interface ValueProvider {
    fun provide(): Any
}
