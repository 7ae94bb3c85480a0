package functions;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Map value factory (kind 2): a new counter at 0 for each key. */
public final class AtomicIntegerFactory implements Function<String, AtomicInteger> {

    public final int kind;

    public AtomicIntegerFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public AtomicInteger apply(String key) {
        return new AtomicInteger();
    }
}
