// Stand-in for FirebaseUI's FirebaseUiException: a sign-in failure with one of the ErrorCodes. The stand-in sign-in
// screen does not fail, so none is made.
package com.firebase.ui.auth;

public abstract class FirebaseUiException extends Exception {

    public abstract int getErrorCode();
}
