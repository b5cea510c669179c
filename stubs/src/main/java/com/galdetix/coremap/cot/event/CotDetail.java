// Stand-in for the host's CoT detail element: a name, attributes, inner text and child elements.
package com.galdetix.coremap.cot.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CotDetail {
    private final String elementName;
    private final Map<String, String> attributes = new HashMap<>();
    private final List<CotDetail> children = new ArrayList<>();
    private String innerText;

    public CotDetail(String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return elementName;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getInnerText() {
        return innerText;
    }

    public void setInnerText(String text) {
        this.innerText = text;
    }

    public void addChild(CotDetail child) {
        children.add(child);
    }

    public int childCount() {
        return children.size();
    }

    public CotDetail getChild(int index) {
        return children.get(index);
    }

    /** The first child at or after index start with the given element name, or null. */
    public CotDetail getFirstChildByName(int start, String name) {
        for (int i = start; i < children.size(); i++) {
            if (children.get(i).elementName.equals(name)) return children.get(i);
        }
        return null;
    }
}
