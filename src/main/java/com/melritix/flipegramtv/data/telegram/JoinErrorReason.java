package com.melritix.flipegramtv.data.telegram;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/**
 * Enumeracion tipificada para errores en el flujo de union a canales.
 */
public enum JoinErrorReason {
    /** Problema de red/conectividad */
    NETWORK_ERROR,

    /** Enlace de invitacion invalido */
    INVITE_LINK_INVALID,

    /** Sin permiso para unirse al canal */
    ACCESS_DENIED,

    /** Timeout de conexion/respuesta */
    TIMEOUT,

    /** Accion cancelada */
    CANCELLED,

    /** Error no clasificado */
    UNKNOWN;

    /**
     * Built once from values(), so getEntries() returns the same shared list on every call instead
     * of building a new one.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
