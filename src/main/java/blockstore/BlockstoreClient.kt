/*
 * A Block Store client: the service it calls.
 */
package blockstore

import android.os.IInterface

class BlockstoreClient(@JvmField val service: IInterface)
