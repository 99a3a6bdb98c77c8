/*
 * This is a small stand-in for JFormDesigner's runtime (jfd-loader), which no registry serves;
 * it reads the plain XML form format of this project (see the forms in src/main/resources).
 *
 * Format: <form> holds one or more top-level components; the first is the main root. A tag is a
 * class name (simple = javax.swing.X); "name" names the component; "layout" sets a container's
 * layout (border, flow [left|right|center], grid R, C, box x|y, form COLUMNS; ROWS); "at" is the
 * constraint in the parent; "group" puts buttons in one ButtonGroup; every other attribute sets
 * a bean property (String, int, boolean, float, double, Dimension "w, h", KeyStroke text); a
 * property a JTable lacks is its model's (columnCount, editable="false" for read-only cells).
 */
package com.jformdesigner.runtime;

import com.jformdesigner.model.FormModel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Builds the Swing components of a form and finds them again by name. */
public class FormCreator {
    /** Setter parameter types we can convert to, in order of preference. */
    private static final List<Class<?>> PROPERTY_TYPES = List.of(String.class, int.class, boolean.class,
            double.class, float.class, Dimension.class, KeyStroke.class);

    private final String source;
    private final List<Element> roots = new ArrayList<>();
    private final Map<String, Object> components = new HashMap<>();
    private final Map<String, ButtonGroup> groups = new HashMap<>();
    private final Set<String> namesInThisBuild = new HashSet<>();

