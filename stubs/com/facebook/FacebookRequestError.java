// Stand-in for the Facebook SDK's error of a Graph request.
package com.facebook;

public class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + mErrorMessage + "}";
    }
}
