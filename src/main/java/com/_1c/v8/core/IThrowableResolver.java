package com._1c.v8.core;

/**
 * Rebuilds a throwable that was received on the wire as its class name and message. Returns null
 * when it does not know the class.
 */
public interface IThrowableResolver {
    Throwable resolve(String className, String message);
}
