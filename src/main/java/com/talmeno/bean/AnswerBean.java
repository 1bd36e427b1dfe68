package com.talmeno.bean;

/** One option of the answer card ("A", "B", ... or the "ADD"/"DELETE" buttons). */
public class AnswerBean {
    private String name;
    private boolean checked;

    /**
     * The name is fixed here and has no setter; checked starts false.
     */
    public AnswerBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
