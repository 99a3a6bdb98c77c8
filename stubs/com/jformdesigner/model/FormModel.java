/*
 * This is a small stand-in for JFormDesigner's runtime (jfd-loader), which no registry serves;
 * it reads the plain XML form format of this project (see the forms in src/main/resources).
 */
package com.jformdesigner.model;

import org.w3c.dom.Document;

/** A parsed form file: the XML document and the resource it came from. */
public class FormModel {
    private final String source;
    private final Document document;

    public FormModel(String source, Document document) {
        this.source = source;
        this.document = document;
    }

    /** The resource name the form was loaded from (used in error messages). */
    public String getSource() {
        return source;
    }

    public Document getDocument() {
        return document;
    }
}
