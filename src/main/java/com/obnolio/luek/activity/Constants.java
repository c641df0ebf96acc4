/*
 * Holds a compile-time school-version flag, fixed to false.
 */
package com.obnolio.luek.activity;

public class Constants {
    public static final boolean isSchulVersion = false;
}
