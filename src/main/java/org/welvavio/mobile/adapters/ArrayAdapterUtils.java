/*
 * Pulls the label column out of option rows given as arrays or as pairs, keeping row order so
 * label i belongs to row i.
 */
package org.welvavio.mobile.adapters;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.base.util.Pair;

/**
 * The labels of option rows, for ArrayAdapters: rows are {value, label, ...}.
 */
public class ArrayAdapterUtils {

    public static String[] extractText(String[][] options) {
        String[] text = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            // Every row needs at least two entries; a shorter row throws
            // ArrayIndexOutOfBoundsException.
            text[i] = options[i][1];
        }
        return text;
    }

    public static List<String> extractText(List<Pair<String, String>> options) {
        List<String> text = new ArrayList<>(options.size());
        for (Pair<String, String> option : options) {
            text.add(option.getSecond());
        }
        return text;
    }
}
