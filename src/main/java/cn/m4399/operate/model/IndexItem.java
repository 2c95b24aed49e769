package cn.m4399.operate.model;

/**
 * An entry of an index list (IndexAdapter): the names of its string and drawable resources.
 */
public class IndexItem {
    private final String nameKey;
    private final String iconKey;

    /**
     * Both are resource names, e.g. "m4399_ope_assist_forum", not resource ids.
     */
    public IndexItem(String nameKey, String iconKey) {
        this.nameKey = nameKey;
        this.iconKey = iconKey;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getIconKey() {
        return iconKey;
    }
}
