package de.jallator.plugin.nativeview.common;

/**
 * Hears which icon was picked in SumitIconSelectionView, when it was opened by another view.
 */
public interface OnSumitIconSelectedListener {
    void onIconSelected(String icon);
}
