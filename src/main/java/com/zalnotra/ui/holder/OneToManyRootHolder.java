package com.zalnotra.ui.holder;

import android.view.View;

/** Root views of the one-to-many classroom screen. */
public class OneToManyRootHolder extends TKBaseRootHolder {

    /**
     * Adds no views of its own; every lookup is done by TKBaseRootHolder.
     */
    public OneToManyRootHolder(View root) {
        super(root);
    }
}
