/*
 * Two Robolectric shadows make the test runtime handle documents and descriptors as a device does.
 * Queries to any DocumentsProvider are passed on in the Bundle form. Detaching a descriptor gives
 * up its ownership without closing the underlying file.
 */
package ir.callerel.device

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsProvider

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's ContentResolver queries a provider in the pre-Android-O form, which a
 * DocumentsProvider refuses; Android sends its queries in the Bundle form, as this does.
 */
@Implements(DocumentsProvider::class)
class DocumentsQueryShadow {
    @RealObject
    private lateinit var provider: DocumentsProvider

    @Implementation
    protected fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}

/**
 * Robolectric's descriptors live in a JVM file; detaching hands its number over and leaves it
 * open, and the descriptor object no longer owns it.
 */
@Implements(ParcelFileDescriptor::class)
class DetachFdShadow : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    protected fun detachFd(): Int {
        // Closing mGuard marks the descriptor as properly given up, so it is not reported as
        // leaked later; the number itself stays open.
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField(descriptor, "mGuard"), "close")
        // The caller now owns this number and must close it.
        return fd
    }
}
