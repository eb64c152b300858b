/*
 * The identity credentials service on the other side of a binder.
 */
package identity

import android.os.IBinder
import android.os.IInterface

class IdentityServiceProxy(@JvmField val remote: IBinder) : IInterface {
    override fun asBinder(): IBinder = remote
}
