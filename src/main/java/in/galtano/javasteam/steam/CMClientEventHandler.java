/*
 * Adapts CMClient's static callbacks to EventHandler. Each instance stores a target client and an
 * integer kind, and handleEvent forwards the sender and arguments to one of two CMClient methods
 * chosen by kind.
 */
package in.galtano.javasteam.steam;

import in.galtano.javasteam.networking.steam3.NetMsgEventArgs;
import in.galtano.javasteam.util.event.EventArgs;
import in.galtano.javasteam.util.event.EventHandler;

public final class CMClientEventHandler implements EventHandler {

    public final int kind;

    public final CMClient client;

    public CMClientEventHandler(CMClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void handleEvent(Object sender, EventArgs e) {
        // kind selects which CMClient handler receives the event
        switch (kind) {
            // Kind 0 casts the arguments to NetMsgEventArgs, so any other EventArgs type throws
            // ClassCastException here.
            case 0 -> CMClient.onNetMsgReceived(client, sender, (NetMsgEventArgs) e);
            default -> CMClient.onGenericEvent(client, sender, e);
        }
    }
}
