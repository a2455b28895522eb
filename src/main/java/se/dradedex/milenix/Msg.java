package se.dradedex.milenix;

import java.util.ResourceBundle;

/**
 * Localized texts. Each package keeps its texts in the bundle "messages" beside its classes.
 */
public class Msg {

    /**
     * @param caller an object of the package whose texts are asked for
     * @param key the key of the text
     * @return the localized text for key
     */
    public static String getString(Object caller, String key) {
        return ResourceBundle.getBundle(caller.getClass().getPackageName() + ".messages").getString(key);
    }
}
