package com.eltetec.netroom;

/**
 * A player seated in a room: the name shown for the seat, and the name picked from the
 * location list.
 */
public final class NetPlayer
{
    /**
     * Starts as an empty string, so it reads as text, not null, until set.
     */
    public String name = "";
    public String selectedName;
}
