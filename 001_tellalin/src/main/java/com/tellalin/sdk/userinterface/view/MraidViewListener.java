/*
 * Callbacks that an MraidView makes when its content loads, is shown and is hidden.
 */
package com.tellalin.sdk.userinterface.view;

public interface MraidViewListener {

    void onLoaded(MraidView mraidView);

    void onShown(MraidView mraidView);

    void onHidden(MraidView mraidView);
}
