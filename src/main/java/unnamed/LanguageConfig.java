package unnamed;

import javax.microedition.midlet.MIDlet;

public class LanguageConfig {

    /**
     * This is used to get properties.
     */
    public static MIDlet midlet;
    /**
     * Never null after loadLanguage; a missing property becomes "".
     */
    public static String language = "";

    /**
     * Reads the language from the UNITYLANGUAGE application property.
     *
     * @param midlet
     */
    public static void loadLanguage(MIDlet midlet) {
        LanguageConfig.midlet = midlet;
        // getAppProperty returns null when the property is not set in the descriptor or manifest.
        language = LanguageConfig.midlet.getAppProperty("UNITYLANGUAGE");

        if (language != null) {
            language = language.trim();
        } else {
            language = "";
        }
    }

    /**
     * Sets the MIDlet and the language.
     *
     * @param midlet Midlet
     * @param lang Language
     */
    public static void initLanguage(MIDlet midlet, String lang) {
        LanguageConfig.midlet = midlet;
        language = lang;
    }
    
}