    public FormCreator(FormModel model) {
        source = model.getSource();
        for (Node n = model.getDocument().getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                roots.add((Element) n);
            }
        }
        if (roots.isEmpty()) {
            throw new IllegalArgumentException("form " + source + ": <form> has no component");
        }
    }

    /** Builds the main (first) root of the form, which must be a window (a JFrame as a rule). */
    public Window createWindow(Window owner) throws Exception {
        Object root = buildRoot(roots.get(0), owner);
        if (!(root instanceof Window)) {
            throw new IllegalArgumentException("form " + source + ": the main root is a "
                    + root.getClass().getName() + ", not a window");
        }
        return (Window) root;
    }

    /** Builds the main (first) root of the form, which must be a JDialog. */
    public JDialog createDialog(Window owner) throws Exception {
        Object root = buildRoot(roots.get(0), owner);
        if (!(root instanceof JDialog)) {
            throw new IllegalArgumentException("form " + source + ": the main root is a "
                    + root.getClass().getName() + ", not a JDialog");
        }
        return (JDialog) root;
    }

    /** Builds the root named {@code name} (e.g. a second dialog or a popup menu). */
    public Object create(String name) throws Exception {
        return create(name, null);
    }

    public Object create(String name, Window owner) throws Exception {
        for (Element root : roots) {
            if (name.equals(root.getAttribute("name"))) {
                return buildRoot(root, owner);
            }
        }
        throw new IllegalArgumentException("form " + source + ": no top-level component named \"" + name + "\"");
    }

    public JButton getButton(String name) {
        return get(name, JButton.class);
    }

    public JMenuItem getMenuItem(String name) {
        return get(name, JMenuItem.class);
    }

    public JCheckBox getCheckBox(String name) {
        return get(name, JCheckBox.class);
    }

    @SuppressWarnings("rawtypes")
    public JComboBox getComboBox(String name) {
        return get(name, JComboBox.class);
    }

    public JLabel getLabel(String name) {
        return get(name, JLabel.class);
    }

    public JTextField getTextField(String name) {
        return get(name, JTextField.class);
    }

    @SuppressWarnings("rawtypes")
    public JList getList(String name) {
        return get(name, JList.class);
    }

    public JTextArea getTextArea(String name) {
        return get(name, JTextArea.class);
    }

    public JSpinner getSpinner(String name) {
        return get(name, JSpinner.class);
    }

    public JRadioButton getRadioButton(String name) {
        return get(name, JRadioButton.class);
    }

    public JPanel getPanel(String name) {
        return get(name, JPanel.class);
    }

    public JMenuBar getMenuBar(String name) {
        return get(name, JMenuBar.class);
    }

    public JSplitPane getSplitPane(String name) {
        return get(name, JSplitPane.class);
    }

    public JTable getTable(String name) {
        return get(name, JTable.class);
    }

    public JMenu getMenu(String name) {
        return get(name, JMenu.class);
    }

    public JCheckBoxMenuItem getCheckBoxMenuItem(String name) {
        return get(name, JCheckBoxMenuItem.class);
    }

    public JScrollBar getScrollBar(String name) {
        return get(name, JScrollBar.class);
    }

    private <T> T get(String name, Class<T> type) {
        Object component = components.get(name);
        if (component == null) {
            throw new IllegalArgumentException("form " + source + ": no component named \"" + name
                    + "\" has been built by this FormCreator (wanted a " + type.getSimpleName() + ")");
        }
        if (!type.isInstance(component)) {
            throw new IllegalArgumentException("form " + source + ": component \"" + name + "\" is a "
                    + component.getClass().getName() + ", not a " + type.getName());
        }
        return type.cast(component);
    }

    private Object buildRoot(Element element, Window owner) throws Exception {
        namesInThisBuild.clear();
        Object root = build(element, owner);
        if (root instanceof Window) {
            Window window = (Window) root;
            window.pack();
            window.setLocationRelativeTo(owner);
        }
        return root;
    }

    /** Builds one element and its children; {@code owner} is non-null only for a top-level window. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object build(Element element, Window owner) throws Exception {
        String tag = element.getTagName();
        String name = element.getAttribute("name");
        String what = "form " + source + ": <" + tag + (name.isEmpty() ? "" : " name=\"" + name + "\"") + ">";
        Class<?> type;
        try {
            type = Class.forName(tag.indexOf('.') < 0 ? "javax.swing." + tag : tag);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(what + ": unknown class", e);
        }
        Object object = instantiate(type, owner);

        // Models the callers cast to.
        if (object instanceof JComboBox && !(((JComboBox<?>) object).getModel() instanceof DefaultComboBoxModel)) {
            ((JComboBox<?>) object).setModel(new DefaultComboBoxModel<>());
        } else if (object instanceof JList && !(((JList<?>) object).getModel() instanceof DefaultListModel)) {
            ((JList<?>) object).setModel(new DefaultListModel<>());
        } else if (object instanceof JTable) {
            ((JTable) object).setModel(new FormTableModel());
        }

        if (!name.isEmpty()) {
            if (!namesInThisBuild.add(name)) {
                throw new IllegalArgumentException(what + ": the name is used twice");
            }
            if (object instanceof Component) {
                ((Component) object).setName(name);
            }
            components.put(name, object);
        }

        // items="a, b, c" fills a JComboBox (first item selected); model="value, min, max, step" gives a
        // JSpinner an int SpinnerNumberModel. Done before the other properties (e.g. selectedIndex).
        String items = element.getAttribute("items");
        if (!items.isEmpty()) {
            if (!(object instanceof JComboBox)) {
                throw new IllegalArgumentException(what + ": items on a non-JComboBox");
            }
            DefaultComboBoxModel<String> itemModel = new DefaultComboBoxModel<>(items.trim().split("\\s*,\\s*"));
            ((JComboBox<?>) object).setModel((DefaultComboBoxModel) itemModel);
        }
        String spinnerModel = element.getAttribute("model");
        if (!spinnerModel.isEmpty()) {
            String[] v = spinnerModel.trim().split("\\s*,\\s*");
            if (!(object instanceof JSpinner) || v.length != 4) {
                throw new IllegalArgumentException(what + ": model=\"value, min, max, step\" goes on a JSpinner");
            }
            ((JSpinner) object).setModel(new SpinnerNumberModel(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                    Integer.parseInt(v[2]), Integer.parseInt(v[3])));
        }

        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            String key = attribute.getName();
            if (!key.equals("name") && !key.equals("layout") && !key.equals("at") && !key.equals("group")
                    && !key.equals("items") && !key.equals("model")) {
                setProperty(object, key, attribute.getValue(), what);
            }
        }

        String layout = element.getAttribute("layout").trim();
        if (!layout.isEmpty()) {
            if (!(object instanceof Container)) {
                throw new IllegalArgumentException(what + ": layout on a non-container");
            }
            Container target = contentOf(object);
            target.setLayout(parseLayout(layout, target, what));
        }

        String group = element.getAttribute("group").trim();
        if (!group.isEmpty()) {
            if (!(object instanceof AbstractButton)) {
                throw new IllegalArgumentException(what + ": group on a non-button");
            }
            groups.computeIfAbsent(group, g -> new ButtonGroup()).add((AbstractButton) object);
        }

        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                addChild(object, (Element) n, what);
            }
        }
        return object;
    }

    private static Object instantiate(Class<?> type, Window owner) throws Exception {
        if (owner != null && JDialog.class.isAssignableFrom(type)) {
            Class<?> ownerType = owner instanceof Frame ? Frame.class
                    : owner instanceof Dialog ? Dialog.class : Window.class;
            return type.getConstructor(ownerType).newInstance(owner);
        }
        return type.getConstructor().newInstance();
    }

    private void addChild(Object parent, Element childElement, String what) throws Exception {
        if (childElement.getTagName().equals("separator")) {
            if (parent instanceof JMenu) {
                ((JMenu) parent).addSeparator();
            } else if (parent instanceof JPopupMenu) {
                ((JPopupMenu) parent).addSeparator();
            } else if (parent instanceof JToolBar) {
                ((JToolBar) parent).addSeparator();
            } else {
                throw new IllegalArgumentException(what + ": <separator/> only goes in a menu or tool bar");
            }
            return;
        }
        Object object = build(childElement, null);
        if (!(object instanceof Component) || object instanceof Window) {
            throw new IllegalArgumentException(what + ": child <" + childElement.getTagName()
                    + "> is not a component that can go in a container");
        }
        Component child = (Component) object;
        String at = childElement.getAttribute("at").trim();

        if (child instanceof JMenuBar && parent instanceof JFrame) {
            ((JFrame) parent).setJMenuBar((JMenuBar) child);
        } else if (child instanceof JMenuBar && parent instanceof JDialog) {
            ((JDialog) parent).setJMenuBar((JMenuBar) child);
        } else if (parent instanceof JScrollPane) {
            ((JScrollPane) parent).setViewportView(child);
        } else if (parent instanceof JTabbedPane) {
            ((JTabbedPane) parent).addTab(at, child);
        } else if (parent instanceof JSplitPane && !at.isEmpty()) {
            JSplitPane split = (JSplitPane) parent;
            if (at.equals("left") || at.equals("top")) {
                split.setLeftComponent(child);
            } else if (at.equals("right") || at.equals("bottom")) {
                split.setRightComponent(child);
            } else {
                throw new IllegalArgumentException(what + ": bad split pane position \"" + at + "\"");
            }
        } else if (!(parent instanceof Container)) {
            throw new IllegalArgumentException(what + ": is not a container");
        } else {
            Container container = contentOf(parent);
            if (at.isEmpty()) {
                container.add(child);
            } else if (container.getLayout() instanceof FormLayout) {
                container.add(child, new CellConstraints(at));
            } else {
                container.add(child, at);
            }
        }
    }

    /** The container children really go into: the content pane of a JFrame/JDialog. */
    private static Container contentOf(Object object) {
        return object instanceof RootPaneContainer ? ((RootPaneContainer) object).getContentPane()
                : (Container) object;
    }

    private static LayoutManager parseLayout(String spec, Container target, String what) {
        // keyword, an optional ':', then the arguments ("form: COLUMNS; ROWS" is accepted too)
        int end = 0;
        while (end < spec.length() && Character.isLetter(spec.charAt(end))) {
            end++;
        }
        String rest = spec.substring(end).trim();
        if (rest.startsWith(":")) {
            rest = rest.substring(1).trim();
        }
        switch (spec.substring(0, end)) {
            case "border":
                return new BorderLayout();
            case "flow":
                if (rest.isEmpty() || rest.equals("center")) {
                    return new FlowLayout();
                } else if (rest.equals("left")) {
                    return new FlowLayout(FlowLayout.LEFT);
                } else if (rest.equals("right")) {
                    return new FlowLayout(FlowLayout.RIGHT);
                }
                break;
            case "grid":
                String[] rc = rest.split("\\s*,\\s*");
                if (rc.length == 2) {
                    return new GridLayout(Integer.parseInt(rc[0]), Integer.parseInt(rc[1]));
                }
                break;
            case "box":
                if (rest.equals("x") || rest.equals("y")) {
                    return new BoxLayout(target, rest.equals("x") ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS);
                }
                break;
            case "form":
                int semicolon = -1;
                for (int i = 0, depth = 0; i < rest.length() && semicolon < 0; i++) {
                    char c = rest.charAt(i);
                    depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                    semicolon = c == ';' && depth == 0 ? i : -1;
                }
                if (semicolon >= 0) {
                    return new FormLayout(rest.substring(0, semicolon).trim(), rest.substring(semicolon + 1).trim());
                }
                break;
            default:
                break;
        }
        throw new IllegalArgumentException(what + ": bad layout \"" + spec + "\"");
    }

    /** Sets a bean property through its one-argument setter, converting the text to the setter's type. */
    private static void setProperty(Object object, String key, String value, String what) throws Exception {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        List<Method> candidates = new ArrayList<>();
        for (Method m : object.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                candidates.add(m);
            }
        }
        if (candidates.isEmpty() && object instanceof JTable) {
            // a property the table lacks is its model's, e.g. columnCount="5" of its DefaultTableModel
            setProperty(((JTable) object).getModel(), key, value, what);
            return;
        }
        candidates.sort((a, b) -> rank(a) - rank(b));
        for (Method m : candidates) {
            Object converted = convert(value.trim(), m.getParameterTypes()[0], value);
            if (converted != null) {
                m.invoke(object, converted);
                return;
            }
        }
        throw new IllegalArgumentException(what + ": cannot set property " + key + "=\"" + value + "\""
                + (candidates.isEmpty() ? " (no setter " + setter + ")" : " (no setter of a supported type takes it)"));
    }

    private static int rank(Method m) {
        int i = PROPERTY_TYPES.indexOf(m.getParameterTypes()[0]);
        return i < 0 ? PROPERTY_TYPES.size() : i;
    }

    /** Converts text to {@code type}, or returns null when it can't. */
    private static Object convert(String text, Class<?> type, String raw) {
        try {
            if (type == String.class) {
                return raw;
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == boolean.class || type == Boolean.class) {
                return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(text);
            } else if (type == float.class || type == Float.class) {
                return Float.valueOf(text);
            } else if (type == Dimension.class) {
                String[] wh = text.split("\\s*,\\s*");
                return wh.length == 2 ? new Dimension(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])) : null;
            } else if (type == KeyStroke.class) {
                return KeyStroke.getKeyStroke(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /** A table's model: a DefaultTableModel whose columns a form can make not editable (editable="false"). */
    private static class FormTableModel extends DefaultTableModel {
        private boolean editable = true;

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        /**
         * Row and column are ignored, so one flag decides every cell; left at its default of true,
         * this answers as DefaultTableModel does, which reports every cell as editable.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return editable;
        }
    }
}
