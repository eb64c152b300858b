/*
 * An identity credentials client: the service it calls.
 */
package identity

import android.os.IInterface

class IdentityClient(@JvmField val service: IInterface)
