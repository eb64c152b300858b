/*
 * The Block Store service on the other side of a binder.
 */
package blockstore

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

class BlockstoreServiceProxy(private val remote: IBinder) : IInterface {
    override fun asBinder(): IBinder = remote

    fun obtainAndWriteInterfaceToken(): Parcel {
        val data = Parcel.obtain()
        data.writeInterfaceToken(DESCRIPTOR)
        return data
    }

    /** Waits for the reply and rethrows an exception the service wrote; both parcels are recycled. */
    fun transactAndReadExceptionReturnVoid(code: Int, data: Parcel) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.auth.blockstore.internal.IBlockstoreService"
    }
}
