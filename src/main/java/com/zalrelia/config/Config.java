package com.zalrelia.config;

import com.zalrelia.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>Title: Config</p>
 * <p>Description: XML element tree used for the configuration files and the SOAP bodies: a tag
 * (with an optional namespace prefix), ordered attributes, text and ordered children.</p>
 * <p>Value paths: <code>\a\b</code> is the text of child b of child a, <code>\a.b</code> attribute
 * b of child a, <code>\.b</code> (or a bare <code>b</code>) attribute b of this node. A value read
 * with a non-null default that is absent is written back into the tree at its path.</p>
 */
public class Config {

    /** namespace prefix, null without one. */
    private String prefix;

    /** local tag name. */
    private String name;

    /** attributes in document order. */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    /** own text, never null. */
    private String text = "";

    /** child elements in document order. */
    private final ArrayList<Config> children = new ArrayList<Config>();

    /** */
    public Config(String name) {
        setName(name);
    }

    /** An element prefix:name holding text (null for none). */
    public Config(String prefix, String name, String text) {
        setName(name);
        this.prefix = prefix;
        setContent(text);
    }

    /**
     * Parses an XML file into a tree. Comments and whitespace-only text are dropped; a document
     * with a document type declaration is refused.
     * @return the root element, null on failure
     */
    public static Config load(File file) {
        return load(new InputSource(file.toURI().toString()), file);
    }

    /**
     * Parses an XML document held in bytes (its prolog names the encoding).
     * @return the root element, null on failure
     */
    public static Config load(byte[] xml) {
        return load(new InputSource(new ByteArrayInputStream(xml)), "bytes");
    }

