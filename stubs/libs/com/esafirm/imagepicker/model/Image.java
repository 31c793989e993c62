// Replacement of esafirm image picker's Image: only the members this app calls, written from its callers.
package com.esafirm.imagepicker.model;

public class Image {
    private final String path;

    public Image(String path) { this.path = path; }

    public String getPath() { return path; }
}
