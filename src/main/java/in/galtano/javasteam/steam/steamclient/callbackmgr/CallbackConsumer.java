/*
 * Adapts a stored Consumer and callback class to one of two CallbackManager static handlers.
 * accept passes callbackType, consumer and the result to runServiceMethodResponse when kind is 0,
 * and to runServiceMethodNotification otherwise.
 */
package in.galtano.javasteam.steam.steamclient.callbackmgr;

import in.galtano.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodNotification;
import in.galtano.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.galtano.javasteam.util.compat.Consumer;

public final class CallbackConsumer implements Consumer {

    public final int kind;

    public final Class callbackType;

    public final Consumer consumer;

    public CallbackConsumer(Class callbackType, Consumer consumer, int kind) {
        this.kind = kind;
        this.callbackType = callbackType;
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object result) {
        // The result is cast to the type the chosen handler expects, so a kind that does not match
        // the result's actual type throws ClassCastException.
        switch (kind) {
            case 0 -> CallbackManager.runServiceMethodResponse(callbackType, consumer, (ServiceMethodResponse) result);
            default -> CallbackManager.runServiceMethodNotification(callbackType, consumer, (ServiceMethodNotification) result);
        }
    }
}
