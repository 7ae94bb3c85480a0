// Stand-in for JavaSteam's util.compat.Consumer (the app's JavaSteam version is not served): the
// one-argument callback type used by SteamConfiguration.create and CallbackManager.subscribe.
package in.galtano.javasteam.util.compat;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
