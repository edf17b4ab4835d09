package com.fenmenia.motor;

/** En qué anda una sala: abriéndose, abierta o cerrada. */
enum RoomState {
    /** Se está abriendo (o entrando): todavía no hay código ni gente. */
    SALUDANDO,
    /** Abierta: se juega y puede entrar gente. */
    ADENTRO,
    /** Cerrada; una sala que sale no vuelve a entrar. */
    AFUERA
}
