/*
 * The binder the Block Store service answers a store-bytes call on: its status and the number
 * of bytes stored complete the task.
 */
package blockstore

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import tasks.TaskSource

class StoreBytesCallback(@JvmField val kind: Int, private val taskSource: TaskSource) : Binder(), IInterface {

    override fun asBinder(): IBinder = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        val status = if (data.readInt() != 0) Status.CREATOR.createFromParcel(data) else Status.RESULT_INTERNAL_ERROR
        TaskUtil.setResultOrApiException(status, data.readInt(), taskSource)
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.auth.blockstore.internal.IStoreBytesCallback"
    }
}
