package com.zennoro.csgo;

import android.system.Os;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * android.system.Os with the process environment libc keeps (setenv, unsetenv, getenv), which
 * Robolectric's native stubs drop: the variables the app sets for the engine are kept here, as Android
 * keeps them. It takes the place of Robolectric's own shadow of Os, so sysconf answers as that one
 * does: the value set here, else -1.
 */
@Implements(Os.class)
public class ProcessEnv {
    static final Map<String, String> env = new ConcurrentHashMap<>();
    static final Map<Integer, Long> sysconf = new ConcurrentHashMap<>();

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !env.containsKey(name)) env.put(name, value);
    }

    @Implementation
    protected static void unsetenv(String name) {
        env.remove(name);
    }

    @Implementation
    protected static String getenv(String name) {
        return env.get(name);
    }

    @Implementation
    protected static long sysconf(int name) {
        return sysconf.getOrDefault(name, -1L);
    }
}
