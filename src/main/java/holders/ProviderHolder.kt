/*
 * Holds what a provider builds from.
 */
package holders

class ProviderHolder(@JvmField val inner: Any?)
