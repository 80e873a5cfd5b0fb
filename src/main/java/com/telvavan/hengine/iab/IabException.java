package com.telvavan.hengine.iab;

/**
 * A billing query that the service refused or failed to answer.
 */
public class IabException extends Exception {
    /**
     * aCause is null when the service answered with a failing response code.
     */
    public IabException(String aMessage, Exception aCause) {
        super(aMessage, aCause);
    }
}
