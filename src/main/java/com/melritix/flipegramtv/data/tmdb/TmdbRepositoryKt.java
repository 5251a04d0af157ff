/*
 * Translates numeric TMDB genre ids into Spanish display labels through one static switch, holding
 * no state.
 */
package com.melritix.flipegramtv.data.tmdb;

public final class TmdbRepositoryKt {

    // Maps a TMDB genre id to the app's genre label, or null when there is no matching bucket.
    public static final String mapTmdbGenreId(int genreId) {
        // Several ids share a label, e.g. 14, 878 and 10765 all give "Ciencia Ficción", so a label
        // can't be mapped back to one id; unlisted ids, including 0 or negatives, return null.
        switch (genreId) {
case 28:
    return "Acción";
case 12:
    return "Aventura";
case 16:
    return "Animación";
case 35:
    return "Comedia";
case 80:
    return "Crimen";
case 99:
    return "Documental";
case 18:
    return "Drama";
case 10751:
    return "Familiar";
case 14:
    return "Ciencia Ficción";
case 36:
    return "Historia";
case 27:
    return "Terror";
case 10402:
    return "Música";
case 9648:
    return "Misterio";
case 10749:
    return "Romance";
case 878:
    return "Ciencia Ficción";
case 53:
    return "Suspense";
case 10752:
    return "Bélica";
case 10759:
    return "Acción";
case 37:
    return "Western";
case 10768:
    return "Bélica";
case 10765:
    return "Ciencia Ficción";
default:
    return null;
}
    }
}
