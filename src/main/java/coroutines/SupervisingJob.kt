/*
 * The store scope's job: a child's failure doesn't cancel the others.
 */
package coroutines

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

fun SupervisingJob(): CompletableJob = SupervisorJob()
