package com.calmevo.gpd;

import java.io.Serializable;

// A file attached to a patient or treatment, kept in its folder under this name
final class GpdFile implements Serializable {
    /**
     * A fixed id keeps instances serialised earlier readable after the class changes.
     */
    static final long       serialVersionUID = 20170630L;

    String                  filename;

    GpdFile(String filename) {
        this.filename = filename;
    }

    String getFilename() {
        return filename;
    }
}
