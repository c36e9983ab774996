/*
 * Static fields hold the signed-in user's values for the whole process, shared by every caller.
 * The record id and the reference id have both setters and getters, while the mobile number and
 * the SMS password can only be read.
 */
package com.allmodulelib.model;

/** The signed-in user's values that the recharge requests carry, and the record being handled. */
public final class UserSession {
    /**
     * recordId and referenceId stay null until their setters run.
     */
    private static String recordId;
    private static String mobileNumber = "";
    private static String smsPassword = "";
    private static String referenceId;

    public static String getRecordId() {
        return recordId;
    }

    public static void setRecordId(String recordId) {
        UserSession.recordId = recordId;
    }

    public static String getMobileNumber() {
        return mobileNumber;
    }

    public static String getSmsPassword() {
        return smsPassword;
    }

    public static String getReferenceId() {
        return referenceId;
    }

    public static void setReferenceId(String referenceId) {
        UserSession.referenceId = referenceId;
    }
}
