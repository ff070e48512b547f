package com.eltetec.mahjong;

/**
 * One choice offered to a seat: the seat, the kind of action (0-2 chow, 3 pong, 4 kong on a
 * discard, 5 win on a discard, 7-15 concealed or upgrade kong, 16 robbing-kong win, 20
 * self-drawn win, 21 discard) and its tile (tile id, tile + 144 for an upgrade kong, or a hand
 * index for a discard).
 */
public final class Candidate
{
    public short seat;
    public short kind;
    public short tile;

    /**
     * Stores the three values as given; nothing checks that kind and tile belong together.
     */
    public Candidate(short seat, short kind, short tile)
    {
        this.seat = seat;
        this.kind = kind;
        this.tile = tile;
    }
}
