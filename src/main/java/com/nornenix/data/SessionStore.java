/*
 * Static state shared by the AEPS screens across the whole process. The theme color, dialog title,
 * session keys and service type are constants read through getters, and
 * MainActivity.callWebService puts the session id and auth key into every request. The location
 * values have setters. Each report list is a single shared instance: ReportPage clears and refills
 * it and the list screens read the same object, since its getter returns the live list.
 */
package com.nornenix.data;

import java.util.ArrayList;

/**
 * The agent's session as the AEPS screens read it: theme, session keys, the last known location
 * and the rows of the last fetched reports.
 */
public final class SessionStore {
    /**
     * NPHomePage and ReportPage pass this value to Color.parseColor for the action bar, so it must
     * stay in a form parseColor accepts, such as #RRGGBB.
     */
    private static final String themeColor = "#1565C0";
    private static final String dialogTitle = "AEPS Services";
    private static final String sessionId = "";
    private static final String authKey = "";
    private static final String serviceType = "";
    private static final boolean sessionActive = false;
    private static String nplatitude = "";
    private static String nplongitue = "";
    private static String npaccuracy = "";
    /**
     * final fixes only the list object, not its contents; callers change the contents through the
     * getters.
     */
    private static final ArrayList<AepsReportItem> aepsrnrpt = new ArrayList<>();
    private static final ArrayList<CreditCardItem> npcreditcardlist = new ArrayList<>();
    private static final ArrayList<UtilityReportItem> utilitytrnrpt = new ArrayList<>();

    public static String getThemeColor() {
        return themeColor;
    }

    public static String getDialogTitle() {
        return dialogTitle;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getAuthKey() {
        return authKey;
    }

    public static String getServiceType() {
        return serviceType;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static String getNplatitude() {
        return nplatitude;
    }

    public static void setNplatitude(String nplatitude) {
        SessionStore.nplatitude = nplatitude;
    }

    public static String getNplongitue() {
        return nplongitue;
    }

    public static void setNplongitue(String nplongitue) {
        SessionStore.nplongitue = nplongitue;
    }

    public static void setNpaccuracy(String npaccuracy) {
        SessionStore.npaccuracy = npaccuracy;
    }

    public static ArrayList<AepsReportItem> getaepsrnrpt() {
        return aepsrnrpt;
    }

    public static ArrayList<CreditCardItem> getNpcreditcardlist() {
        return npcreditcardlist;
    }

    public static ArrayList<UtilityReportItem> getutilitytrnrpt() {
        return utilitytrnrpt;
    }
}
