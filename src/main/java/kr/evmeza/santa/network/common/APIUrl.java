/*
 * Holds request paths and base URLs for the ad, UID and mediation servers; only the ad base URL
 * can be changed at runtime.
 */
package kr.evmeza.santa.network.common;

public class APIUrl {

    public static final String PATH_AD                              = "/exelbid/adv2";
    public static final String PATH_UID20                           = "/api/supply/generate";
    public static final String PATH_MEDIATION20                  = "/get_mediation";

    /**
     * The system property santa.api.url points the SDK at another ad server.
     */
    public static String getBaseAdUrl() {
        // Uses the built-in default when the santa.api.url property is unset.
        return System.getProperty("santa.api.url", "https://dev.adserver.example:81");
    }

    public static String getUid20Url() {
        return "https://uid.adserver.example";
    }

    public static String getMediationUrl() {
        return "http://203.0.113.10:8400";
    }



}
