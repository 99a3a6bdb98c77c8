/*
 * Gives FreeMarker templates a helper object with string, hashing, random-number and
 * fresh-collection methods. It also supplies a timestamp that stays fixed for the object's
 * lifetime and a directive that writes its body to a file under the output directory.
 */
package com.calmevo.gpd;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Wrapper class for FTL template utilities
 */
@SuppressWarnings("unused")
public final class FTLTemplateUtils {
    private static MessageDigest digest;

    private Path outputDir;
    private Map rootHash;
    private OutputToDirective outputToDirective;
    private String timestamp;

    public FTLTemplateUtils(Path outputDir, Map rootHash) {
        this.outputDir = outputDir;
        this.rootHash = rootHash;
        // Captured once, so every timestamp() call during one template run returns the same value.
        this.timestamp = Utils.formatTimestamp();
    }
    public String stripUnit(String val) {
        return Utils.getNumericalFieldValue(val);
    }
    public String escapeCsv(String text) {
        return StringEscapeUtils.escapeCsv(text);
    }

    /**
     * Created on first request and reused, so templates share one directive instance.
     */
    public OutputToDirective getOutputToDirective() {
        if (outputToDirective == null) {
            outputToDirective = new OutputToDirective();
        }
        return outputToDirective;
    }

    public String timestamp() {
        return timestamp;
    }

    public Map newMap() {
        return new HashMap();
    }

    public List newList() {
        return new ArrayList();
    }

    public int randInt(int min, int max) {
        return Utils.randInt(min, max);
    }

    public int intHash(String s) {
        // String.hashCode can be negative.
        return s.hashCode();
    }

    public String sha1Hash(String s) {
        return Utils.sha1Hash(s);
    }

    public class OutputToDirective implements TemplateDirectiveModel {
        public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)throws TemplateException, IOException {
            // The file parameter must be a string scalar; any other type makes this cast throw
            // ClassCastException, while a missing parameter raises the template error below.
            TemplateScalarModel fileParam = (TemplateScalarModel) params.get("file");
            String outputFile = fileParam == null ? null : fileParam.getAsString();
            if (outputFile == null)
                throw new TemplateModelException(
                        "This directive requires a 'file' parameter.");

            if (body != null) {
                // The file name is resolved against outputDir, but an absolute name replaces it,
                // following Path.resolve. If the directive has no body, no file is created.
                try (BufferedWriter w = Utils.getTextWriter(outputDir.resolve(outputFile))) {
                    body.render(w);
                }
            }
        }
    }
}
