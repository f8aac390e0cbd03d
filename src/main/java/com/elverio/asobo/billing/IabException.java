package com.elverio.asobo.billing;

/** Thrown by IabHelper's blocking calls when Play's billing service fails them. */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        super(new IabResult(response, message).toString());
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() { return mResult; }
}
