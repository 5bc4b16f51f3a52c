package com.telvedex.my.structure.utility;

/** A row inside a section of a sectioned list. */
public class IndexPath {

    public final int section;
    public final int row;

    /**
     * There is no range check, so negative values are kept as given.
     */
    public IndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }
}
