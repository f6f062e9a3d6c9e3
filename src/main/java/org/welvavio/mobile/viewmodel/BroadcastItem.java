/*
 * Immutable item holding a label, call sign and suffix, whose string form is only the call sign. A
 * shared "Disabled" instance with null call sign and suffix serves as the empty choice, and
 * LabelComparator orders items by label ignoring case.
 */
package org.welvavio.mobile.viewmodel;

import java.util.Comparator;

public class BroadcastItem {
    private static BroadcastItem nullInstance = new BroadcastItem("Disabled", null, null);

    public final String label;
    public final String suffix;
    public final String callSign;

    public BroadcastItem(String label, String callSign, String suffix) {
        this.label = label;
        this.callSign = callSign;
        this.suffix = suffix;
    }

    /**
     * Returns null for the shared "Disabled" instance.
     */
    public String toString() {
        return callSign;
    }

    public static BroadcastItem getNullInstance() {
        return nullInstance;
    }

    public static class LabelComparator implements Comparator<BroadcastItem> {
        public int compare(BroadcastItem i1, BroadcastItem i2) {
            return String.CASE_INSENSITIVE_ORDER.compare(i1.label, i2.label);
        }
    }
}
