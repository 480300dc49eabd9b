/*
 * Mutable holder for a single string, which stays null until a caller sets text.
 */
package com.quabetor.library.model;

public class TextHolder {

    public TextHolder(){}

    public String text = null;
}
