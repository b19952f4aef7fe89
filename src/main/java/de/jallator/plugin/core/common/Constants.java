/*
 * Maps the action names sent from JavaScript to the PluginAction values that CorePlugin dispatches
 * on.
 */
package de.jallator.plugin.core.common;

public class Constants {

    public enum PluginAction {
        DEVICE("device"),
        FILE("file"),
        NETWORK("network"),
        WIDGET("widget"),
        FORMATTER("formatter"),
        MEDIA("media"),
        MISC("misc");

        public String getValue() {
            return value;
        }

        private String value;

        PluginAction(String value) {
            this.value = value;
        }

        /**
         * Scans all values in declaration order and compares case-insensitively; a null or
         * unmatched text returns null rather than throwing.
         */
        public static PluginAction fromString(String text) {
            for (PluginAction be : PluginAction.values()) {
                if (be.getValue().equalsIgnoreCase(text)) {
                    return be;
                }
            }
            return null;
        }
    }
	
}
