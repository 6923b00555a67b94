package com.dalvevan.telecardian.client.models.db;

import com.dalvevan.telecardian.client.models.Interval;

import java.util.ArrayList;

/**
 * Extra record columns, not stored in database
 */
public class RecordExtraColumn {

    /**
     * Initialized empty so callers can add without a null check. It is held only in memory.
     */
    public ArrayList<Interval> selectedToPrint = new ArrayList<>();
}
