/*
 * Sorts entities by ascending x, so decoded codes come out in their horizontal order.
 */
package com.velsalia.sqramble.image;

import com.syvidor.barcode.Entity;

import java.util.Comparator;

/**
 * Orders entities left to right.
 */
public class XComparator implements Comparator<Entity> {

    @Override
    public int compare(Entity a, Entity b) {
        return Integer.compare(a.x, b.x);
    }
}
