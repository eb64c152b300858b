/*
 * Parcel settings of the identity credentials calls: the flags requests are written with.
 */
package parcelsupport

object ParcelSupport {
    @JvmField
    val flag = 0
}
