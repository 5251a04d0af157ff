/*
 * Resolves a free-text title query to fixed, Spanish-language collection metadata for well-known
 * film sagas, without any network call. A single read-only map links lowercase, accent-free keys
 * to MasterMetadata values. Each value is built from a display name, a TMDB image URL at size
 * w185, another at size w780, and a synopsis. findSaga passes the query through
 * TmdbRepository.normalizeSearchKey, then tries an exact key match, then falls back to a substring
 * scan over the entries in declaration order. Nothing here changes the map after it is built, so
 * callers need no particular call order.
 */
package com.melritix.flipegramtv.data.tmdb

/**
 * As a Kotlin object this is a single shared instance. Its map is built once, on first access, and
 * is then reused by every caller. findSaga keeps no other state, so its result depends only on the
 * query string and the contents of the map.
 */
object SagasMetadataMap {
    /**
     * Keys are lowercase and have no accents (senor, jurasico, muneco, tiburon), so an exact hit
     * needs the normalized query in that same form. Several sagas are listed under two keys: jason
     * bourne and bourne, rocky balboa and rocky, parque jurasico and jurassic park, muneco
     * diabolico and chucky, la era de hielo and ice age, gru and minions. Each pair shares the
     * name and both URLs, but some synopses differ, so the key that gets hit decides the text
     * shown. mapOf keeps insertion order, and the fallback scan in findSaga depends on that order.
     */
    val KNOWN_SAGAS = mapOf(
        "harry potter" to MasterMetadata("Harry Potter - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/pNeqCBGdEOhdaMTPlwdy1oJLG75.jpg", "https://image.tmdb.org/t/p/w780/4gV0rKUjB1nLUdZB4zIltLvNZZr.jpg", "Saga cinematogr\u00e1fica basada en las novelas de J. K. Rowling que narra la formaci\u00f3n de Harry Potter como mago y su enfrentamiento con el mago oscuro Lord Voldemort."),
        "el senor de los anillos" to MasterMetadata("El se\u00f1or de los anillos - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/yAonjcMRitkztnvRjrLqwpKgbXS.jpg", "https://image.tmdb.org/t/p/w780/bccR2CGTWVVSZAG0yqmy3DIvhTX.jpg", "Trilog\u00eda del director Peter Jackson basada en las famosas novelas de JRR Tolkien"),
        "indiana jones" to MasterMetadata("Indiana Jones - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/z1ZuPmh4gdwfDbCJmzbe8WJgZ0m.jpg", "https://image.tmdb.org/t/p/w780/s4xWmz9PEjPERSRcd7H7xMJpYvE.jpg", "La saga completa de Indiana Jones, del director George Lucas y protagonizada por Harrison Ford como el arque\u00f3logo Henry Indiana Jones."),
        "matrix" to MasterMetadata("Matrix - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/roEEKejljtahGx75nYwSlYougS9.jpg", "https://image.tmdb.org/t/p/w780/bRm2DEgUiYciDw3myHuYFInD7la.jpg", "No estamos aqu\u00ed porque seamos libres, si estamos aqu\u00ed es porque no lo somos."),
        "el padrino" to MasterMetadata("El padrino - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/1eXdkw2e5flhOZfphUe8XByVacz.jpg", "https://image.tmdb.org/t/p/w780/28eqCQ51SuLfkbzhQE7jCmTfYfy.jpg", "La historia de la familia de la mafia Corleone, su ascenso y sus luchas de poder en Nueva York."),
        "regreso al futuro" to MasterMetadata("Regreso al futuro - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/rX5M1zsxtmysqPzXBmWTJRi4DNI.jpg", "https://image.tmdb.org/t/p/w780/c9C9Pg2QctyjZHRmS0P8rZg1OTA.jpg", "Marty McFly, un estudiante de secundaria de 17 a\u00f1os, es enviado accidentalmente treinta a\u00f1os al pasado en un DeLorean que viaja en el tiempo, inventado por el cient\u00edfico Doc Brown."),
        "jason bourne" to MasterMetadata("Bourne - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/dSYbWvzNglPaPFkmMqHotOdj4ij.jpg", "https://image.tmdb.org/t/p/w780/vA5xMglyZv7yzDTj1qUTU4OvelV.jpg", "Pack recopilatorio con las pel\u00edculas de Jason Bourne; El Caso de Bourne, El Mito de Bourne, El Ultim\u00e1tum de Bourne, El Legado de Bourne y Jason Bourne."),
        "los juegos del hambre" to MasterMetadata("Los Juegos del Hambre - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/pV0AuDuIyrNdPG3aVlKxg8EnJQb.jpg", "https://image.tmdb.org/t/p/w780/Ipp7cegtub4t0mu7xaKLQkYoGc.jpg", "Una serie de pel\u00edculas de ciencia ficci\u00f3n basada en las novelas de Suzanne Collins con Katniss Everdeen."),
        "terminator" to MasterMetadata("Terminator - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/2DdRQER3D5QjBFAXXgVG7QgBYp2.jpg", "https://image.tmdb.org/t/p/w780/sCnBEw2Yu6foEjs4Xb4eMddYHRo.jpg", "La colecci\u00f3n de Terminator sobre el conflicto futurista entre los humanos, liderados por John Connor y los cyborgs hechos y controlados por Skynet."),
        "rambo" to MasterMetadata("Rambo - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/bAB4f27dtioQokZesx28x1sqmXA.jpg", "https://image.tmdb.org/t/p/w780/ecvVwlK75evrAlsEE96V14KN6MN.jpg", "La ic\u00f3nica saga del veterano de guerra de Vietnam John Rambo interpretado por Sylvester Stallone."),
        "rocky balboa" to MasterMetadata("Rocky - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/8oN30JAimKk2LcLOusSYpGvMPgG.jpg", "https://image.tmdb.org/t/p/w780/fsJn2mPXMhauXsEpNTtFqDdjSQt.jpg", "La legendaria saga de boxeo y superaci\u00f3n personal protagonizada por Sylvester Stallone como Rocky Balboa."),
        "arma letal" to MasterMetadata("Arma letal - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/my2y91hz818lRWr3vte4BgCRyOn.jpg", "https://image.tmdb.org/t/p/w780/jSslTHuJS86fp4SVJKP9oBhE4s6.jpg", "Arma letal es una serie de pel\u00edculas de polic\u00edas de acci\u00f3n protagonizada por Mel Gibson y Danny Glover."),
        "parque jurasico" to MasterMetadata("Jurassic Park (Parque Jur\u00e1sico) - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/1r8TWaAExHbFRzyqT3Vcbq1XZQb.jpg", "https://image.tmdb.org/t/p/w780/4SyDTF02R5BepqSdQmOaNCHObzF.jpg", "La famosa saga de ciencia ficci\u00f3n sobre un parque tem\u00e1tico en una isla retirada con dinosaurios clonados creada por Steven Spielberg."),
        "shrek" to MasterMetadata("Shrek - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/kbZ0L9Jx44ObEltogQ6gkLo7dFL.jpg", "https://image.tmdb.org/t/p/w780/lhsd1zCsq5UquvcNalmhuddV3tI.jpg", "La divertida serie de pel\u00edculas de animaci\u00f3n sobre el ogro verde Shrek, Asno, Fiona y el Gato con Botas."),
        "batman" to MasterMetadata("Batman - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/mdg6YKzq4KeBiekFw4KF92LjnAb.jpg", "https://image.tmdb.org/t/p/w780/4UHZWw5lV3ZoadTjXuVOakdH32L.jpg", "La serie de pel\u00edculas del Caballero Oscuro y protector de Gotham City de DC Comics."),
        "mad max" to MasterMetadata("Mad Max - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/pk5CE0GbxKom47ePGIa8yE2ALvv.jpg", "https://image.tmdb.org/t/p/w780/zI0q2ENcQOLECbe0gAEGlncVh2j.jpg", "Franquicia de pel\u00edculas de acci\u00f3n postapocal\u00edptica ambientada en el desierto australiano."),
        "el rey leon" to MasterMetadata("El rey le\u00f3n - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/sU7piNWqf6KKtQEWPUz2GjqhSkM.jpg", "https://image.tmdb.org/t/p/w780/1KeXF239BkqLChcAcF8gKl1stZz.jpg", "La aclamada saga de animaci\u00f3n de Disney que narra las aventuras de Simba, Tim\u00f3n y Pumba en las Tierras del Reino."),
        "la era de hielo" to MasterMetadata("Ice Age - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/p9CeKvb8jbdoGYiceFA8Kt1XlAo.jpg", "https://image.tmdb.org/t/p/w780/2aMEn3wawIXva2xFFlQ2NClLEeW.jpg", "Aventuras prehist\u00f3ricas con el mamut Manny, el perezoso Sid, el tigre Diego y la ardilla Scrat."),
        "gru" to MasterMetadata("Gru, mi villano favorito & Minions - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/xiA6S0XNwMCMERS18ekGQPohIYr.jpg", "https://image.tmdb.org/t/p/w780/37xamYKRUGCRux532lKcZdVGYuR.jpg", "La exitosa franquicia de Illumination sobre el ex-supervillano Gru, sus hijas adoptivas y los entra\u00f1ables Minions."),
        "pesadilla en elm street" to MasterMetadata("Pesadilla en Elm Street - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/58uXfu5QtRY9yXWlUNy0gY0rdcV.jpg", "https://image.tmdb.org/t/p/w780/7UcPLgNneoemYmZcyUo5r3nwBbE.jpg", "Una serie de pel\u00edculas de terror creada por Wes Craven sobre los j\u00f3venes acechados en sus pesadillas por Freddy Krueger."),
        "viernes 13" to MasterMetadata("Viernes 13 - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/iM3cFlQg1D9f9rjBkd51UfVNfQo.jpg", "https://image.tmdb.org/t/p/w780/yz9EdlfKU8bpN0hbdJMy6QkFBoN.jpg", "Cl\u00e1sico del cine de terror sobre los asesinatos cometidos por Jason Voorhees en Camp Crystal Lake."),
        "halloween" to MasterMetadata("Halloween - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/zI6WrYCrrAOuivze2XLu5IIQJK2.jpg", "https://image.tmdb.org/t/p/w780/hUa3JDVZ1L0U7jSfFu4uvzoCJxs.jpg", "Legendaria saga de terror slasher de John Carpenter centrada en el temible asesino enmascarado Michael Myers."),
        "hellraiser" to MasterMetadata("Hellraiser - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/wAIhVfsgOxk3emQBrxxyuI9K6KB.jpg", "https://image.tmdb.org/t/p/w780/g0XtsgbwFcFHNZGarpk6qAOPX7T.jpg", "Universo de terror y fantas\u00eda oscura creado por Clive Barker, protagonizado por Pinhead y los Cenobitas."),
        "muneco diabolico" to MasterMetadata("El Mu\u00f1eco diab\u00f3lico (Chucky) - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/1xmpwR9ubbzrehbnHtjDtJ55rhd.jpg", "https://image.tmdb.org/t/p/w780/x8rEmL5lmMKcBFcYa1FgAv25PHr.jpg", "Serie de pel\u00edculas de terror con el mu\u00f1eco asesino pose\u00eddo Chucky sembrando el caos."),
        "tiburon" to MasterMetadata("Tibur\u00f3n - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/jfwoHtkqvwuwHw8qStrFaKInGmC.jpg", "https://image.tmdb.org/t/p/w780/1e2QvI2u7Q4d2admK6Xw0AjLjVp.jpg", "Las cl\u00e1sicas pel\u00edculas de terror y suspense sobre el gran tibur\u00f3n blanco que aterroriza la costa de Amity Island."),
        "karate kid" to MasterMetadata("Karate Kid - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/zymeg72VtbAeFdMzr2f1MfumH9X.jpg", "https://image.tmdb.org/t/p/w780/vG9eCvIfSoucQZ9EFEOrSXhesws.jpg", "Daniel LaRusso y el sabio maestro Sr. Miyagi en una historia de superaci\u00f3n, honor y artes marciales."),
        "loca academia de policia" to MasterMetadata("Loca academia de polic\u00eda - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/fKYioUeHRlKtrIx2bzx37OgxW0p.jpg", "https://image.tmdb.org/t/p/w780/dEkJGGXnUlH6xEOjE4NYpgf378H.jpg", "Comedia ochentera sobre un grupo de estrafalarios reclutas que intentan convertirse en polic\u00edas."),
        "superdetective en hollywood" to MasterMetadata("Superdetective en Hollywood - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/jSWQF1rruhSESCgDfpupiO06xWW.jpg", "https://image.tmdb.org/t/p/w780/k0DEUZqbB9bVcm2NsVaMkdd4Vs8.jpg", "Comedia de acci\u00f3n protagonizada por Eddie Murphy como el audaz e ingenioso detective Axel Foley."),
        "cocodrilo dundee" to MasterMetadata("Cocodrilo Dundee - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/2Twur1JF4K3AWelVsGYO9I5OHqQ.jpg", "https://image.tmdb.org/t/p/w780/xqCYAWNqhuV1AH4GM03dejy8a1V.jpg", "Comedias de aventuras con el cazador australiano Mick Dundee conquistando la selva y la gran ciudad de Nueva York."),
        "blade" to MasterMetadata("Blade - Trilog\u00eda", "https://image.tmdb.org/t/p/w185/8UBmQQsaGxHYWyrGP80Amlr3lDO.jpg", "https://image.tmdb.org/t/p/w780/d7h60yRgP6US9VYenEPzFGW9saY.jpg", "La aclamada trilog\u00eda del cazavampiros de Marvel protagonizada por Wesley Snipes."),
        "gremlins" to MasterMetadata("Gremlins - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/vkx2ew7u8PQDKt8hf0eyJfg6cxN.jpg", "https://image.tmdb.org/t/p/w780/otza3wkQmttOfBLDMc4g1gIfSLT.jpg", "Comedia de terror fant\u00e1stica de Joe Dante sobre las traviesas y destructivas criaturas que surgen de un Mogwai."),
        "la historia interminable" to MasterMetadata("La historia interminable - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/mvPsYm7CgJQjzJZytlqx0Ej4qDw.jpg", "https://image.tmdb.org/t/p/w780/2IqXJIR1i0f6Ngq3A6rjXhQNqFc.jpg", "Aventura cl\u00e1sica de fantas\u00eda basada en el libro de Michael Ende en el m\u00e1gico reino de Fantas\u00eda."),
        "agarralo como puedas" to MasterMetadata("Ag\u00e1rralo como puedas - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/gWg2VOreSC28UGj3qqwfAN3c2tK.jpg", "https://image.tmdb.org/t/p/w780/patl2k4AK0S6wVo1DwOp4nmvNLm.jpg", "Disparatadas parodias polic\u00edacas protagonizadas por el inigualable Leslie Nielsen como Frank Drebin."),
        "aterriza como puedas" to MasterMetadata("Aterriza como puedas - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/uyg7A1aRdLXNI1AbAnjtgAUn1mo.jpg", "https://image.tmdb.org/t/p/w780/ffPtCu9amyIpk7l3VHiUtbd8kqt.jpg", "Cl\u00e1sica comedia par\u00f3dica que revolucion\u00f3 el cine c\u00f3mico con desternillantes situaciones a bordo de un avi\u00f3n."),
        "mision imposible" to MasterMetadata("Misi\u00f3n imposible - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/208jd4TkKxRkDvUHiSB1QvfiWPw.jpg", "https://image.tmdb.org/t/p/w780/mroWh717g0Ah2c0rrPGW6f3EWMM.jpg", "Serie cinematogr\u00e1fica de espionaje y acci\u00f3n protagonizada por Tom Cruise como el intr\u00e9pido agente Ethan Hunt."),
        "bourne" to MasterMetadata("Bourne - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/dSYbWvzNglPaPFkmMqHotOdj4ij.jpg", "https://image.tmdb.org/t/p/w780/vA5xMglyZv7yzDTj1qUTU4OvelV.jpg", "Pack recopilatorio con las pel\u00edculas de Jason Bourne."),
        "rocky" to MasterMetadata("Rocky - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/8oN30JAimKk2LcLOusSYpGvMPgG.jpg", "https://image.tmdb.org/t/p/w780/fsJn2mPXMhauXsEpNTtFqDdjSQt.jpg", "La legendaria saga de boxeo protagonizada por Sylvester Stallone como Rocky Balboa."),
        "ice age" to MasterMetadata("Ice Age - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/p9CeKvb8jbdoGYiceFA8Kt1XlAo.jpg", "https://image.tmdb.org/t/p/w780/2aMEn3wawIXva2xFFlQ2NClLEeW.jpg", "Aventuras prehist\u00f3ricas con Manny, Sid, Diego y Scrat."),
        "chucky" to MasterMetadata("El Mu\u00f1eco diab\u00f3lico (Chucky) - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/1xmpwR9ubbzrehbnHtjDtJ55rhd.jpg", "https://image.tmdb.org/t/p/w780/x8rEmL5lmMKcBFcYa1FgAv25PHr.jpg", "Serie de pel\u00edculas de terror con el mu\u00f1eco asesino Chucky."),
        "jurassic park" to MasterMetadata("Jurassic Park (Parque Jur\u00e1sico) - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/1r8TWaAExHbFRzyqT3Vcbq1XZQb.jpg", "https://image.tmdb.org/t/p/w780/4SyDTF02R5BepqSdQmOaNCHObzF.jpg", "La famosa saga de dinosaurios creada por Steven Spielberg."),
        "minions" to MasterMetadata("Gru, mi villano favorito & Minions - Colecci\u00f3n", "https://image.tmdb.org/t/p/w185/xiA6S0XNwMCMERS18ekGQPohIYr.jpg", "https://image.tmdb.org/t/p/w780/37xamYKRUGCRux532lKcZdVGYuR.jpg", "La franquicia de animaci\u00f3n con Gru y los divertidos Minions.")
    )

