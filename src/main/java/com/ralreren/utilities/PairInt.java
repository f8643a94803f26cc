/*
 * Mutable holder for two ints, read and written directly through public fields.
 */
package com.ralreren.utilities;

public final class PairInt
{
    public int first, second;

    public PairInt(final int fst, final int snd)
    {
        first = fst;
        second = snd;
    }
}
