package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Facts about the device and the application for the SMS messages and the "more games" link:
 * system properties and the application's own properties.
 */
public final class Context {
    /** Placeholders: no real service code or billing number is shipped. */
    private static final String SERVICE_CODE = "SERVICE_CODE_PLACEHOLDER_";
    private static final String NUMBER = "13000000000";
    private static MIDlet midlet;

    public Context(MIDlet owner) {
        midlet = owner;
    }

    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    /** The platform name up to its first '/', e.g. "Nokia6300" of "Nokia6300/07.21". */
    public static String getPhoneModel() {
        String platform = getPlatform();
        // A null platform comes back null, and a name without '/' comes back whole.
        return platform == null || platform.indexOf('/') < 0 ? platform : platform.substring(0, platform.indexOf('/'));
    }

    public static String getLocale() {
        return System.getProperty("microedition.locale");
    }

    public static String getEncoding() {
        return System.getProperty("microedition.encoding");
    }

    public static String getAppVersion() {
        // midlet is static and set by the constructor. The last Context built wins, and before any
        // is built this throws.
        return midlet.getAppProperty("MIDlet-Version");
    }

    /** The texts are written in one language, Russian: 0. */
    public static int getLanguage() {
        return 0;
    }

    /**
     * The "SMS-Mode" property: 0 (the default) sends the device facts with a service code, any
     * other mode sends the offer's own message.
     */
    public static int getMode() {
        String mode = midlet.getAppProperty("SMS-Mode");
        // A value that is not a decimal int throws NumberFormatException, which is not caught.
        return mode == null ? 0 : Integer.parseInt(mode);
    }

    public static String getPlatformUrl() {
        return midlet.getAppProperty("MIDlet-Info-URL");
    }

    /** {message prefix, number} for a prefix (1 or 2). */
    public static String[] getPrefixMessages(int prefix) {
        return new String[] {SERVICE_CODE + prefix, NUMBER};
    }

    /** {message, number} for an offer on a channel. */
    public String[] getMessages(int offer, int channel) {
        // Offer 3 on channel 1 gives the service code followed by "3 1".
        return new String[] {SERVICE_CODE + offer + " " + channel, NUMBER};
    }
}
