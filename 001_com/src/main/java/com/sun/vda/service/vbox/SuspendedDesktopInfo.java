/*
 * Holds a suspended desktop's id, external id, provider id and suspend time, and converts it to
 * and from a single '|'-separated line.
 */
package com.sun.vda.service.vbox;

import java.io.Serializable;
import java.util.StringTokenizer;

public class SuspendedDesktopInfo implements Serializable {

    String mId;
    long mSuspendTime = 0;
    String mProviderId;
    String mExternalId;

    public SuspendedDesktopInfo(String lId, String lExternalId,String lProviderId, long lSuspendTime) {
        mId = lId;
        mExternalId = lExternalId;
        mProviderId = lProviderId;
        mSuspendTime= lSuspendTime;
    }

    /**
     * Expects four '|'-separated fields in toString order. StringTokenizer skips empty fields, so
     * an empty field shifts the rest. Too few fields throw NoSuchElementException, and a
     * non-numeric last field throws NumberFormatException.
     */
    public SuspendedDesktopInfo(String asSerializedOutput) {
        StringTokenizer lTokens = new StringTokenizer(asSerializedOutput, "|");
        mId = lTokens.nextToken();
        mExternalId = lTokens.nextToken();
        mProviderId = lTokens.nextToken();
        mSuspendTime = Long.parseLong(lTokens.nextToken());
    }

   
    public String getId() {
        return mId;
    }

    public long getSuspendTime() {
        return mSuspendTime;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    /**
     * Round-trips through the string constructor only if no field is empty or contains '|'; null
     * fields are written as "null".
     */
    @Override
    public String toString() {
        StringBuilder lSuspendedDesktopInfo = new StringBuilder();
        lSuspendedDesktopInfo.append(mId);
        lSuspendedDesktopInfo.append("|");
        lSuspendedDesktopInfo.append(mExternalId);
        lSuspendedDesktopInfo.append("|");
        lSuspendedDesktopInfo.append(mProviderId);
        lSuspendedDesktopInfo.append("|");
        lSuspendedDesktopInfo.append(Long.toString(mSuspendTime));
        return lSuspendedDesktopInfo.toString();
    }
}
