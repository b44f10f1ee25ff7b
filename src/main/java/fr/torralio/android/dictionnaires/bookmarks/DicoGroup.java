/*
 * Holds an ordered list of dictionaries with a label, a main language and a group id, and works
 * out which single language its members share.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import fr.torralio.android.util.ObjectUtils;
import fr.torralio.android.util.StringUtils;

import java.util.Vector;

public final class DicoGroup
{
	private final Vector<DictionaryInfo> members;
	private String label;
	private String mainLang;
	private int groupId;

	public DicoGroup()
	{
		this(4);
	}

	public DicoGroup(final int initialCapacity)
	{
		members = new Vector<>(initialCapacity);
	}

	/**
	 * Keeps the given vector itself as the member list, so later changes through either reference
	 * are seen by both.
	 */
	public DicoGroup(final String label, final Vector<DictionaryInfo> members)
	{
		this.label = label;
		this.members = members;
	}

	public void addEntry(final DictionaryInfo info)
	{
		members.add(info);
	}

	public void removeEntry(final DictionaryInfo info)
	{
		members.remove(info);
	}

	public DictionaryInfo getEntry(final int index)
	{
		return members.get(index);
	}

	public final int size()
	{
		return members.size();
	}

	public final String getLabel()
	{
		return label;
	}

	public final void setLabel(final String label)
	{
		this.label = label;
	}

	public final String getMainLang()
	{
		return mainLang;
	}

	public final void setMainLang(final String mainLang)
	{
		this.mainLang = mainLang;
	}

	public void setGroupId(final int groupId)
	{
		this.groupId = groupId;
	}

	public final void clearEntries()
	{
		members.clear();
	}

	/**
	 * Returns the language shared by every member that has one, or null; members whose two
	 * languages are both empty are skipped.
	 */
	public String commonLanguage()
	{
		String result;
		final int count = members.size();
		if (count == 0)
			result = null;
		else
		{
			String from = members.get(0).getLangFrom();
			String to = members.get(0).getLangTo();
			if (count == 1)
			{
				// A lone member counts only when its source and target languages are equal.
				result = ObjectUtils.equal(from, to) ? from : null;
			}
			else
			{
				boolean started = !(StringUtils.isEmpty(from) && StringUtils.isEmpty(to));
				for (int i = 1; i < count; i += 1)
				{
					String candidateFrom = members.get(i).getLangFrom();
					String candidateTo = members.get(i).getLangTo();

					if (StringUtils.isEmpty(candidateFrom) && StringUtils.isEmpty(candidateTo))
						continue;

					// A first member with both languages empty is ignored too: the next one starts.
					if (!started)
					{
						from = candidateFrom;
						to = candidateTo;
						started = true;
						continue;
					}

					// Each of from and to survives only if the candidate has it on either side;
					// for fr→en then en→de, from becomes null and to stays en.
					if (ObjectUtils.equal(from, candidateFrom) || ObjectUtils.equal(from, candidateTo))
					{
						// keep from for candidate
					}
					else
					{
						from = null;
					}

					if (ObjectUtils.equal(to, candidateFrom) || ObjectUtils.equal(to, candidateTo))
					{
						// keep to for candidate
					}
					else
					{
						to = null;
					}

					// nothing in common, bail out.
					if ((from == null) && (to == null))
						return null;
				}

				// Equal survivors give that language, and a single survivor is the result. When
				// both survive and differ, a pair with en gives the other one, else a pair with fr
				// gives the other, else null; fr→en with en→fr gives fr.
				if (ObjectUtils.equal(from, to))
				{
					// same, we can keep either
					result = from;
				}
				else if ((from != null) && (to != null))
				{
					// both survived, no winner.
					if (ObjectUtils.equal(from, "en") || ObjectUtils.equal(to, "en"))
					{
						result = ObjectUtils.equal(from, "en") ? to : from;
					}
					else if (ObjectUtils.equal(from, "fr") || ObjectUtils.equal(to, "fr"))
					{
						result = ObjectUtils.equal(from, "fr") ? to : from;
					}
					else
					{
						result = null;
					}
				}
				else if (from == null)
				{
					result = to;
				}
				else
				{
					result = from;
				}
			}
		}
		return result;
	}
}
