package in.galtano.javasteam.steam.steamclient;

/**
 * Represents an exception that is thrown when a job has failed.
 */
public final class AsyncJobFailedException extends Exception {

    /**
     * The no-argument form leaves getMessage() returning null.
     */
    public AsyncJobFailedException() {
        super();
    }

    public AsyncJobFailedException(String message) {
        super(message);
    }
}
