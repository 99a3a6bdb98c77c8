/*
 * This is a small stand-in for JFormDesigner's runtime (jfd-loader), which no registry serves;
 * it reads the plain XML form format of this project (see the forms in src/main/resources).
 */
package com.jformdesigner.runtime;

import com.jformdesigner.model.FormModel;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class FormLoader {
    private FormLoader() {
    }

    /** Reads a form from the classpath, e.g. "com/calmevo/gpd/AboutDialog.jfd". */
    public static FormModel load(String resource) throws Exception {
        String path = resource.startsWith("/") ? resource.substring(1) : resource;
        InputStream in = null;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            in = context.getResourceAsStream(path);
        }
        if (in == null) {
            ClassLoader own = FormLoader.class.getClassLoader();
            in = own != null ? own.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path);
        }
        if (in == null) {
            throw new FileNotFoundException("form resource not found on the classpath: " + resource);
        }
        try (InputStream stream = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(stream, resource);
            return new FormModel(resource, document);
        }
    }
}
