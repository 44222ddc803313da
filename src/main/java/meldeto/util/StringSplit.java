package meldeto.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.StringTokenizer;

public class StringSplit {

    public static List<String> byLines(String str) {
        List<String> lines = Lists.newArrayList();
        // Delimiters come back as tokens so that empty lines can be detected. E.g. "a\n\nb" gives
        // ["a", "", "b"]. A leading "\n" adds an empty first line, a trailing one adds nothing,
        // and "\r" is kept.
        StringTokenizer st = new StringTokenizer(str, "\n", true);
        String Last = null;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.equals("\n")) {
                if (Last == null) {
                    // two consecutive line separator indicates a
                    // blank line
                    lines.add(new String());
                } else {
                    // one line separator indicates a line break,
                    // which is just skipped.
                    Last = null;
                }
            } else {
                Last = s;
                lines.add(s);
            }
        }
        return lines;
    }

}
