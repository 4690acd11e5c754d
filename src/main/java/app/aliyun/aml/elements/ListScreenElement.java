/*
 * Draws its children once per row of data. tick records the frame time, then ticks the group as
 * usual. doRender formats the data with the current variables on every draw and splits it into
 * rows and values. For each row it writes the row's values into variables, ticks the children
 * again with the recorded time so they pick up those values, and draws them shifted down by the
 * row index. The variables keep the last row's values after drawing.
 */
package app.aliyun.aml.elements;

import android.graphics.Canvas;
import android.text.TextUtils;

import app.aliyun.aml.ScreenElementRoot;
import app.aliyun.aml.util.Utils;

import org.w3c.dom.Element;

/**
 * A list (tag List): its children are the item, drawn once per row of its data, each row
 * itemHeight layout units below the one before.
 * <p>
 * The data is the attribute data, with its @name and #name replaced by the variables (so
 * data="@rows" takes the rows from a string variable): rows are separated by ';' and the
 * values of a row by ','. The attribute columns names the values, e.g. columns="title,value".
 * Before a row is drawn, its values are put into the string variables &lt;name&gt;.&lt;column&gt;
 * (a column without a name is called by its index) and the items are evaluated again, e.g.
 * <pre>
 * &lt;List name="l" itemHeight="40" columns="title" data="One;Two"&gt;
 *     &lt;Text text="@l.title"/&gt;
 * &lt;/List&gt;
 * </pre>
 */
public class ListScreenElement extends ElementGroup {
    private final String mData;
    private final String[] mColumns;
    private final float mItemHeight;
    private long mTime;

    public ListScreenElement(Element node, ScreenElementRoot root) {
        super(node, root);
        mData = node.getAttribute("data");
        String columns = node.getAttribute("columns");
        mColumns = TextUtils.isEmpty(columns) ? new String[0] : columns.split(",");
        mItemHeight = Utils.getStringAsFloat(node.getAttribute("itemHeight"), 0);
    }

    @Override
    public void tick(long currentTime) {
        // The time is stored before super.tick so that the re-ticks in doRender use the same frame
        // time.
        mTime = currentTime;
        super.tick(currentTime);
    }

    @Override
    public void doRender(Canvas c) {
        String data = Utils.formatText(mData, getVariables());
        if (TextUtils.isEmpty(data)) {
            return;
        }
        String[] rows = data.split(";");
        for (int i = 0; i < rows.length; i++) {
            // String.split drops trailing empty values, so "a,b," yields two values.
            String[] values = rows[i].split(",");
            for (int col = 0; col < values.length; col++) {
                // Values beyond the named columns are named by index. For example, columns="title"
                // and the row "One,5" set l.title="One" and l.1="5".
                String column = col < mColumns.length ? mColumns[col].trim() : String.valueOf(col);
                Utils.putVariableString(mName, column, getVariables(), values[col].trim());
            }
            for (ScreenElement e : mElements) {
                // Re-ticking evaluates the children's expressions again with this row's values
                // before they are drawn.
                e.tick(mTime);
            }
            c.save();
            // For example, itemHeight 40 at scale 1.5 puts row 2 at 120 px.
            c.translate(0, scale(mItemHeight * i));
            super.doRender(c);
            c.restore();
        }
    }
}
