/*
 * Holds a parsed update description: version thresholds, each naming an update, plus named updates
 * that list URLs to unpack, files to delete and edit commands per file. loadFromXml reads the XML
 * with SAXBuilder, sorts versions ascending so the last entry is the latest, and stores updates in
 * a TreeMap by name. Any failure during loading returns null. Edit commands are tagged by
 * getCommandType, and each asXxx method returns this only in its matching subclass, otherwise
 * null, so callers can narrow the type without a cast.
 */
package com.calmevo.gpd;

import com.vdurmont.semver4j.Semver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/*
 * .gpd update file
 * <versions>
    <version before="0.9.0" update="v0900" stop="true"/>
    <version before="1.0.0" update="v1000"/>
    <version before="1.1.0" update="v1100"/>
    <version before="1.2.0" update="v1200"/>
    </versions>
    
    <updates>
    <update name="v0900">
    <unpack url=""/>
    <delete file="GpdUtilities.jar"/>
    <modify file="gpd.jar">
    <replace regex="version=0.9.0" with="Version=1.0.0"/>
    <append text="#changelog"/>
    </modify>
    </update>
    </updates>
 *
 * Config file versions follow Semantic Versioning.
 */

public final class UpdateConfig {

    /**
     * getLatestVersionString checks this instance by identity, so it must be a single shared
     * constant.
     */
    public static final Semver NO_VERSION = new Semver("0.0.0"); //a notional version that is earlier than the earliest possible version
    public static final String NO_VERSION_STRING = NO_VERSION.getValue();
    public List<VersionItem> versions;
    public Map<String,UpdateItem> updates;

    public UpdateConfig(List<VersionItem> versions, Map<String,UpdateItem> updates) {
        this.versions = versions;
        this.updates = updates;
    }

    /**
     * The last item is the latest only when the list is sorted ascending, as loadFromXml ensures.
     * Lists passed straight to the constructor are not sorted.
     */
    public Semver getLatestVersion() {
        //Assumes there are no versions after the end of the list
        return (versions == null || versions.isEmpty()) ? NO_VERSION : versions.get(versions.size() - 1).beforeVer;
    }
    
    public String getLatestVersionString() {
        Semver v = getLatestVersion();
        // Either branch yields the same text for the empty case. The identity test only picks the
        // precomputed string when the constant itself came back.
        return (v == NO_VERSION) ? NO_VERSION_STRING : v.getValue();
    }
    
    /**
     * Ordered only by beforeVer, so Collections.sort puts thresholds in ascending semantic-version
     * order.
     */
    public static class VersionItem implements Comparable<VersionItem> {
        public Semver beforeVer;
        public String updateName;
        public boolean stop;

        @Override
        public int compareTo(VersionItem o) {
            return beforeVer.compareTo(o.beforeVer);
        }
    }
    
    public static class UpdateItem {
        public String name;
        public List<String> unpackUrls;
        public List<String> deleteFiles;
        public List<ModifyItem> modifyFiles;
    }
    
    public static class ModifyItem {
        public String file;
        public List<ModifyCommand> commands;
    }

    public static abstract class ModifyCommand {
        /**
         * Integer tags returned by getCommandType, one per concrete subclass.
         */
        public static final int REPLACE = 0;
        public static final int APPEND = 1;
        public static final int REMOVE = 2;
        
        public abstract int getCommandType();
        
        public ReplaceCommand asReplaceCommand() { return null; }
        public AppendCommand asAppendCommand() { return null; }
        public RemoveCommand asRemoveCommand() { return null; }
    }

    public static class ReplaceCommand extends ModifyCommand {
        public String regex;
        public String with;
        /**
         * Taken from the onlyFirst attribute, false unless it reads "true".
         */
        public boolean onlyFirst;

        public ReplaceCommand(String regex, String with, boolean onlyFirst) {
            this.regex = regex;
            this.with = with;
            this.onlyFirst = onlyFirst;
        }

        @Override
        public int getCommandType() {
            return REPLACE;
        }
        
        @Override
        public ReplaceCommand asReplaceCommand() { return this; }
    }
    
    public static class AppendCommand extends ModifyCommand {
        public String text;

