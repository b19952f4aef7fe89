/*
 * Login setup view taking all its behaviour from LoginServiceSetupBoxView.
 */
package de.jallator.plugin.nativeview.views.SetupBoxes;

public class NestServiceSetupBoxView extends LoginServiceSetupBoxView {
}
