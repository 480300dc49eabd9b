/*
 * Holds a single int constant, filepicker_home, for other classes to use.
 */
package com.quabetor.library;

public final class ResourceIds {
    public static final int filepicker_home = 2131558402;
}
