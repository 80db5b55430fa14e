/*
 * Stands in for com.oracle.outsidein.options.PageRange of the Outside In Technology Java API: the
 * pages an export writes, numbered from 1, both ends included. A start of 0 or less means the
 * first page and an end of 0 or less the last.
 */
package com.oracle.outsidein.options;

public class PageRange {

    private final int start;
    private final int end;

    public PageRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
