/*
 * Implements many unrelated callback interfaces in one class, with each method reading value as
 * the type its role needs. A method that does not match how the instance was built fails its cast.
 * The constructors set kind and seed value; accept, onChanged and toString branch on kind, and the
 * other methods depend only on the type of value. The Store methods forward to a wrapped store,
 * updateState and currentState treat value as an atomic state flow, and verifyComplete,
 * expectScope and peekScope treat it as a stack of Long scopes.
 */
package web.holder

import android.content.ClipData
import android.net.Uri
import android.os.IInterface
import android.os.Parcel
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.webkit.WebView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.s_2
import androidx.fragment.app.v0
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import blockstore.BlockstoreClient
import blockstore.BlockstoreKey
import blockstore.BlockstoreServiceProxy
import blockstore.ParcelWriter
import blockstore.StoreBytesCallback

import boundary.BoundaryCasts

import callbacks.TwoArgFunction

import clients.ContextClient

import com.getcapacitor.MessageHandler
import com.getcapacitor.k_2
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.common.api.internal.u_2
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.material.sidesheet.SideSheetBehavior

import contexts.ContextHolder

import continuations.ContinuationFrame

import flows.AtomicStateFlow
import flows.DataFlow

import holders.ProviderHolder

import identity.CredentialCallback
import identity.IdentityClient
import identity.IdentityServiceProxy

import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.ArrayDeque
import java.util.EnumSet
import java.util.HashSet
import java.util.Objects

import json.JsonTypeException

import jsoninternal.ObjectFactory

import kotlin.math.max

import layouts.ChildLayoutParams

import listeners.ProgressListener

import markers.NullMarker

import messaging.MessageData

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface

import peers.PeerFactory

import prefs.EditTransform

import prompts.FingerprintDialog

import providers.ValueProvider

import results.ResultCallback
import results.ResultData

import store.FailedState
import store.InitialState
import store.LoadedState
import store.Store
import store.StoreState
import store.TerminalState

import tasks.TaskSource

import viewcompat.ContentInfoSource
import viewcompat.InsetsListener
import viewcompat.WindowInsetsData

/**
 * One object serving several callback and wrapper roles; [kind] tells which one.
 */
