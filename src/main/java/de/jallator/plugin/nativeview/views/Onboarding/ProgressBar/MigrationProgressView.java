package de.jallator.plugin.nativeview.views.Onboarding.ProgressBar;

/**
 * The progress of an account migration: a ProgressView that its parent opens with "isShowPhone".
 */
public class MigrationProgressView extends ProgressView {
}
