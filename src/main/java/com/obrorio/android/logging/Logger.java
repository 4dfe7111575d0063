/*
 * Writes SDK log lines through android.util.Log under one tag, each prefixed with the owner's name
 * in brackets. The shared root logger is named "sdk"; the factory methods that take an owner all
 * make a new logger through withTag, and the level methods all end in write, with several names
 * per level.
 */
package com.obrorio.android.logging;

import android.util.Log;

/**
 * The SDK's log: writes to android.util.Log under the tag "Obrorio", each line prefixed with the
 * name of the object that owns the logger.
 */
public final class Logger {
    private static final String TAG = "Obrorio";
    /**
     * The logger getInstance and instance return; every other logger comes from withTag.
     */
    private static final Logger root = new Logger("sdk");
    private final String owner;

    private Logger(String owner) {
        this.owner = owner;
    }

    public static Logger getInstance() {
        return root;
    }

    public static Logger instance() {
        return root;
    }

    /** A logger named after the owner: a String is used as is, any other object by its class. */
    public Logger withTag(Object owner) {
        // owner must not be null, since getClass would throw; a Hub passed in gives the name
        // "Hub".
        return new Logger(owner instanceof String ? (String) owner : owner.getClass().getSimpleName());
    }

    public Logger forOwner(Object owner) {
        return withTag(owner);
    }

    public Logger withSource(Object owner) {
        return withTag(owner);
    }

    public Logger forObject(Object owner) {
        return withTag(owner);
    }

    public Logger attach(Object owner) {
        return withTag(owner);
    }

    private void write(int priority, String message) {
        // Owner "Hub" and message "x" give the line "[Hub] x" at the given priority.
        Log.println(priority, TAG, "[" + owner + "] " + message);
    }

    public void trace(String message) {
        write(Log.VERBOSE, message);
    }

    public void verbose(String message) {
        write(Log.VERBOSE, message);
    }

    public void debug(String message) {
        write(Log.DEBUG, message);
    }

    public void e(String message) {
        write(Log.DEBUG, message);
    }

    public void log(String message) {
        write(Log.DEBUG, message);
    }

    public void log(String name, Object value) {
        // Name "ttl" and value 60 log as "ttl = 60".
        write(Log.DEBUG, name + " = " + value);
    }

    public void value(String name, Object value) {
        log(name, value);
    }

    public void logValue(String name, Object value) {
        log(name, value);
    }

    public void param(String name, Object value) {
        log(name, value);
    }

    public void info(String message) {
        write(Log.INFO, message);
    }

    public void warn(String message) {
        write(Log.WARN, message);
    }

    public void error(String message) {
        write(Log.ERROR, message);
    }

    public void error(Throwable t) {
        // Logs the throwable's full stack trace as one error line.
        write(Log.ERROR, Log.getStackTraceString(t));
    }

    public void log(Throwable t) {
        error(t);
    }

    public void logError(Throwable t) {
        error(t);
    }

    public void exception(Throwable t) {
        error(t);
    }

    public void logStackTrace(Throwable t) {
        error(t);
    }
}
