package in.galtano.javasteam.steam.authentication;

/**
 * Handler for the challenge URL changing.
 */
public interface IChallengeUrlChanged {
    /**
     * Called when the challenge URL has changed.
     *
     * @param authSession The authentication session.
     */
    void onChanged(QrAuthSession authSession);
}
