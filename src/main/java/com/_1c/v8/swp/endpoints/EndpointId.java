/*
 * An immutable endpoint number with value equality, so it can key maps; equals and hashCode both
 * rest on the int alone.
 */
package com._1c.v8.swp.endpoints;

/**
 * Identifies an endpoint opened on a connection.
 */
public final class EndpointId {
    private final int value;

    public EndpointId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal exactly when the other object is also an EndpointId with the same int; hashCode
        // returns that int, so ids 7 and 7 hash alike.
        return obj instanceof EndpointId && ((EndpointId) obj).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
