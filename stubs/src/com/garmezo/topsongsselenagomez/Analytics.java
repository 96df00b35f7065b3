/*
 * logEvent ignores its arguments and records nothing.
 */
package com.garmezo.topsongsselenagomez;

/**
 * Stand-in for the analytics service (not rebuilt): the screens' events go nowhere.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
    }
}
