/*
 * Holds a dictionary's descriptive and sync data. It is filled either from a catalogue XML element
 * by load or through the setters that DictionaryDatabase calls with dicmeta rows. reset supplies
 * the defaults that both the constructor and load start from. load also filters warning messages
 * by platform API level through parseWarning and registers the dictionary in the DicoList groups
 * named by its cat elements.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.os.Build;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import fr.torralio.android.util.DomUtils;
import fr.torralio.android.util.StringUtils;

public class DictionaryInfo {
    public static enum ContentFormat {

        /** The format is not set. */
        NOT_SET,
        /** The defs are in html format */
        HTML,
        /** The defs are in text format */
        TEXT
    }
    
    /**
     * isInstalled is true for both INSTALLED and UPDATE_AVAILABLE.
     */
    public static enum InstallState {
        NOT_INSTALLED,
        INSTALLED,
        UPDATE_AVAILABLE
    }
    
    private String name;
    private String copyright;
    private int size; 
    private int entryCount;

    /** Rating of the dictionary. */
    private byte note;
    private ContentFormat format;
    private InstallState installState;

    /** URL from where this dictionary may be download. May be {@code null}. */
    private String url;
    /**
     * Filled from url elements with their weights; getUrl falls back to its first entry when url
     * is null.
     */
    private final WeightedStringList urls = new WeightedStringList();
    private int version;
    private String cookie;
    private long syncRev;
    private String syncCookie;
    
    private String langFrom;
    private String langTo;

    private String warnings;
    private String warningIds;
    private String extraInfo;
    private int dictId;
    
    private boolean updated;

    public DictionaryInfo() {
        reset();
    }
    
    /**
     * Gives a rating of 3, dictId -1 (invalid for isValidId), format NOT_SET and no URLs, so a
     * reused object carries nothing over from an earlier load.
     */
    public final void reset() {
        name = "";
        copyright = "";
        langFrom = "";
        langTo = "";
        size = 0;
        entryCount = 0;
        installState = InstallState.NOT_INSTALLED;
        format = ContentFormat.NOT_SET;
        note = 3;
        version = 0;
        cookie = null;
        warnings = null;
        warningIds = null;
        extraInfo = null;
        dictId = -1;
        urls.clear();
        url = null;
        syncRev = 0;
        syncCookie = null;
        updated = false;
    }

    /**
     * The id attribute must parse as an int or load throws; version is optional. Only element
     * children are read. A bad size, entryCount, note or cat value throws and stops the load
     * partway through.
     */
    public void load(final DicoList list, final Element dictEl) {
        reset();
        final Node firstChild;
        Node currentChild;
        String value;
        int iWeight;
        dictId = Integer.parseInt(dictEl.getAttribute("id"));
        final String sVersion = dictEl.getAttribute("version");
        if (!StringUtils.isEmpty(sVersion)) version = Integer.parseInt(sVersion);
        firstChild = dictEl.getFirstChild();
        currentChild = firstChild;
        while (currentChild != null) {
            if (currentChild.getNodeType() == Node.ELEMENT_NODE) {
                value = DomUtils.getNodeValueOrEmpty(currentChild);
                if (currentChild.getNodeName().equals("name")) {
                    name = value;
                } else if (currentChild.getNodeName().equals("copyright")) {
                    copyright = value;
                } else if (currentChild.getNodeName().equals("size")) {
                    size = Integer.parseInt(value);
                } else if (currentChild.getNodeName().equals("entryCount")) {
                    entryCount = Integer.parseInt(value);
                } else if (currentChild.getNodeName().equals("url")) {
                    final String urlWeight = ((Element) currentChild).getAttribute("prb");
                    // A url without a prb attribute gets weight 1; prb="5" gives weight 5.
                    iWeight = urlWeight == null || urlWeight.length() == 0 ? 1 :
                        Integer.parseInt(urlWeight);
                    urls.addWeighted(value, iWeight );
                } else if (currentChild.getNodeName().equals("note")) {
                    note = Byte.parseByte(value);
                } else if (currentChild.getNodeName().equals("langFrom")) {
                    langFrom = value;
                } else if (currentChild.getNodeName().equals("langTo")) {
                    langTo = value;
                } else if (currentChild.getNodeName().equals("warn")) {
                    // warning message for user
                    final String wids = ((Element) currentChild).getAttribute("id");
                    // A warn element without an id is ignored, as is one that parseWarning rejects
                    // for this device.
                    if (wids != null && wids.length() > 0) {
                        // parse wids
                        final String wid = parseWarning(wids);
                        if (wid != null) {
                            // the hifont warning is not collected
                            if (!isHiFontWarning(wid)) {
                                // Messages are joined by newlines and ids by semicolons, so
                                // accepted ids all_x with "A" and all_y with "B" give "A\nB" and
                                // "x;y".
                                warnings = warnings == null ? value :
                                        warnings + "\n" + value;
                                warningIds = warningIds == null ? wid :
                                        warningIds + ";" + wid;
                            }
                        }
                    }
                }
                // Checked separately from the chain above; value is the group number passed to
                // DicoList.
                if (currentChild.getNodeName().equals("cat")) {
                    list.addToGroup(Integer.parseInt(value), this);
                }
            }
            currentChild = DomUtils.getNextSiblingSafe(currentChild);
        } // while
    }

    private static boolean isHiFontWarning(final String wid) {
        return "hifont".equals(wid);
    }

    /**
     * "all_X" and "and_all_X" give X. "and_+N_X", "and_-N_X" and "and_=N_X" give X when the API
     * level is above, below or equal to N. For example, "and_=21_gothic" gives "gothic" on level
     * 21 and null on level 22. Splitting on "_" means the id ends at the next underscore. Any
     * other form, an unmet condition or a parse error gives null.
     */
    public static String parseWarning(final String wid) {
        try {
            final String[] substrs = wid.split("_");
            if (substrs.length >= 2 && "all".equals(substrs[0])) {
                return substrs[1];
            } else if (substrs.length >= 3 && "and".equals(substrs[0])) {
                //and_=21_gothic or and_+10_wpid or and_all_wpid
                if ("all".equals(substrs[1])) {
                    return substrs[2];
                } else {
                    final int targetApi = Integer.parseInt(substrs[1].substring(1));
                    switch (substrs[1].charAt(0)) {
                        case '+':
                            if (Build.VERSION.SDK_INT > targetApi) return substrs[2];
                            break;
                        case '-':
                            if (Build.VERSION.SDK_INT < targetApi) return substrs[2];
                            break;
                        case '=':
                            if (Build.VERSION.SDK_INT == targetApi) return substrs[2];
                            break;
                    }
                }
            }
        } catch (final Exception ex) {
            Log.w("NGHS_DICO", "Bad warning ID", ex);
        }
        return null;
    }

    /**
     * Returns the name of the dic.
     *
     * @return A String containing the name of the dic as read from the file.
     */
    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getCopyright() {
        return copyright;
    }

    public final void setCopyright(final String copyright) {
        this.copyright = copyright;
    }
    
    public final int getSize() {
        return size;
    }

    public final void setSize(final int size) {
        this.size = size;
    }

    public final int getEntryCount() {
        return entryCount;
    }

    public final void setEntryCount(final int entryCount) {
        this.entryCount = entryCount;
    }

    public final WeightedStringList getUrls() {
        return urls;
    }

    public final String getSizeString() {
        return StringUtils.formatSize(size);
    }

    /**
     * Only ids 0 to 999 count, so the -1 set by reset is invalid.
     */
    public final boolean isValidId() {
        return dictId >= 0 && dictId < 1000; 
    }

    public final int getId() {
        return dictId;
    }

    public final void setId(final int id) {
        this.dictId = id;
    }

    public final void setInstallState(final InstallState installState) {
        this.installState = installState;
    }

    public final boolean isInstalled() {
        return installState != InstallState.NOT_INSTALLED;
    }
    
    public final boolean isUpdateAvailable() {
        return installState == InstallState.UPDATE_AVAILABLE;
    }

    public final ContentFormat getFormat() {
        return format;
    }
    
    /**
     * Only the exact lowercase strings "text" and "html" are recognized; anything else, including
     * null, gives NOT_SET.
     */
    public final void setFormat(final String format) {
        if ("text".equals(format)) {
            this.format = ContentFormat.TEXT;
        } else if ("html".equals(format)) {
            this.format = ContentFormat.HTML;
        } else {
            this.format = ContentFormat.NOT_SET;
        }
    }
    
    @Override
    public String toString() {
        return name;
    }

    public final byte getNote() {
        return note;
    }

    /**
     * An explicit url takes priority, then the first weighted URL, then the empty string.
     */
    final public String getUrl() {
        return url == null ? (urls.size() > 0 ? urls.textAt(0) : "") : url;
    }

    final public void setUrl(final String s) {
        url = s;
    }
    
    public final int getVersion() {
        return version;
    }
    
    public final void setVersion(final int version) {
        this.version = version;
    }

    public final String getCookie() {
        return cookie;
    }
    
    public final void setCookie(final String cookie) {
        this.cookie = cookie;
    }

    public final String getSyncCookie() {
        return syncCookie;
    }

    public final void setSyncCookie(final String syncCookie) {
        this.syncCookie = syncCookie;
    }
    
    public final String getLangFrom() {
        return langFrom;
    }

    public final void setLangFrom(final String langFrom) {
        this.langFrom = langFrom;
    }

    public final String getLangTo() {
        return langTo;
    }

    public final void setLangTo(final String langTo) {
        this.langTo = langTo;
    }

    public final String getWarnings() {
        return warnings;
    }

    public final String getWarningIds() {
        return warningIds;
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    public final void setExtraInfo(final String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public long getSyncRev() {
        return syncRev;
    }

    public void setSyncRev(long syncRev) {
        this.syncRev = syncRev;
    }

    /**
     * Public notes are exchanged by catalogue id, so only a dictionary with a valid id takes part.
     */
    public boolean hasContribs() {
        return isValidId();
    }
}