    private static Config load(InputSource source, Object what) {
        final Deque<Config> nodes = new ArrayDeque<Config>();
        final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
        final Config[] root = new Config[1];
        try {
            // a document type declaration is refused, so no entity is resolved or expanded
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(source, new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    Config node = new Config(qName);
                    for (int i = 0; i < attrs.getLength(); i++) {
                        node.setAttribute(attrs.getQName(i), attrs.getValue(i));
                    }
                    if (nodes.isEmpty()) {
                        root[0] = node;
                    } else {
                        nodes.peek().addChild(node);
                    }
                    nodes.push(node);
                    texts.push(new StringBuilder());
                }

                public void characters(char[] ch, int start, int length) {
                    if (!texts.isEmpty()) texts.peek().append(ch, start, length);
                }

                public void endElement(String uri, String localName, String qName) {
                    String s = texts.pop().toString();
                    nodes.pop().text = (s.trim().length() > 0) ? s : "";
                }
            });
        } catch (Exception e) {
            Logger.log("Config.load : fail to parse file(" + what + ") : " + e.getMessage() + " !", 36028797018963968L);
            return null;
        }
        return root[0];
    }

    /** local tag name. */
    public String getName() {
        return name;
    }

    /** sets the tag name; a "prefix:name" form also sets the prefix. */
    public void setName(String name) {
        int i = name.indexOf(':');
        if (i >= 0) {
            this.prefix = name.substring(0, i);
            name = name.substring(i + 1);
        }
        this.name = name;
    }

    /** namespace prefix written by toXml, null for none. */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /** */
    public void setNamespace(String prefix) {
        setPrefix(prefix);
    }

    /** own text, "" when empty. */
    public String getText() {
        return text;
    }

    /** */
    public String getText(String path, String def) {
        return getValue(path, def);
    }

    /** own text. */
    public String getContent() {
        return text;
    }

    /** Sets the own text; null clears it. */
    public void setContent(Object content) {
        this.text = (content != null) ? content.toString() : "";
    }

    /** Drops the prefix and the attributes; text and children stay. */
    public void reset() {
        prefix = null;
        attributes.clear();
    }

    /** */
    public String getValue() {
        return getText();
    }

    /**
     * Value at path; when absent and def is not null, def is written there and returned.
     */
    public String getValue(String path, String def) {
        String value = lookup(path);
        if (value == null && def != null) store(path, def);
        return (value != null) ? value : def;
    }

    /** */
    public String getString(String path, String def) {
        return getValue(path, def);
    }

    /** */
    public String get(String path, String def) {
        return getValue(path, def);
    }

    /** */
    public String get(String path) {
        return getValue(path, null);
    }

    /** Integer at path; def is written back when absent, returned when not a number. */
    public int getInt(String path, int def) {
        try {
            return Integer.parseInt(getValue(path, Integer.toString(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** */
    public int getNumber(String path, int def) {
        return getInt(path, def);
    }

    /** Long at path; def is written back when absent, returned when not a number. */
    public long getLong(String path, long def) {
        try {
            return Long.parseLong(getValue(path, Long.toString(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Boolean at path; def is written back when absent. A present value is true unless it is
     * "false", "no", "off" or "0".
     */
    public boolean getBoolean(String path, boolean def) {
        return isTrue(getValue(path, String.valueOf(def)));
    }

    /** flag: true when present and not "false", "no", "off" or "0". */
    public boolean getBoolean(String path) {
        String value = lookup(path);
        return value != null && isTrue(value);
    }

    /** */
    public boolean getFlag(String path) {
        return getBoolean(path);
    }

    /** true when absent, else as getBoolean. */
    public boolean isEnabled(String path) {
        String value = lookup(path);
        return value == null || isTrue(value);
    }

    /** Element at a child path (<code>\a\b</code> or <code>a</code>), null when absent. */
    public Config getChild(String path) {
        Config node = this;
        String[] names = split(path);
        for (int i = 0; i < names.length && node != null; i++) {
            node = node.firstChild(names[i]);
        }
        return node;
    }

    /** */
    public Config getSection(String path) {
        return getChild(path);
    }

    /** */
    public Config findNode(String path) {
        return getChild(path);
    }

    /** */
    public Config findChild(String path) {
        return getChild(path);
    }

    /** First direct child with the tag whose attribute equals value, null when none. */
    public Config findChild(String name, String attribute, String value) {
        for (int i = 0; i < children.size(); i++) {
            Config child = children.get(i);
            if (child.name.equals(name) && value.equals(child.attributes.get(attribute))) {
                return child;
            }
        }
        return null;
    }

    /** */
    public Config find(String name, String attribute, String value) {
        return findChild(name, attribute, value);
    }

    /** Direct children with the tag, in order. */
    public Enumeration<Config> getChildren(String name) {
        ArrayList<Config> list = new ArrayList<Config>();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).name.equals(name)) list.add(children.get(i));
        }
        return Collections.enumeration(list);
    }

    /** */
    public Enumeration<Config> sections(String name) {
        return getChildren(name);
    }

    /** All direct children, in order. */
    public Enumeration<Config> children() {
        return Collections.enumeration(new ArrayList<Config>(children));
    }

    /** All elements below this one, depth first in document order. */
    public Enumeration<Config> nodes() {
        ArrayList<Config> list = new ArrayList<Config>();
        collect(list);
        return Collections.enumeration(list);
    }

    private void collect(ArrayList<Config> list) {
        for (int i = 0; i < children.size(); i++) {
            list.add(children.get(i));
            children.get(i).collect(list);
        }
    }

    /** Number of direct children with the tag. */
    public int countChildren(String name) {
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).name.equals(name)) count++;
        }
        return count;
    }

    /** Attribute of this node, def when absent. */
    public String getAttribute(String key, String def) {
        String value = attributes.get(key);
        return (value != null) ? value : def;
    }

    /** Sets an attribute of this node. */
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /** */
    public void setValue(String key, String value) {
        setAttribute(key, value);
    }

    /** */
    public void setString(String key, String value) {
        setAttribute(key, value);
    }

    /** */
    public void set(String key, String value) {
        setAttribute(key, value);
    }

    /** */
    public void setInt(String key, int value) {
        setAttribute(key, Integer.toString(value));
    }

    /** Appends a child element. */
    public void addChild(Config child) {
        children.add(child);
    }

    /** */
    public void addSection(Config child) {
        addChild(child);
    }

    /** */
    public void addElement(Config child) {
        addChild(child);
    }

    /** Appends the element of a body or nested type. */
    public void addChild(com.zalrelia.model.Message element) {
        addChild(element.toConfig());
    }

    /** */
    public void addElement(com.zalrelia.model.Message element) {
        addChild(element);
    }

    /** Appends a child element holding text (null for an empty element). */
    public void addElement(String name, String value) {
        Config child = new Config(name);
        child.setContent(value);
        addChild(child);
    }

    /** */
    public void addValue(String name, String value) {
        addElement(name, value);
    }

    /** */
    public void addString(String name, String value) {
        addElement(name, value);
    }

    /** */
    public void addText(String name, String value) {
        addElement(name, value);
    }

    /** */
    public void put(String name, String value) {
        addElement(name, value);
    }

    /** */
    public void addInt(String name, int value) {
        addElement(name, Integer.toString(value));
    }

    /** Appends a child element holding "true" or "false". */
    public void addBoolean(String name, boolean value) {
        addElement(name, String.valueOf(value));
    }

    /** */
    public void putBoolean(String name, boolean value) {
        addBoolean(name, value);
    }

    /** Inserts a child element holding text at the index among the children. */
    public void insertElement(int index, String name, String value) {
        Config child = new Config(name);
        child.setContent(value);
        children.add(index, child);
    }

    /** Removes the first direct child with the tag. @return the child, null when none */
    public Config remove(String name) {
        Config child = firstChild(name);
        if (child != null) children.remove(child);
        return child;
    }

    /** The element as XML text, without a prolog. */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        String tag = (prefix != null && prefix.length() > 0) ? prefix + ":" + name : name;
        sb.append('<').append(tag);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"");
            escape(sb, e.getValue(), true);
            sb.append('"');
        }
        if (text.length() <= 0 && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        escape(sb, text, false);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).write(sb);
        }
        sb.append("</").append(tag).append('>');
    }

    private static void escape(StringBuilder sb, String s, boolean attribute) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
    }

    private Config firstChild(String name) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).name.equals(name)) return children.get(i);
        }
        return null;
    }

    /** "\a\b" or "a" into element names. */
    private static String[] split(String path) {
        if (path.startsWith("\\")) path = path.substring(1);
        return (path.length() <= 0) ? new String[0] : path.split("\\\\");
    }

    private static boolean isTrue(String value) {
        value = value.trim();
        return !(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")
                 || value.equalsIgnoreCase("off") || value.equals("0"));
    }

    /** value path into element path and attribute: \a\b.c gives \a\b and c; a bare c gives "" and c. */
    private static String[] parse(String path) {
        if (!path.startsWith("\\")) return new String[] { "", path };
        int dot = path.indexOf('.', path.lastIndexOf('\\'));
        return (dot < 0) ? new String[] { path, null } : new String[] { path.substring(0, dot), path.substring(dot + 1) };
    }

    /** value at path, null when absent. */
    private String lookup(String path) {
        String[] at = parse(path);
        Config node = getChild(at[0]);
        if (node == null) return null;
        return (at[1] == null) ? node.text : node.attributes.get(at[1]);
    }

    /** writes value at path, creating missing elements on the way. */
    private void store(String path, String value) {
        String[] at = parse(path);
        String[] names = split(at[0]);
        Config node = this;
        for (int i = 0; i < names.length; i++) {
            Config child = node.firstChild(names[i]);
            if (child == null) {
                child = new Config(names[i]);
                node.addChild(child);
            }
            node = child;
        }
        if (at[1] == null) {
            node.text = value;
        } else {
            node.attributes.put(at[1], value);
        }
    }
}
