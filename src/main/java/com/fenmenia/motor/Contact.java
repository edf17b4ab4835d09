package com.fenmenia.motor;

/**
 * Un jugador pegado a un disco que se puede patear (la pelota). MatchState avisa con
 * onContact cuando empieza y con onRelease, con el mismo objeto, cuando se despegan.
 */
final class Contact {
    final Player player;
    final PhysicsBody body;

    Contact(Player player, PhysicsBody body) {
        this.player = player;
        this.body = body;
    }
}
