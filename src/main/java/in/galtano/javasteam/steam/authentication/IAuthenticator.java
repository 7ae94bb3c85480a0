package in.galtano.javasteam.steam.authentication;

import java.util.concurrent.CompletableFuture;

/**
 * Interface to abstract implementation for Steam Authentication.
 */
@SuppressWarnings({"unused"})
public interface IAuthenticator {
    /**
     * Returns the authenticator's decision. Used during Two-Factor Authentication after a client has logged on,
     * but requires an extra confirmation.
     * @return A {@link CompletableFuture<T>} containing a boolean representing whether to accept or deny the device confirmation.
     */
    CompletableFuture<Boolean> acceptDeviceConfirmation();

    /**
     * Returns the user provided device code. Used during Two-Factor Authentication after account credentials have been obtained,
     * but a Steam Guard token is required to prove device ownership.
     * @return A {@link CompletableFuture<T>} containing the device code.
     * @param previousCodeWasIncorrect True if the last code provided was incorrect and to request a new one.
     */
    CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect);

    /**
     * Returns the user provided email code. Used during Two-Factor Authentication after account credentials have been obtained,
     * but a Steam Guard token is required to prove device ownership.
     *
     * @param email The email address the authentication code was sent to.
     * @param previousCodeWasIncorrect True if the last code provided was incorrect and to request a new one.
     * @return A {@link CompletableFuture<T>} containing the email code.
     */
    CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect);
}
