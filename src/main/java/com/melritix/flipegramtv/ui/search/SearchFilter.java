/*
 * Lists the search filters, each with a display label and a VIP-only flag; only ALL has isVipOnly
 * set to false.
 */
package com.melritix.flipegramtv.ui.search;

public enum SearchFilter {
    
    ALL("Todo", false),

    ACTOR("Por Actor", true),

    DIRECTOR("Por Director", true),

    GENRE("Por Género", true),

    YEAR("Por Año", true);



    public final String label;
    public final boolean isVipOnly;

    private SearchFilter(String s, boolean flag) {
        label = s;
        isVipOnly = flag;
    }
}
