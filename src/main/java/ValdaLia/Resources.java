package ValdaLia;

/**
 * The language of the driver's messages. Only English text exists, so Messages.get returns it
 * unchanged.
 */
public class Resources {

    private static String language = "en";

    public static void setLanguage(String lang) {
        language = lang;
    }
}
