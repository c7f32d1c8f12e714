/*
 * Turns a wrapping unsigned counter of the given bit width into a running total. twosComplement
 * reads a negative long as unsigned by adding 2^width. push adds a full period to mDataFull
 * whenever a reading is smaller than the last one.
 */
package com.velvono.xert;

import java.math.BigInteger;

public class Rollover {
    public BigInteger mDataFull = BigInteger.valueOf(0);
    public BigInteger mData = BigInteger.valueOf(0);
    public final BigInteger TWO_COMPL_REFERENCE;

    public Rollover(int bitCount64) {
        TWO_COMPL_REFERENCE = BigInteger.ONE.shiftLeft(bitCount64);
    }

    public final BigInteger twosComplement(long val) {
        BigInteger bVal = BigInteger.valueOf(val);
        if (bVal.compareTo(BigInteger.ZERO) < 0){
            bVal = bVal.add(TWO_COMPL_REFERENCE);
        }
        return bVal;
    }

    public BigInteger push(long value) {
        BigInteger bigUnsignedLong = twosComplement(value);

        // With width 8, pushing 250 and then 5 gives 256 + 5 = 261.
        if (bigUnsignedLong.compareTo(mData) < 0) {
            mDataFull = mDataFull.add(TWO_COMPL_REFERENCE);
        }
        mData = bigUnsignedLong;

        return mDataFull.add(mData);
    }

    public BigInteger value() {
        return mDataFull.add(mData);
    }
}
