package com.zennoro.csgo;

/**
 * The base address of the app's server, read here by every caller (reports, feedback, self-test
 * uploads, access, signed runtime and GPU rules). The code names one fixed address; the Java
 * system property {@code csno.server} replaces it (e.g. {@code -Dcsno.server=http://127.0.0.1:9280}
 * for the local stand-in, stubs/csno/standin/ControlServer.java).
 */
public final class ServerAddress {
    public static final String FIXED = "http://203.0.113.10:9280";

    private ServerAddress() {}

    /** The base address without a trailing slash: the csno.server property, else the fixed one. */
    public static String base() {
        return System.getProperty("csno.server", FIXED);
    }
}
