package com.sylato.fleksy.utils.search;

public final class ChildSearcher {

    /**
     * A pager host that names the view its analytics are kept under.
     */
    public interface Labeled {
        String getHostName();
    }
}
