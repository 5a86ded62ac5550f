package oracle.ops.mgmt.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts by id, from the bundle oracle/cluster/resources/Messages.properties.
 */
public class MessageBundle {
    private static final ResourceBundle s_bundle =
            ResourceBundle.getBundle("oracle.cluster.resources.Messages");

    private MessageBundle() {
    }

    /**
     * Returns the text of the id with its arguments put in, led by "id: " when withIdPrefix is set.
     */
    public static String getMessage(String id, boolean withIdPrefix, Object... args) {
        String text;
        try {
            text = MessageFormat.format(s_bundle.getString(id).replace("'", "''"), args);
        } catch (MissingResourceException e) {
            text = "message " + id + " not found";
        }
        return withIdPrefix ? id + ": " + text : text;
    }
}
