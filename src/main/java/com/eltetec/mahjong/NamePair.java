/*
 * Mutable holder for two strings, both null until assigned.
 */
package com.eltetec.mahjong;

public final class NamePair
{
    public String first;
    public String second;

    public NamePair()
    {
        first = null;
        second = null;
    }
}
