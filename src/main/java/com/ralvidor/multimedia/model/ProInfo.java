/*
 * Row data with a title and inFree and inPro flags; the three-argument constructor leaves msg and
 * tutorialLink null, and the no-argument one leaves every field at its default.
 */
package com.ralvidor.multimedia.model;

public class ProInfo {

    public String title;
    public boolean inFree;
    public boolean inPro;
    public String msg;
    public String tutorialLink;

    public ProInfo(String title, boolean inFree, boolean inPro) {
        this.title = title;
        this.inFree = inFree;
        this.inPro = inPro;
    }

    public ProInfo(String title, boolean inFree, boolean inPro, String msg, String tutorialLink) {
        this.title = title;
        this.inFree = inFree;
        this.inPro = inPro;
        this.msg = msg;
        this.tutorialLink = tutorialLink;
    }

    public ProInfo() {

    }

}
