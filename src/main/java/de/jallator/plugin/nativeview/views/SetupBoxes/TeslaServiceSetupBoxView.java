/*
 * Adds nothing to LoginServiceSetupBoxView and inherits its behaviour unchanged.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

public class TeslaServiceSetupBoxView extends LoginServiceSetupBoxView {

}
