/*
 * Abstract callback that reports the callback class it handles and runs with a callback object.
 */
package in.galtano.javasteam.steam.steamclient.callbackmgr;

public abstract class CallbackBase {

    public abstract Class<?> getCallbackType();

    public abstract void run(Object callback);
}
