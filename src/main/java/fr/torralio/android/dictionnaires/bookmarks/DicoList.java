/*
 * Keeps every known dictionary in one list and sorts them into groups indexed by group id, both
 * built from XML elements: one gives group labels and main languages, the other gives dictionary
 * entries. The list then answers queries: lookup by id, installed or updatable subsets, and a name
 * filter. Each subset comes back as a new group or is written into a given group.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import fr.torralio.android.util.DomUtils;
import fr.torralio.android.util.StringUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DicoList
{
	private final Vector<DictionaryInfo> entries;
	private final Vector<DicoGroup> groups;

	public DicoList()
	{
		this(16);
	}

	public DicoList(final int initialCapacity)
	{
		entries = new Vector<>(initialCapacity * 4);
		groups = new Vector<>(initialCapacity);
	}

	/**
	 * Grows the group vector to reach index, leaving null slots for skipped ids. Any group already
	 * there is reused and keeps its members, while its label, id and main language are replaced.
	 */
	public void setGroup(final int index, final String label, final String mainLang)
	{
		DicoGroup group;
		if (index >= groups.size())
		{
			groups.setSize(index + 1);
		}
		group = groups.get(index);
		if (null == group)
		{
			groups.set(index, group = new DicoGroup());
		}
		group.setLabel(label);
		group.setGroupId(index);
		group.setMainLang(mainLang);
	}

	public void addGroup(final DicoGroup group)
	{
		groups.add(group);
	}

	public void addEntry(final DictionaryInfo info)
	{
		entries.add(info);
	}

	public void addToGroup(final int groupId, final DictionaryInfo info)
	{
		if (groupId >= groups.size() || groups.get(groupId) == null)
		{
			// An unknown id, past the end or in an empty slot, gets a placeholder group labelled "?".
			setGroup(groupId, "?", "");
		}
		final DicoGroup group = groups.get(groupId);
		group.addEntry(info);
	}

	public final DicoGroup getGroup(final int groupId)
	{
		return groups.get(groupId);
	}

	public final int groupCount()
	{
		return groups.size();
	}

	public Vector<DictionaryInfo> getEntries()
	{
		return entries;
	}

	/**
	 * A linear scan that returns the first entry with that id, or null.
	 */
	public DictionaryInfo findEntryById(final int dicoId)
	{
		for (final Iterator<DictionaryInfo> iterator = entries.iterator(); iterator.hasNext(); )
		{
			final DictionaryInfo info = iterator.next();
			if (info.getId() == dicoId)
			{
				return info;
			}
		}
		return null;
	}

	/**
	 * Each element child sets the group at its id attribute, with the element's text as label; a
	 * missing or non-numeric id throws from parseInt.
	 */
	public void parseGroups(final Element element)
	{
		for (Node node = element.getFirstChild(); node != null; node = DomUtils.getNextSiblingSafe(node))
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				final Element elt = (Element) node;
				final int index = Integer.parseInt(elt.getAttribute("id"));
				setGroup(index, DomUtils.getNodeValueOrEmpty(node), elt.getAttribute("mainlg"));
			}
		}
	}

	/**
	 * Only dic and obsdic children are read; each entry joins the list before load receives this
	 * list, and obsdic entries are then flagged as updated.
	 */
	public void parseEntries(final Element element)
	{
		for (Node node = element.getFirstChild(); node != null; node = DomUtils.getNextSiblingSafe(node))
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				final Element elt = (Element) node;
				if (elt.getTagName().equals("dic"))
				{
					final DictionaryInfo dicInfo = new DictionaryInfo();
					addEntry(dicInfo);
					dicInfo.load(this, elt);
				}
				else if (elt.getTagName().equals("obsdic"))
				{
					final DictionaryInfo dicInfo = new DictionaryInfo();
					addEntry(dicInfo);
					dicInfo.load(this, elt);
					dicInfo.setUpdated(true);
				}
			}
		}
	}

	public void removeFromGroups(final DictionaryInfo info)
	{
		for (int i = 0, e = groups.size(); i < e; i += 1)
		{
			final DicoGroup group = groups.elementAt(i);
			group.removeEntry(info);
		}
	}

	/**
	 * Replaces the null slots that setGroup leaves when it grows the vector with empty groups.
	 */
	public void fillEmptyGroups()
	{
		for (int i = 0, e = groups.size(); i < e; i += 1)
		{
			final DicoGroup group = groups.elementAt(i);
			if (null == group)
			{
				groups.set(i, new DicoGroup());
			}
		}
	}

	/**
	 * Walks backwards so that removing by index does not skip the next entry. An entry is dropped
	 * from the list and from every group when it is updated but not installed, as an obsdic entry
	 * would be if not installed.
	 */
	public void pruneEntries()
	{
		for (int i = entries.size() - 1; i >= 0; i -= 1)
		{
			final DictionaryInfo info = entries.elementAt(i);
			if (!info.isInstalled() && info.isUpdated())
			{
				removeFromGroups(info);
				entries.remove(i);
			}
		}
	}

	public boolean hasEnabled()
	{
		boolean hasEnabled = false;
		for (int i = entries.size() - 1; i >= 0; i -= 1)
		{
			if (entries.elementAt(i).isInstalled())
			{
				hasEnabled = true;
				break;
			}
		}
		return hasEnabled;
	}

	public int countEnabled()
	{
		int count = 0;
		for (int i = entries.size() - 1; i >= 0; i -= 1)
		{
			if (entries.elementAt(i).isInstalled())
			{
				count += 1;
			}
		}
		return count;
	}

	public int countObsolete()
	{
		int count = 0;
		for (int i = entries.size() - 1; i >= 0; i -= 1)
		{
			if (entries.elementAt(i).isUpdateAvailable())
			{
				count += 1;
			}
		}
		return count;
	}

	/**
	 * Builds a new group on each call, holding the installed entries in reverse list order.
	 */
	public DicoGroup getEnabled()
	{
		final DicoGroup result = new DicoGroup(8);
		for (int i = entries.size() - 1; i >= 0; i -= 1)
		{
			final DictionaryInfo info = entries.elementAt(i);
			if (info.isInstalled())
			{
				result.addEntry(info);
			}
		}
		return result;
	}

	public DicoGroup getObsolete()
	{
		final DicoGroup result = new DicoGroup(8);
		for (int i = entries.size() - 1; i >= 0; i -= 1)
		{
			final DictionaryInfo info = entries.elementAt(i);
			if (info.isUpdateAvailable())
			{
				result.addEntry(info);
			}
		}
		return result;
	}

	/**
	 * Clears dest first, so an empty or null filter leaves it empty. Otherwise it takes names
	 * containing the filter, case-folded with the default locale, in reverse list order.
	 */
	public void filterByName(final DicoGroup dest, final String filter)
	{
		final Locale locale = Locale.getDefault();
		dest.clearEntries();
		if (!StringUtils.isEmpty(filter))
		{
			final String checker = filter.toLowerCase(locale);
			for (int i = entries.size() - 1; i >= 0; i -= 1)
			{
				final DictionaryInfo info = entries.elementAt(i);
				if (info.getName().toLowerCase(locale).contains(checker))
				{
					dest.addEntry(info);
				}
			}
		}
	}
}
