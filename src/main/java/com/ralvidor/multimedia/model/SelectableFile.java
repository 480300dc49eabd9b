/*
 * Wraps a File with a selection flag that is false unless passed to the two-argument constructor.
 */
package com.ralvidor.multimedia.model;

import java.io.File;

public class SelectableFile {

    public File file;
    public boolean isSelected = false;

    public SelectableFile(File file) {
        this.file = file;
    }

    public SelectableFile(File file, boolean isSelected) {
        this.file = file;
        this.isSelected = isSelected;
    }
}
