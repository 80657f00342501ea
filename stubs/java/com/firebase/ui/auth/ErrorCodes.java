// Stand-in for FirebaseUI's ErrorCodes: the codes that FirebaseUiException.getErrorCode answers.
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int NO_NETWORK = 1;
}
