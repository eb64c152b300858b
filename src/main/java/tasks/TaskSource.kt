/*
 * The task a remote call completes, on play-services-tasks.
 */
package tasks

import com.google.android.gms.tasks.TaskCompletionSource

class TaskSource : TaskCompletionSource<Any?>()
