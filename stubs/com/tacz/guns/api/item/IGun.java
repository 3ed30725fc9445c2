// Stand-in for TaCZ's IGun (the mod cannot be had here): the kind of item that is a TaCZ gun.
package com.tacz.guns.api.item;

/**
 * Unlike TaCZ's, this declares no methods.
 */
public interface IGun {
}
