/*
 * Data for one selectable language: its code, display name, an int flagId and the translator's
 * name and email. The five-argument constructor delegates with selected false, and the no-argument
 * one leaves every field at its default, so languageCode is "en", selected is false and the other
 * strings are null.
 */
package com.ralvidor.multimedia.model;

public class Language {

    public String languageName;
    public boolean selected = false;
    public String languageCode = "en";
    public int flagId;
    public String translatorName;
    public String translatorEmail;

    public Language(int flagId, String languageCode, String languageName, String translatorName, String translatorEmail) {
        this(flagId, languageCode, languageName, translatorName, translatorEmail, false);
    }

    public Language(int flagId, String languageCode, String languageName, String translatorName, String translatorEmail, boolean selected) {
        this.languageName = languageName;
        this.flagId = flagId;
        this.translatorName = translatorName;
        this.translatorEmail = translatorEmail;
        this.languageCode = languageCode;
        this.selected = selected;
    }

    public Language() {

    }

}
