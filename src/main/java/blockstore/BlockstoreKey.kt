/*
 * Identifies the Block Store client API.
 */
package blockstore

class BlockstoreKey
