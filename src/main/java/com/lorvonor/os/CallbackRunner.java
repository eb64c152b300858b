/*
 * Holds one deferred task for a thread and dispatches on kind when run. It casts its three untyped
 * fields to the parameters the chosen static method expects.
 */
package com.lorvonor.os;

import com.getcapacitor.PluginCall;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Runnable shared by several plugins; {@link #kind} picks the task to run.
 */
public final class CallbackRunner implements Runnable {
    /**
     * 0 — GarminPlugin.
     * 1 — chat receipt (PantheraMessagingService).
     * Anything else — WearPlugin.
     */
    public final int kind;
    public final Object owner;
    public final Serializable argument;
    public final Object extra;


    /**
     * The parameter order (kind, argument, owner, extra) differs from the field order;
     * PantheraMessagingService passes (1, receipt, this, url). Nothing is checked here, so a wrong
     * type only shows up as a ClassCastException in run.
     */
    public CallbackRunner(int kind, Serializable argument, Object owner, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
      switch (this.kind) {
        // For kind 0 the argument is a boolean[], which qualifies as Serializable like every Java
        // array.
        case 0:
            GarminPlugin.resolveDevicesOnce(
                (ArrayList) this.owner,
                (boolean[]) this.argument,
                (PluginCall) this.extra);
            break;
        case 1:
            PantheraMessagingService.sendReceiptAsync(
                (PantheraMessagingService) this.owner,
                (String) this.argument,
                (String) this.extra);
            break;
        default:
            WearPlugin.runAbrirTienda(
                (WearPlugin) this.owner,
                (String) this.argument,
                (PluginCall) this.extra);

            break;
        }
    }

}
