/*
 * The binder the identity credentials service answers a get-credential call on: its status and
 * the pending credential handle complete the task.
 */
package identity

import android.os.Binder
import android.os.Parcel
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import tasks.TaskSource

class CredentialCallback(private val taskSource: TaskSource) : Binder() {

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Only the first transaction code carries the callback; any other code gets Binder's
        // default handling.
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        // Each parcelable is preceded by a presence int, with 0 for absent. Status is read before
        // the handle, matching the writer's order. A missing status becomes an internal error, and
        // a missing handle becomes null.
        val status = if (data.readInt() != 0) Status.CREATOR.createFromParcel(data) else Status.RESULT_INTERNAL_ERROR
        val handle = if (data.readInt() != 0) PendingGetCredentialHandle.CREATOR.createFromParcel(data) else null
        // The task gets the handle as its result when the status is a success, or an API exception
        // built from the status otherwise.
        TaskUtil.setResultOrApiException(status, handle, taskSource)
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks"
    }
}
