/*
 * Holds the suffix groups that the screens check links against, and the helper that cuts a suffix
 * out of a URL.
 */
package shm2.com.shmetro2app.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Sorts download URLs by the suffix of their last path segment.
 */
public class SuffixValidateUtil {

    public static final Set<String> imgSuffixSet = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"));

    public static final Set<String> docSuffixSet = new HashSet<>(Arrays.asList("doc", "docx"));

    public static final Set<String> xlsSuffixSet = new HashSet<>(Arrays.asList("xls", "xlsx"));

    public static final Set<String> actionSuffixSet = new HashSet<>(Arrays.asList("action"));

    public static final Set<String> fileSuffixSet = new HashSet<>(Arrays.asList("pdf", "mp4"));

    static {
        // Static initialisers run in textual order, so the three groups are filled before this
        // block adds them. fileSuffixSet ends up as pdf, mp4 and every image, doc and xls suffix.
        fileSuffixSet.addAll(imgSuffixSet);
        fileSuffixSet.addAll(docSuffixSet);
        fileSuffixSet.addAll(xlsSuffixSet);
    }

    /**
     * The text after the last '.' of the URL's last path segment, query left out; "" when there is none.
     */
    public static String getUrlSuffix(String url) {
        // For example, .../file.pdf?fileName=plan.doc gives file.pdf and so pdf, and
        // .../ststa/page gives "". The suffix keeps its case.
        String path = url.split("\\?")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
