/*
 * An immutable service name with value equality on the string, so instances built separately from
 * the same name match as map keys.
 */
package com._1c.v8.swp.endpoints;

/**
 * Names a service of the handler registry.
 */
public final class ServiceId {
    private final String name;

    /**
     * The name must not be null, since equals and hashCode call methods on it.
     */
    public ServiceId(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServiceId && ((ServiceId) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
