package app.shell;

import android.content.Context;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class SiteOrigins {
    public static final List<String> origins;

    static {
        ArrayList candidates = new ArrayList();
        // The entry added first becomes the default that currentOrigin falls back to.
        candidates.addAll(CollectionsKt.listOf("https://play.example"));
        // Extra origins are given as a comma-separated list
        String extraOrigins = "https://eu.play.example";
        String delimiter = String.valueOf(',');
        int index = StringsKt.indexOf(extraOrigins, delimiter, 0, false);
        // Each piece before a comma is added in turn, then the text after the last comma.
        if (index != -1) {
            int start = 0;
            do {
                candidates.add(extraOrigins.subSequence(start, index).toString());
                start = delimiter.length() + index;
                index = extraOrigins.indexOf(delimiter, start);
            } while (index != -1);
            candidates.add(extraOrigins.subSequence(start, extraOrigins.length()).toString());
        } else {
            candidates.addAll(CollectionsKt.listOf(extraOrigins));
        }
        ArrayList normalized = new ArrayList();
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            String normalizeOrigin = AppUtils.normalizeOrigin(StringsKt.trim((String) it.next()).toString());
            // Entries that fail normalization are dropped, not kept raw.
            if (normalizeOrigin != null) {
                normalized.add(normalizeOrigin);
            }
        }
        // LinkedHashSet drops duplicates but keeps first-seen order, so the default stays first.
        origins = CollectionsKt.toList(new LinkedHashSet<String>(normalized));
    }

    public static String currentOrigin(Context context) {
        String string = context.getApplicationContext().getSharedPreferences("garretec_origins", 0).getString("current", null);
        List list = origins;
        // A stored origin is used only while it is still in the list; otherwise the first origin
        // wins.
        if (string != null && list.contains(string)) {
            return string;
        }
        if (list.isEmpty()) {
            // Throws rather than returning null when no origin is configured.
            throw new NoSuchElementException("List is empty.");
        }
        return (String) list.get(0);
    }

    public static boolean isKnownOrigin(String str) {
        boolean matches;
        List list = origins;
        if (list != null && list.isEmpty()) {
            return false;
        }
        // Returns true at the first origin that matches, false if none do.
        Iterator it = list.iterator();
        do {
            if (!it.hasNext()) {
                return false;
            }
            matches = AppUtils.isSameOrigin((String) it.next(), str);
        } while (!matches);
        return matches;
    }
}
