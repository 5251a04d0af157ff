/*
 * Lists three channel filter tabs, each keeping the Spanish text shown for it in label.
 */
package com.melritix.flipegramtv.ui.channels;

public enum ChannelFilterTab {
    OFFICIAL("Oficiales Teleonda"),
    PERSONAL("Personales"),
    ALL("Todos");
    
    public final String label;

    ChannelFilterTab(String label) {
        this.label = label;
    }
}
