package whatsapp.id.groups.groups.group;

import java.util.Map;

/**
 * A word of the group names and how many times it occurs; sorts the commonest first.
 */
public class TagCount implements Comparable<TagCount> {
    private final String tag;
    private final int count;

    public TagCount(Map.Entry<String, Integer> entry) {
        tag = entry.getKey();
        count = entry.getValue();
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int compareTo(TagCount other) {
        return other.count - count;
    }
}
