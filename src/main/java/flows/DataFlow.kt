/*
 * The store's data as a flow: each collection reads the current data.
 */
package flows

import kotlinx.coroutines.flow.Flow

class DataFlow(source: Flow<Any?>) : Flow<Any?> by source
