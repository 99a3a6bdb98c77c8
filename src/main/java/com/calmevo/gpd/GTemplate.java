/*
 * Lazily builds one FreeMarker configuration and renders named templates from GPD.templatePath,
 * either into a given Writer or into a returned String. Templates read public fields of the data
 * model directly. Errors inside an expression are written into the output as an [ERROR: ...]
 * marker by the custom handler, and processing continues; any TemplateException that still reaches
 * renderTemplate is only logged, so the caller gets whatever output was written.
 */
package com.calmevo.gpd;

import freemarker.cache.MruCacheStorage;
import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.logging.Level;

public class GTemplate
{
    private static GTemplate instance = null;
    private Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);

    // Get singleton instance
    public static GTemplate getInstance()
    {
        // If the constructor throws, for example because the template directory is missing, null
        // is returned and the next call tries again.
        if (instance == null)
        {
            try {
                instance = new GTemplate();
            }
            catch (IOException e)
            {
                Utils.logger.log(Level.WARNING, "Cannot instantiate GTemplate()", e);
            }
        }
        return instance;
    }

    private GTemplate() throws IOException
    {
            // Setup Freemarker template engine
            cfg.setDefaultEncoding("UTF-8");
            // FreeMarker's own logging of template errors is off because the handler writes them
            // into the output and renderTemplate logs what reaches it.
            cfg.setLogTemplateExceptions(false);
            cfg.setTemplateExceptionHandler(new GTemplateExceptionHandler());

            var builder = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_28);
            builder.setForceLegacyNonListCollections(false);
            // Public fields become readable in templates, so a template can use patient.name
            // without a getter.
            builder.setExposeFields(true);
            cfg.setObjectWrapper(builder.build());

            cfg.setAPIBuiltinEnabled(true);

            cfg.setDirectoryForTemplateLoading(GPD.templatePath.toFile());
            // A cached template is checked against its file on disk at most once every five
            // seconds.
            cfg.setTemplateUpdateDelayMilliseconds(5000);
            // No strongly held entries and up to 50 softly held ones, so the memory a cached
            // template uses can be reclaimed.
            cfg.setCacheStorage(new MruCacheStorage(0, 50));
    }

    /**
     * Buffers the output in memory; after a logged template error the returned text may be
     * partial.
     */
    public String renderTemplate(String templateName, Map<String, Object> root) throws IOException
    {
        var writer = new StringWriter();
        renderTemplate(templateName, root, writer);
        return writer.toString();
    }

    public void renderTemplate(String templateName, Map<String, Object> root, Writer out) throws IOException
    {
        try {
            // Get template
            Template template = cfg.getTemplate(templateName);
            template.process(root, out);
        }
        catch (TemplateException e) {
            Utils.logger.log(Level.WARNING, "Template rendering error: ", e);
        }
    }

    /**
     * Our own handler for template exceptions.
     */
    private static class GTemplateExceptionHandler implements TemplateExceptionHandler
    {
        @Override
        public void handleTemplateException(TemplateException templateException,
                                            Environment env,
                                            Writer out) throws TemplateException
        {
            try {
                // Not rethrowing lets rendering go on past the failing expression; if the marker
                // cannot be written, the original template exception is logged instead.
                out.write("[ERROR: " + templateException.getMessage() + "]");
            }
            catch (IOException e) {
                Utils.logger.log(Level.WARNING, "Could not write TemplateException: ", templateException);
            }
        }
    }
}