open class TaggedHolder : WebMessageListenerBoundaryInterface,
    Observer<Any?>,
    ResultCallback,
    InsetsListener,
    Store,
    ValueProvider,
    ObjectFactory,
    ProgressListener,
    u_2,
    ContentInfoSource {
    @JvmField
    var value: Any? = null

    // Selects which role this instance plays.
    @JvmField
    val kind: Int

    // The flag is not used.
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(value: Any?, kind: Int) {
        this.kind = kind
        this.value = value
    }

    /**
     * clientKey is ignored. Kind 16 sends accept into its second branch, which stores these bytes.
     */
    constructor(clientKey: BlockstoreKey?, data: StoreBytesData?) {
        kind = 16
        value = data
    }

    /**
     * Kind 20 seeds an empty deque with initial capacity 16, kind 21 a state flow starting at
     * InitialState, and any other kind an empty HashSet.
     */
    constructor(kind: Int) {
        this.kind = kind
        value = when (kind) {
            20 -> ArrayDeque<Any>(16)
            21 -> AtomicStateFlow(InitialState.INSTANCE)
            else -> HashSet<Any?>()
        }
    }

    constructor(info: ContentInfo) {
        kind = 17
        value = info
    }

    /**
     * The inner store receives an EditTransform wrapping the caller's transform, not the transform
     * itself.
     */
    override fun updateData(transform: TwoArgFunction, continuation: ContinuationFrame): Any? {
        return (value as Store).updateData(EditTransform(transform, null, 0), continuation)
    }

    override fun getData(): DataFlow {
        return (value as Store).getData()
    }

    /**
     * These are the two features onPostMessage relies on: listener callbacks and array-buffer
     * payloads alongside strings.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    /**
     * Lock-free update: each pass reads the state, picks the next one and retries if another
     * thread changed the flow before compareAndSet.
     */
    open fun updateState(newState: StoreState) {
        val flow = value as AtomicStateFlow
        var current: Any?
        var replacement: Any?
        do {
            // The flow stores NullMarker in place of null, so it is mapped to null for the checks
            // and back again, because compareAndSet must see exactly the object that was read.
            current = AtomicStateFlow.stateUpdater.get(flow)
            replacement = NullMarker.INSTANCE
            if (current === replacement) {
                current = null
            }
            var state = current as StoreState?
            if (state !is FailedState && state != InitialState.INSTANCE) {
                if (state !is LoadedState) {
                    if (state !is TerminalState) {
                        throw NoWhenBranchMatchedException()
                    }
                } else if (newState.version > state.version) {
                    state = newState
                }
            } else {
                state = newState
            }
            // When the state is kept, replacement equals current, so compareAndSet succeeds
            // without a change and the loop ends.
            if (current == null) {
                current = replacement
            }
            if (state != null) {
                replacement = state
            }
        } while (!flow.compareAndSet(current, replacement))
    }

    /**
     * Every scope pushed while reading an item must have been popped by the time the item ends;
     * leftovers are reported with the stack size and top scope.
     */
    @Throws(IOException::class)
    open fun verifyComplete() {
        val stack = value as ArrayDeque<*>
        if (!stack.isEmpty()) {
            val message = "data item not completed, stackSize: " + stack.size + " scope: " + peekScope()
            throw IOException(message)
        }
    }

    /**
     * Throws only when the top scope differs from expected and is -1 or -2. With expected 5, a top
     * of -1 throws, a top of 7 returns quietly and a top of 5 passes.
     */
    @Throws(IOException::class)
    open fun expectScope(expected: Long) {
        val scope = peekScope()
        if (scope != expected) {
            if (scope != -1L) {
                if (scope != -2L) {
                    return
                }
            }
            val message = "expected non-string scope or scope $expected but found $scope"
            throw IOException(message)
        }
    }

    /**
     * An empty stack reads as scope 0, so expectScope(0) passes on an empty stack.
     */
    open fun peekScope(): Long {
        val stack = value as ArrayDeque<*>
        return if (stack.isEmpty()) 0L else stack.peek() as Long
    }

    /**
     * Creates a new ContextClient on every call.
     */
    override fun provide(): Any {
        val context = ((value as ProviderHolder).inner as ContextHolder).context
        return ContextClient(context)
    }

    /**
     * A single read with no retry, using the same NullMarker-to-null mapping as updateState.
     */
    open fun currentState(): StoreState? {
        val flow = value as AtomicStateFlow
        val state = AtomicStateFlow.stateUpdater.get(flow)
        return (if (state === NullMarker.INSTANCE) null else state) as StoreState?
    }

    /**
     * Clamped at zero: fields of 500, 300 and 250 give 0 rather than -50.
     */
    open val collapsedSheetHeight: Int
        get() {
            val behavior = value as SideSheetBehavior<*>
            return max(0, behavior.m - behavior.l - behavior.n)
        }

    /**
     * Only a parameterized type whose first argument is a plain class is accepted, so an element
     * type that is itself generic or a wildcard throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any {
        val type = value as Type
        if (type !is ParameterizedType) {
            throw JsonTypeException("Invalid EnumSet type: " + type.toString())
        }
        val elementType = type.actualTypeArguments[0]
        if (elementType !is Class<*>) {
            throw JsonTypeException("Invalid EnumSet type: " + type.toString())
        }
        // The element class is only known at runtime; the cast's type argument is erased.
        return EnumSet.noneOf(elementType as Class<Thread.State>)
    }

    override fun onStateChanged(state: Int) {
    }

    override fun onProgress(index: Int, fraction: Float) {
    }

    /**
     * These getters cast value on every call, so they work only on holders built from a
     * ContentInfo.
     */
    override fun getWrapped(): ContentInfo {
        return value as ContentInfo
    }

    override fun getFlags(): Int {
        return (value as ContentInfo).flags
    }

    override fun getClip(): ClipData {
        return (value as ContentInfo).clip
    }

    override fun getSource(): Int {
        return (value as ContentInfo).source
    }

    override fun onItemSelected(index: Int) {
    }

    override fun accept(invoker: Any?, client: Any?) {
        when (kind) {
            12 -> {
                val request = value as GetCredentialRequest
                val identityClient = invoker as IdentityClient
                val taskSource = client as TaskSource
                val callback = CredentialCallback(taskSource)
                val proxy = identityClient.service as IdentityServiceProxy
                // The parcel follows the AIDL layout: interface token, callback binder, then 1
                // marking a non-null parcelable, followed by the request.
                val data = Parcel.obtain()
                data.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                data.writeStrongBinder(callback)
                data.writeInt(1)
                request.writeToParcel(data, 0)
                val reply = Parcel.obtain()
                try {
                    // With flags 0 the call waits for the reply, and readException rethrows any
                    // exception the service wrote. Both parcels are recycled even if transact
                    // throws.
                    proxy.remote.transact(1, data, reply, 0)
                    reply.readException()
                } finally {
                    data.recycle()
                    reply.recycle()
                }
            }

            else -> {
                val blockstoreClient = invoker as BlockstoreClient
                val taskSource = client as TaskSource
                val callback: IInterface = StoreBytesCallback(0, taskSource)
                val proxy = blockstoreClient.service as BlockstoreServiceProxy
                val storeBytesData = value as StoreBytesData
                // The proxy writes the interface token itself, and the callback binder again
                // precedes the request.
                val data: Parcel = proxy.obtainAndWriteInterfaceToken()
                data.writeStrongBinder(callback.asBinder())
                ParcelWriter.writeTyped(data, storeBytesData)
                proxy.transactAndReadExceptionReturnVoid(10, data)
            }
        }
    }

    override fun onPostMessage(
        view: WebView?,
        message: InvocationHandler?,
        sourceOrigin: Uri?,
        mainFrame: Boolean,
        replyHandler: InvocationHandler?
    ) {
        var messageData: MessageData? = null
        val webMessageBoundaryInterface = BoundaryCasts.castTo(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val messagePorts: Array<InvocationHandler> = webMessageBoundaryInterface.ports
        val compatPorts = arrayOfNulls<TaggedHolder>(messagePorts.size)
        for (i in messagePorts.indices) {
            compatPorts[i] = TaggedHolder(15, false)
            compatPorts[i]!!.value = BoundaryCasts.castTo(WebMessagePortBoundaryInterface::class.java, messagePorts[i]) as WebMessagePortBoundaryInterface
        }
        // With payload support, only type 0 (string) and type 1 (array buffer) produce data, so
        // any other type leaves messageData null and the message is dropped.
        if (FeatureFlags.MESSAGE_PAYLOAD.isSupported()) {
            val messagePayload = webMessageBoundaryInterface.messagePayload
            val wrapper = BoundaryCasts.castTo(WebMessagePayloadBoundaryInterface::class.java, messagePayload) as WebMessagePayloadBoundaryInterface
            val type: Int = wrapper.type
            if (type == 0) {
                messageData = MessageData(wrapper.asString, compatPorts)
            } else if (type == 1) {
                messageData = MessageData(wrapper.asArrayBuffer, compatPorts)
            }
        } else {
            messageData = MessageData(webMessageBoundaryInterface.data, compatPorts)
        }
        if (messageData == null) {
            return
        }
        val replyProxy: IsomorphicObjectBoundaryInterface = BoundaryCasts.castTo(JsReplyProxyBoundaryInterface::class.java, replyHandler) as JsReplyProxyBoundaryInterface
        val javaScriptReplyProxy = replyProxy.getOrCreatePeer(PeerFactory(replyProxy, 1)) as ReplyProxy
        // Only the main frame may call plugins; its message reaches the bridge as the web layer's call.
        if (mainFrame) ((value as k_2).a as MessageHandler).postMessage(messageData.data)
    }

    override fun onResult(result: Any?) {
        val activityResult = result as ResultData?
        val fragmentManager = value as v0
        // The entry is removed before the fragment lookup, so a result for an unknown fragment is
        // consumed, logged and dropped.
        val pending = fragmentManager.F.pollLast()
        if (pending == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val who = pending.a
        val requestCode = pending.b
        val fragment = fragmentManager.c.d(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            return
        }
        fragment.s(requestCode, activityResult!!.resultCode, activityResult.data)
    }

    override fun onChanged(newValue: Any?) {
        when (kind) {
            1 -> {
                val lifecycleOwner = newValue as LifecycleOwner?

                val dialogFragment = value as s_2

                if (lifecycleOwner == null || !dialogFragment.h0_3) return

                val requireView = dialogFragment.J()
                // A view can have only one parent, and this one is about to become the dialog's
                // content view.
                if (requireView.parent != null) {
                    throw IllegalStateException("DialogFragment can not be attached to a container view")
                }
                if (dialogFragment.l0 != null) {
                    if (v0.J(Log.DEBUG)) {
                        Log.d("FragmentManager", "DialogFragment $this setting the content view on ${dialogFragment.l0}")
                    }
                    dialogFragment.l0.setContentView(requireView)
                }
            }

            else -> {
                val text = newValue as CharSequence?
                val dialog = value as FingerprintDialog
                val handler = dialog.handler
                val resetTask = dialog.resetTask
                // Each new text cancels the pending reset and schedules it 2000 ms later, so the
                // reset runs only after two quiet seconds.
                handler.removeCallbacks(resetTask)
                val messageView = dialog.messageView
                if (messageView != null) {
                    messageView.setText(text)
                }
                handler.postDelayed(resetTask, 2000L)
            }
        }
    }

    override fun onApplyInsets(
        view: View?,
        insets: WindowInsetsData,
    ): WindowInsetsData {
        val impl = insets.impl
        val layout = value as CoordinatorLayout
        var applied = insets

        // Work happens only when the insets differ from those the layout holds; drawing is skipped
        // only when the top inset is not positive and there is no background.
        if (!Objects.equals(layout.q, insets)) {
            layout.q = insets
            layout.r = insets.topInset() > 0
            layout.setWillNotDraw(!layout.r && layout.background == null)

            if (!impl.isConsumed()) {
                val childCount: Int = layout.childCount
                for (i in 0 until childCount) {
                    val child: View = layout.getChildAt(i)
                    if (child.fitsSystemWindows && (child.layoutParams as ChildLayoutParams).behavior != null) {
                        applied = (child.layoutParams as ChildLayoutParams).behavior!!.onApplyWindowInsets(layout, child, applied)
                        if (applied.impl.isConsumed()) break
                    }
                }
            }

            layout.requestLayout()
        }

        // The insets are returned as the children's behaviors left them.
        return applied
    }

    /**
     * Only kind 17 gets its own form, wrapping the ContentInfo's text; other kinds use the
     * inherited default.
     */
    override fun toString(): String {
        return when (kind) {
            17 -> "ContentInfoCompat{" + (value as ContentInfo) + "}"
            else -> super.toString()
        }
    }
}
