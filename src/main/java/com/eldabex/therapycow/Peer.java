/*
 * Identifies a peer by its id string alone, so two Peer objects with the same id count as one in
 * sets and maps.
 */
package com.eldabex.therapycow;

public class Peer {
    private String id;

    public Peer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Peer && id.equals(((Peer) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
