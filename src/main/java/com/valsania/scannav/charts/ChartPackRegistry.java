/*
 * Keeps one shared, ordered set of chart packs built from XML documents, along with the error and
 * info text the latest document carried. parseDocument merges packs by id: a pack whose id is
 * already known is reused as the parse target and keeps its list position, while new ids are
 * appended, so packs from earlier documents remain. After each parse, and when a listener is set,
 * the listener is cast to ChartsListFragment and told to reload. The static helpers read element
 * text and attributes, falling back to a default.
 */
package com.valsania.scannav.charts;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* package */ class ChartPackRegistry {

    private static ChartPackRegistry instance;
    /**
     * Packs in first-seen order; packsById holds the same objects keyed by id, and every value
     * there also appears in this list.
     */
    private ArrayList packs;
    private HashMap packsById;
    private String errorMessage;
    private String infoMessage;
    private ChartsListener listener;

    private ChartPackRegistry() {
        this.packs = new ArrayList();
        this.packsById = new HashMap();
        this.errorMessage = null;
        this.infoMessage = null;
        this.listener = null;
    }

    /**
     * Returns defaultValue when the tag is absent. Any text other than "true", ignoring case,
     * gives false rather than defaultValue.
     */
    static boolean getBooleanTag(ChartPackRegistry registry, Element element, String tagName, boolean defaultValue) {
        String value = registry.getChildText(element, tagName, null);
        if (value != null) {
            try {
                defaultValue = Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /**
     * A missing attribute gives defaultValue. A null registry throws NullPointerException.
     */
    static String getAttributeValue(ChartPackRegistry registry, Node node, String name, String defaultValue) {
        if (registry == null) {
            throw null;
        }
        NamedNodeMap attributes = node.getAttributes();
        Node namedItem = attributes.getNamedItem(name);
        return namedItem != null ? namedItem.getNodeValue() : defaultValue;
    }

    /**
     * A missing, empty or non-numeric attribute gives defaultValue. For example, "12x" returns
     * defaultValue.
     */
    static long getLongAttribute(ChartPackRegistry registry, Node node, String name, long defaultValue) {
        String value = null;
        if (registry == null) {
            throw null;
        }
        Node namedItem = (node.getAttributes()).getNamedItem(name);
        if (namedItem != null) {
            value = namedItem.getNodeValue();
        }
        if (!TextUtils.isEmpty(value)) {
            try {
                defaultValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /**
     * getElementsByTagName searches all descendants in document order, not only direct children,
     * and the first match's text includes any nested text. An element that is present but empty
     * gives an empty string, not defaultValue.
     */
    final String getChildText(Element element, String tagName, String defaultValue) {
        NodeList elemlist = element.getElementsByTagName(tagName);
        if (elemlist == null || elemlist.getLength() == 0) {
            return defaultValue;
        }
        return elemlist.item(0).getTextContent();
    }

    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static ChartPackRegistry getInstance() {
        if (instance == null) {
            instance = new ChartPackRegistry();
        }
        return instance;
    }

    boolean parseDocument(Document doc) {
        Element root = doc.getDocumentElement();
        // The tag search includes pack elements nested at any depth.
        NodeList packlist = root.getElementsByTagName("pack");
        for (int i = 0; i < packlist.getLength(); i++) {
            Element packelem = (Element) packlist.item(i);
            NamedNodeMap packAttrs = packelem.getAttributes();
            Node idattr = packAttrs.getNamedItem("id");
            // Pack elements without an id attribute are skipped.
            if (idattr != null) {
                String id = idattr.getNodeValue();
                // Reusing the registered object means parseXml updates that pack in place, and the
                // replacement below then sets the same object at its existing index.
                ChartPack newpack = (ChartPack) packsById.get(id);
                if (newpack == null) {
                    newpack = new ChartPack(this);
                }
                if (newpack.parseXml(packelem)) {
                    // Add the pack, replacing any pack already registered under the same id.
                    String key = newpack.getId();
                    // The key comes from getId after parsing, not from the id attribute read
                    // above.
                    ChartPack existing = (ChartPack) packsById.get(key);
                    if (existing != null) {
                        for (int j = 0; j < packs.size(); ++j) {
                            if (existing == packs.get(j)) {
                                packs.set(j, newpack);
                                break;
                            }
                        }
                    } else {
                        packs.add(newpack);
                    }
                    packsById.put(key, newpack);
                }
            }
        }

        // Both messages are reset on every parse; several err elements are joined with no
        // separator, so texts 'a' and 'b' give 'ab'.
        errorMessage = null;
        NodeList errlist = root.getElementsByTagName("err");
        if (errlist != null && errlist.getLength() > 0) {
            StringBuilder err = new StringBuilder();
            for (int i = 0; i < errlist.getLength(); ++i) {
                Node item = errlist.item(i);
                String text = item.getTextContent();
                Log.e("download", "Returned Error: " + text);
                err.append(text);
            }
            errorMessage = err.toString();
        }

        // Message elements are gathered the same way and logged as warnings.
        infoMessage = null;
        NodeList msglist = root.getElementsByTagName("msg");
        if (msglist != null && msglist.getLength() > 0) {
            StringBuilder err = new StringBuilder();
            for (int i = 0; i < msglist.getLength(); ++i) {
                Node item = msglist.item(i);
                String text = item.getTextContent();
                Log.w("download", "Returned Message: " + text);
                err.append(text);
            }
            infoMessage = err.toString();
        }

        if (this.listener != null) {
            ((ChartsListFragment) this.listener).reloadList();
        }
        // True when the registry holds any pack, including ones kept from earlier documents.
        return !packs.isEmpty();
    }

    ChartPack getPack(int index) {
        return (ChartPack) packs.get(index);
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getInfoMessage() {
        return this.infoMessage;
    }

    /**
     * Appends to values without clearing it and returns how many non-null packs were added.
     */
    public synchronized int copyPacksInto(ArrayList values) {
        int j = 0;
        for (ChartPack pack : (ArrayList<ChartPack>) packs) {
            if (pack != null) {
                values.add(pack);
                ++j;
            }
        }
        return j;
    }

    /**
     * The listener must be a non-null ChartsListFragment, since it is cast and asked to reload
     * right away.
     */
    public void setListener(ChartsListener chartsListener) {
        this.listener = chartsListener;
        ((ChartsListFragment) listener).reloadList();
    }

    int getPackCount() {
        return packs.size();
    }

    public void removeListener(ChartsListener chartsListener) {
        // Only the current listener is cleared, so removing an older one cannot drop a newer
        // registration.
        if (this.listener == chartsListener) {
            listener = null;
        }
    }
}
