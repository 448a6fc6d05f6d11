/*
 * Runnable that, when run, fetches the owning panel's adapter list and calls
 * onFocusDetached(false) on each adapter in it at that moment.
 */
package com.sylato.fleksy.controller.gif;

import java.util.ArrayList;

final class ContentPanel$5 implements Runnable {
    private ContentPanel owner;

    ContentPanel$5(ContentPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        for (PageAdapter adapter : (ArrayList<PageAdapter>) ContentPanel.access$5900(this.owner)) {
            adapter.onFocusDetached(false);
        }
    }
}