        public AppendCommand(String text) {
            this.text = text;
        }

        @Override
        public int getCommandType() {
            return APPEND;
        }
        
        @Override
        public AppendCommand asAppendCommand() { return this; }
    }
    
    public static class RemoveCommand extends ModifyCommand {
        public String regex;

        public RemoveCommand(String regex) {
            this.regex = regex;
        }

        @Override
        public int getCommandType() {
            return REMOVE;
        }
        
        @Override
        public RemoveCommand asRemoveCommand() { return this; }
    }

    //build config object from local XML; returns config if successful or null if it fails
    public static UpdateConfig loadFromXml(Path path, boolean logErrors) {
        try {
            SAXBuilder sax = new SAXBuilder();
            //do not resolve external entities or DTDs
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = sax.build(path.toFile());
            Element rootEl = doc.getRootElement();
            // getChild returns null when the element is absent, so the getChildren call then
            // throws and the method returns null.
            List<Element> versionEls = rootEl.getChild("versions").getChildren("version");
            List<Element> updateEls = rootEl.getChild("updates").getChildren("update");
            ArrayList<VersionItem> versions = new ArrayList<>(versionEls.size());

            for (Element versionEl : versionEls) {
                VersionItem vi = new VersionItem();
                vi.beforeVer = new Semver(versionEl.getAttributeValue("before"));
                vi.updateName = versionEl.getAttributeValue("update");
                // Boolean.valueOf gives false when the stop attribute is absent, and true only for
                // "true" in any case.
                vi.stop = Boolean.valueOf(versionEl.getAttributeValue("stop"));
                versions.add(vi);
            }
            
            // Sorting makes the file's element order irrelevant and keeps getLatestVersion's
            // last-item rule valid.
            Collections.sort(versions);

            // Keyed by update name. A later update with the same name replaces an earlier one, and
            // a missing name makes TreeMap.put throw, which fails the load.
            Map<String,UpdateItem> updates = new TreeMap<>();
            
            for (Element updateEl : updateEls) {
                UpdateItem ui = new UpdateItem();
                ui.name = updateEl.getAttributeValue("name");
                // Each list is always created, so an update without unpack, delete or modify
                // children has empty lists rather than null.
                ui.unpackUrls = new LinkedList<>();
                ui.deleteFiles = new LinkedList<>();
                ui.modifyFiles = new LinkedList<>();

                for (Element unpackEl : updateEl.getChildren("unpack")) {
                    ui.unpackUrls.add(unpackEl.getAttributeValue("url"));
                }

                for (Element deleteEl : updateEl.getChildren("delete")) {
                    ui.deleteFiles.add(deleteEl.getAttributeValue("file"));
                }

                for (Element modifyEl : updateEl.getChildren("modify")) { 
                    ModifyItem mi = new ModifyItem();
                    mi.file = modifyEl.getAttributeValue("file");
                    mi.commands = new LinkedList<>();

                    // Commands are kept in document order. Child elements other than replace,
                    // append and remove are ignored.
                    for (Element commandEl : modifyEl.getChildren()) { //could be <replace>, <append> or <remove>
                        
                        if (commandEl.getName().equals("replace")) {
                            mi.commands.add(new ReplaceCommand(commandEl.getAttributeValue("regex"), commandEl.getAttributeValue("with"), Boolean.parseBoolean(commandEl.getAttributeValue("onlyFirst"))));
                        } else if (commandEl.getName().equals("append")) { 
                            mi.commands.add(new AppendCommand(commandEl.getAttributeValue("text")));
                        } else if (commandEl.getName().equals("remove")) { 
                            mi.commands.add(new RemoveCommand(commandEl.getAttributeValue("regex")));
                        }
                    }
                    
                    ui.modifyFiles.add(mi);
                }
        
                updates.put(ui.name, ui);
            }
            
            return new UpdateConfig(versions, updates);
            
        } catch (Exception ex) {
            // logErrors chooses between the shared logger and a stack trace on standard error.
            // Either way the caller gets null.
            if (logErrors) {
                Utils.logger.log(Level.WARNING,"UpdateConfig#loadFromXml",ex);
            } else {
                ex.printStackTrace();
            }
            return null;
        }
    }

}
