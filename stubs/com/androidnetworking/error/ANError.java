// Stand-in for the Fast Android Networking library (com.androidnetworking), written from its callers.
package com.androidnetworking.error;

public class ANError extends Exception {
    private static final long serialVersionUID = 1L;
    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    @Override
    public String toString() {
        return "ANError{errorCode=" + errorCode + ", errorDetail=" + errorDetail + ", errorBody=" + errorBody
                + (getCause() != null ? ", cause=" + getCause() : "") + "}";
    }
}
