/*
 * Enumerates six channel sort choices, each carrying a long title, a short label and a description
 * in Spanish for display.
 */
package com.melritix.flipegramtv.ui.channels;

public enum ChannelSortOrder {
    AZ_ASC("Alfab\u00e9tico (A - Z)", "A - Z", "De la A a la Z y n\u00fameros ascendente"),
    AZ_DESC("Alfab\u00e9tico (Z - A)", "Z - A", "De la Z a la A descendente"),
    ACTIVE_FIRST("Activados primero", "Activados", "Canales seleccionados arriba"),
    MORE_VIDEOS("M\u00e1s contenido", "M\u00e1s V\u00eddeos", "Canales con mayor n\u00famero de v\u00eddeos"),
    RECENT_FIRST("Fecha: M\u00e1s recientes", "Recientes", "Por incorporaci\u00f3n m\u00e1s reciente"),
    OLDEST_FIRST("Fecha: M\u00e1s antiguos", "Antiguos", "Por incorporaci\u00f3n m\u00e1s antigua");
    
    public final String description;
    public final String shortLabel;
    public final String title;

    /**
     * Arguments bind by position, so each constant's first string becomes title and its second
     * shortLabel, whatever order the fields are declared in.
     */
    ChannelSortOrder(String title, String shortLabel, String description) {
        this.title = title;
        this.shortLabel = shortLabel;
        this.description = description;
    }
}
