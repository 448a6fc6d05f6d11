package com.sylato.fleksy.tutorial.activities;

final class PageAdvanceTask implements Runnable {

    private TutorActivity activity;
    private int pageIndex;

    PageAdvanceTask(TutorActivity activ, int index) {
        activity = activ;
        pageIndex = index;
    }

    /* Clears the transition flag and moves past the given page */
    @Override
    public final void run() {
        // Cleared before advancing so the refresh on the new page is not blocked.
        activity.busy = false;
        activity.moveToStep(pageIndex);
    }
}
