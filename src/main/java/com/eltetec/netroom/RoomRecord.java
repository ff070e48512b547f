package com.eltetec.netroom;

/**
 * A room: the keys of its players in seat order.
 */
public final class RoomRecord
{
    /**
     * Index i holds the key of the player in seat i.
     */
    public String[] memberIds;
}
