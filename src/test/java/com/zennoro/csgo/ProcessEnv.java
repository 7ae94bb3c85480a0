package com.zennoro.csgo;

import java.io.FileDescriptor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The process environment as libc keeps it (Os.setenv, unsetenv, getenv), which Robolectric's native
 * stubs drop: the variables the app sets for the engine are kept here, as Android keeps them. Use it
 * with {@link BlockGuard}, which takes the place of Robolectric's own shadow of Libcore's Os.
 */
@Implements(className = "libcore.io.ForwardingOs", isInAndroidSdk = false)
public class ProcessEnv {
    static final Map<String, String> env = new ConcurrentHashMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !env.containsKey(name)) env.put(name, value);
    }

    @Implementation
    protected void unsetenv(String name) {
        env.remove(name);
    }

    @Implementation
    protected String getenv(String name) {
        return env.get(name);
    }

    /** Libcore's Os (a ForwardingOs); as in Robolectric's shadow of it, close does nothing. */
    @Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
    public static class BlockGuard extends ProcessEnv {
        @Implementation
        protected void close(FileDescriptor fd) {
        }
    }
}
