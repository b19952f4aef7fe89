/*
 * Adds nothing to LoginServiceSetupBoxView; every behaviour is inherited unchanged.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

public class NetatmoServiceSetupBoxView extends LoginServiceSetupBoxView {
}