    // Exact key first, then the first key that contains or is contained in the normalized query.
    fun findSaga(query: String): MasterMetadata? {
        // Both lookup stages compare against this normalized value, never the raw query. What
        // normalizeSearchKey returns is not defined in this file, so keys can only match when its
        // output is lowercase and unaccented like them. The value is computed once and reused by
        // the exact lookup and by every containment test in the scan.
        val normalizedQuery = TmdbRepository.normalizeSearchKey(query)
        // The exact lookup runs first and skips the scan on a hit, so an alias key wins over an
        // earlier partial match. Example: the query rocky hits the rocky entry directly and
        // returns its shorter synopsis, even though rocky balboa is declared earlier and contains
        // rocky. On a miss, find walks the entries in declaration order and stops at the first one
        // that passes. That is the first match, not the longest or closest key. If no entry
        // passes, ?.value yields null. A miss costs up to two substring checks per entry.
        return KNOWN_SAGAS[normalizedQuery] ?: KNOWN_SAGAS.entries.find {
            // Both directions are tested. A query longer than a key matches when it contains the
            // key, so batman begins resolves to the Batman entry. A query shorter than a key
            // matches when the key contains it, so rock is found inside rocky balboa; that entry
            // is reached before rocky and yields the longer synopsis. Short keys such as gru or
            // rambo match any query that contains those letters, unless an earlier entry has
            // already matched. If the normalized query is empty, every key contains it, so the
            // first declared entry is returned.
            normalizedQuery.contains(it.key) || it.key.contains(normalizedQuery)
        }?.value
    }
}
