// Stand-in for FirebaseUI's FirebaseUiException: a sign-in failure with one of the ErrorCodes.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int errorCode;

    FirebaseUiException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
