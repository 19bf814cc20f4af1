/*
 * Models one node of an XML tree: a name, trimmed text, an attribute list and a child list that
 * are each created on first use, plus a depth and a link to the parent. addXMLElement attaches a
 * child and sets its predecessor link, which getRootNode later walks upward; appendChildren adds a
 * child without that link. Lookups by name or attribute are exact, case-sensitive string matches
 * that return the first hit. getList and getSubTreeText flatten the direct children into display
 * text.
 */
package com.zalvovo.app.persistance.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XmlElement {

	/**
	 * Both lists stay null until the first append. getList, getSubTreeText and the index lookups
	 * require at least one child to have been added.
	 */
	public ArrayList<XmlAttribute> attributes = null;
	public ArrayList<XmlElement> children = null;	
	public String pcData = null;
	/**
	 * Level supplied by whoever builds the tree; getRootNode treats depth 1 as the level whose
	 * children form the header.
	 */
	public int depth = 0;
	public String name = null;
	
	/**
	 * Parent link, set only by addXMLElement; it stays null for a node attached any other way or
	 * for the top node.
	 */
	private XmlElement predecessor;
	
	public XmlElement(int depth, String name) 
	{
		this.depth = depth;
		this.name =  name;
	}
	
	public void appendAttribute(XmlAttribute xmlAttribute) 
	{
		if (attributes == null) {
			attributes = new ArrayList<XmlAttribute>();
		}
		attributes.add(xmlAttribute);
	}
	
	public String getData() {
		return pcData;
	}
	
	public ArrayList<XmlAttribute> getAttributes() {
		return attributes;
	}
	
	/**
	 * Adds a child without setting its predecessor, so getRootNode cannot climb upward from that
	 * child.
	 */
	public void appendChildren(XmlElement xmlElement) 
	{
		if (children == null) {
			children= new ArrayList<XmlElement>();
		}
		children.add(xmlElement);
	}
	
	/**
	 * Returns the child names of the depth-1 node in order, for example children Name and Age give
	 * {"Name","Age"}. That node must have children.
	 */
	public String[] getHeader() 
	{
		XmlElement rootNode = getRootNode();
		
		int childCount = rootNode.children.size();
		String[] tableHeader = new String[childCount];
		
		for (int i = 0; i < childCount; i++) 
		{
			XmlElement xmlElement = rootNode.children.get(i); 
			tableHeader[i] = xmlElement.name;
		}
		 
		return tableHeader; 
	}
	
	public XmlElement getRootNode()
	{
		// Below depth 1 the first child is returned. At depth 1 this node is returned. Above it,
		// predecessor links are followed, for example depth 3 goes to its parent at depth 2 and
		// then to the grandparent at depth 1, so each ancestor must have been attached with
		// addXMLElement.
		int depthElements = this.depth;
		XmlElement xmlElement = this;
		if (depth < 1) { 
			xmlElement = children.get(0);
		}

		// walk up the predecessors until depth 1 is reached
		while (depthElements > 1)
		{
			xmlElement = xmlElement.getPredecessor();
			depthElements = xmlElement.depth;
		}
		
		return xmlElement;
	}
	
	private boolean showTag(XmlElement xmlObject)
	{
		// Returns false when any attribute is tag="false"; every attribute must have a non-null id
		// and value.
		boolean result = true;
		ArrayList<XmlAttribute> attribList = xmlObject.getAttributes();
		if (attribList != null) 
		{
			int attrCount = attribList.size();
			
			for (int i = 0; i < attrCount; i++) 
			{
				XmlAttribute xmlAttrib = attribList.get(i);
				
				if (xmlAttrib.id.equals("tag") && xmlAttrib.value.equals("false")) 
				{
					result = false;
				}
			}
		}
		return result;
	}

	
	public ArrayList<String> getList() 
	{
		// Produces one string per direct child except those named Icon: "name: text" normally, or
		// bare text when tag="false". For example, a child Street with text Main and no attributes
		// gives "Street: Main".
		ArrayList<String> xmlList = new ArrayList<String>();
		int objectCount = children.size();
		
		for (int i = 0; i < objectCount; i++) 
		{
			XmlElement xmlObject = children.get(i);
			
			if (!xmlObject.name.equals("Icon")) 
			{
				if (!showTag(xmlObject))
					xmlList.add(xmlObject.pcData);
				else 
					xmlList.add(xmlObject.name + ": " + xmlObject.pcData);
			} 
		}
		 
		return xmlList; 
	}
	
	public void addText(String pcData) {
		// Replaces any earlier text rather than appending; the argument must be non-null.
		this.pcData = pcData.trim();
	}
	
	public void setPredecessor(XmlElement predecessorElement) {
		this.predecessor = predecessorElement;
	}
	
	public XmlElement getPredecessor() {
		return this.predecessor;
	}
	
	public void addXMLElement(XmlElement xmlElement) {
		if (children == null) {
			children = new ArrayList<XmlElement>();
		}
		// The parent link recorded here is what getRootNode and getHeader rely on.
		xmlElement.setPredecessor(this);
		children.add(xmlElement); 
	}
	
	public String getSubTreeText()
	{ 
		StringBuffer result = new StringBuffer();
		int objectCount = children.size();
		// Concatenates "name: text" for each direct child with no separator, for example children
		// A=1 and B=2 give "A: 1B: 2".
		for (int i = 0; i < objectCount; i++)
		{
			XmlElement	xmlObject 	= children.get(i); 
			
			result.append(xmlObject.name);
			result.append(": ");
			result.append(xmlObject.pcData);
		}
		return result.toString();
	}

	public XmlElement getXmlElement(int rootTag, int index) {
		XmlElement xmlElement = null;
		// An index outside the child list throws IndexOutOfBoundsException.
		xmlElement = children.get(index);
		return xmlElement;
	}

	public XmlElement getXmlElement(int index) {
		XmlElement xmlElement = null;
		xmlElement = children.get(index);
		return xmlElement;
	}

	/**
	 * ATTENTION: CASE SENSITIVE !
	 */
	public String getAttribute(String ... keys) {
		// Tries the keys in order and returns the value of the first one present, for example
		// ("Id","id") finds an attribute named id when Id is absent; returns null when none match.
		String result = null;
		for (String key : keys) {
			result = getAttribute(key);
			if (result != null) {
				break;
			}
		}
		return result;
	}


	/**
	 * ATTENTION: CASE SENSITIVE !
	 */
	public String getAttribute(String key) {
		// Returns null for an empty key or when no attributes exist; only the first attribute with
		// that id counts.
		String result = null;
		if (!TextUtils.isEmpty(key) 
			&& attributes != null && !attributes.isEmpty())
		{
			for (XmlAttribute item : attributes) {
				if (key.equals(item.id)) {
					result = item.value;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * ATTENTION: CASE SENSITIVE !
	 */
	public XmlElement getXmlElement(String ... keys) {
		// The first key that names a child wins; returns null when none do.
		XmlElement xmlElement = null;
		for (String key : keys) {
			xmlElement = getXmlElement(key);
			if (xmlElement != null) {
				break;
			}
		}
		return xmlElement;
	}

	/**
	 * returns the subItem of the given key name<br>
	 * ATTENTION: CASE SENSITIVE !
	 */
	public XmlElement getXmlElement(String key) {
		XmlElement result = null;
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		if (children == null || children.isEmpty()) {
			return null;
		}
		// Only the first matching direct child is returned; getXmlElements collects all matches.
		for (XmlElement item : children) {
			if (key.equals(item.name)) {
				result = item;
				break;
			}
		}
		return result;
	}

	/**
	 * returns the subItems of the given key name<br>
	 * ATTENTION: CASE SENSITIVE !
	 *  
	 * @param key to the sub item
	 */
	public List<XmlElement> getXmlElements(String key) {
		// Never null: returns an empty list when the key is empty or nothing matches.
		List<XmlElement> result = new ArrayList<XmlElement>();
		if (!TextUtils.isEmpty(key)) {
			if (children != null && !children.isEmpty()) {
				for (XmlElement item : children) {
					if (key.equals(item.name)) {
						result.add(item);	
					}
				}
			}
		}
		return result;
	}
}
