package com.fenmenia.motor;

/**
 * Una línea de gol: va de (x, y) a (velocityX, velocityY). team es el dueño del arco, así que la
 * pelota que la cruza es gol del otro equipo.
 */
final class PlayerState {
    double x, y;
    double velocityX, velocityY;
    Team team;
}
