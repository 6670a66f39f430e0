package com.ralnotor.troposphere.views.tropo;

import com.ralnotor.troposphere.utils.Utils;

/**
 * A width, height or padding of the Tropo grid, from specs such as "120dpx" (or a plain "120"),
 * in dp, and "*", a share of the space left over that the grid fills in.
 */
public class TropoSize {
    private final boolean stretchable;
    private final int fixed;
    private int size;

    public TropoSize(String spec) {
        stretchable = "*".equals(spec == null ? null : spec.trim());
        fixed = stretchable ? 0 : Utils.dpxString2px(spec);
        size = fixed;
    }

    /**
     * The size in pixels, at most the available space, and keeps it; a stretchable size keeps the
     * share it was last filled with.
     */
    public int calculateSize(int available) {
        if (!stretchable) size = Math.max(0, Math.min(fixed, available));
        return size;
    }

    /** The size in pixels last calculated or filled in. */
    public int getSize() {
        return size;
    }

    /** True when the spec asks for some space: "*" or a non-zero amount. */
    public boolean hasSize() {
        return stretchable || fixed != 0;
    }

    public boolean isStretchable() {
        return stretchable;
    }

    /** Sets the share of a stretchable size. */
    public void fill(int size) {
        this.size = size;
    }
}
