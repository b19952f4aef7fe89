/*
 * Pairs a DosRegistryModel with whether it needs setup, both fixed at construction, plus an icon
 * string that can be set later and stays null until then.
 */
package de.jallator.plugin.nativeview.models;

import de.jallator.plugin.core.model.DosRegistryModel;

public class DosSearchResult {

    private DosRegistryModel dos;
    private boolean requiresSetup;
    private String icon;

    public DosSearchResult(DosRegistryModel dos, boolean requiresSetup) {
        this.dos = dos;
        this.requiresSetup = requiresSetup;
    }

    public DosRegistryModel getDos() {
        return this.dos;
    }

    public boolean getRequiresSetup() {
        return requiresSetup;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
