// Stand-in for JavaSteam's AsyncJobSingle (the app's JavaSteam version is not served): the job a
// handler request returns; the app only turns it into a CompletableFuture.
package in.galtano.javasteam.types;

import java.util.concurrent.CompletableFuture;

public class AsyncJobSingle<T> {

    private final CompletableFuture<T> future;

    /** @param future completed with the job's result, or exceptionally when the job fails */
    public AsyncJobSingle(CompletableFuture<T> future) {
        this.future = future;
    }

    /** @return the future of the job's result; a failed job completes it with AsyncJobFailedException or the cause. */
    public CompletableFuture<T> toFuture() {
        return future;
    }
}
