/*
 * Builds one row of a Tropo layout. It makes a TropoCol for each object in the row's cols array,
 * or a single column from the row object itself when there is no cols array, and every column
 * shares the row's height. calculateWidth then divides the row width between fixed and stretchable
 * columns.
 */
package com.ralnotor.troposphere.views.tropo;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

final class TropoRow {
    ArrayList<TropoCol> columns;
    private TropoSize mHeight;
    private TropoView mParent;
    private JSONObject mRowData;

    TropoRow(TropoView parent, JSONObject data) {
        columns = new ArrayList<TropoCol>();
        mHeight = new TropoSize(data.optString("height", "*"));
        mParent = parent;
        mRowData = data;
        parseColumns();
    }

    private void createColumnView(JSONObject data) {
        TropoCol col = new TropoCol(mParent, mHeight, data);
        columns.add(col);
    }

    private void parseColumns() {
        JSONArray cols = mRowData.optJSONArray("cols");
        if (cols == null) {
            createColumnView(mRowData);
            return;
        }

        // Null entries in cols are skipped.
        for (JSONObject col : cols.toJSONList()) {
            if (col == null)
                continue;
            createColumnView(col);
        }
    }

    void calculateWidth(int maxWidth) {
        // First, we calculate all columns that set their widths to integers. The resulting of space
        // left needs to distribute among the rest of the columns
        int stretchable = 0;
        for (TropoCol col : columns) {
            TropoSize w = col.getWidth();
            if (w.isStretchable()) {
                ++stretchable;
            } else {
                maxWidth -= w.calculateSize(maxWidth);
            }
        }

        // Each stretchable column takes the remaining width divided by the stretchable columns
        // still left, so the remainder lands on the last one: 201 left for two columns gives 100,
        // then 101. The division runs only inside that branch, where the count is at least 1.
        for (TropoCol col : columns) {
            TropoSize w = col.getWidth();
            if (w.isStretchable()) {
                int avgWidth = maxWidth / stretchable;
                w.fill(avgWidth);
                stretchable--;
                maxWidth -= avgWidth;
            }
        }
    }

    ArrayList<TropoCol> getColumns() {
        return columns;
    }

    public TropoSize getHeight() {
        return mHeight;
    }

    boolean isStretchable() {
        return mHeight.isStretchable();
    }
}
