// Replacement of Fast Android Networking's ANError: only the members this app calls, written from its callers.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(String message, Throwable cause, int errorCode, String errorBody, String errorDetail) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorBody() { return errorBody; }

    public String getErrorDetail() { return errorDetail; }
}
