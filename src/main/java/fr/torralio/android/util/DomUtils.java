/*
 * Null-tolerant helpers for reading DOM nodes.
 */
package fr.torralio.android.util;

import org.w3c.dom.Node;

public final class DomUtils
{
	/**
	 * Returns the first child's value, or "" when there is no child; an element child yields null.
	 */
	public static String getNodeValueOrEmpty(Node element)
    {
		String ret;
		Node child = element.getFirstChild();
		if (child == null)
		{
			ret="";
		}
		else
		{
			ret = child.getNodeValue();
		}
		return ret;
	}
	
	/**
	 * An IndexOutOfBoundsException from the DOM is treated as "no sibling".
	 */
	public static Node getNextSiblingSafe(Node n)
	{
		Node sibling;
		try
		{
			sibling = n.getNextSibling();
		}
		catch (IndexOutOfBoundsException e)
		{
			sibling = null;
		}
		return sibling;
	}
}
