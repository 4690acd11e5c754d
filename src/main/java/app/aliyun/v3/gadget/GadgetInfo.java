/*
 * Describes a gadget package: its path, label, optional title and grid span. These are parsed from
 * a name of the form name_XxY or default to 4x4. The name filter uses the same pattern to pick
 * gadget files out of a directory listing.
 */
package app.aliyun.v3.gadget;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GadgetInfo {

    private static final int GADGET_INFO_LABEL_IDX  = 0;
    private static final int GADGET_INFO_NAME_IDX   = 1;
    private static final int GADGET_INFO_SPAN_X_IDX = 2;
    private static final int GADGET_INFO_SPAN_Y_IDX = 3;
    /**
     * Span X may have several digits but span Y only one, and the match must end the string.
     */
    private static final Pattern GADGET_INFO_FINDER = Pattern
                                                            .compile("([^/]+)_(\\d+)x(\\d)$");

    public String label;
    public String title;
    public String path;
    public String thumbnailPath;
    public int spanX;
    public int spanY;

    public static GadgetInfo fromPath(String path) throws Exception {
        if (path == null) {
            throw new IOException("missing gadget size param");
        }
        GadgetInfo gadget = new GadgetInfo();
        gadget.path = path;
        Matcher matcher = GADGET_INFO_FINDER.matcher(path);
        // For ".../clock_4x2", group 0 gives label "clock_4x2", group 1 gives title "clock", and
        // the spans are 4 and 2. A span X too large for an int throws NumberFormatException.
        if (matcher.find()) {
            gadget.label = matcher.group(GADGET_INFO_LABEL_IDX);
            gadget.title = matcher.group(GADGET_INFO_NAME_IDX);
            gadget.spanX = Integer.valueOf(matcher
                    .group(GADGET_INFO_SPAN_X_IDX));
            gadget.spanY = Integer.valueOf(matcher
                    .group(GADGET_INFO_SPAN_Y_IDX));
        } else {
            // For example ".../clock_4x12" fails the pattern and becomes label "clock_4x12" at
            // 4x4, with title left null.
            gadget.path = path;
            int idx = path.lastIndexOf('/');
            gadget.label = path.substring(idx + 1);
            // default size: 4x4
            gadget.spanX = 4;
            gadget.spanY = 4;
        }
        return gadget;
    }
    
    public static GadgetInfo fromAssets(String assetsSubPath,
            String exteriorPath) throws Exception {
        if (assetsSubPath == null) {
            throw new IOException("pkg is null");
        }
        GadgetInfo gadget = new GadgetInfo();
        gadget.path = exteriorPath;
        gadget.label = assetsSubPath;
        // default size: 4x4
        gadget.spanX = 4;
        gadget.spanY = 4;
        return gadget;
    }

    public static class GadgetNameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            Matcher matcher = GADGET_INFO_FINDER.matcher(filename);
            // matches requires the whole file name to fit the pattern, so names like "clock_4x12"
            // or "clock" are not listed.
            return matcher.matches();
        }
    }

}
