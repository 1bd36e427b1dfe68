package com.zalnotra.ui.live.model;

import java.util.List;

/** The qaList reply: one page of questions and the list's total count. */
public class TKQAModel {
    /**
     * count is the whole list's total and can exceed data.size(), which holds only one page.
     */
    private int count;
    private List<TKQADataModel> data;

    public List<TKQADataModel> getData() {
        return data;
    }

    public int getCount() {
        return count;
    }
}
