/*
 * Mutable holder pairing a boolean with an int through public fields.
 */
package com.ralreren.utilities;

public final class PairBoolInt
{
    public boolean first;
    public int second;

    public PairBoolInt(final boolean fst, final int snd)
    {
        first = fst;
        second = snd;
    }
}
