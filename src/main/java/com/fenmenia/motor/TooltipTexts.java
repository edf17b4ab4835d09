/*
 * Keeps a fixed table of tooltip entries, filled once by the static block and read through two
 * lookups. Each register call stores a three-element array of description, shortcut and note under
 * its key, and any of the three may be null. getTexts returns that stored array for a key, or null
 * for a null or unknown key, and getKeys exposes the set of registered keys.
 */
package com.fenmenia.motor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Los textos del recuadrito: para cada botón, una descripción, el atajo y si tiene un "por qué no" para los botones apagados. Las llaves vienen de las etiquetas de los botones, más "barra:" para los de la barra de arriba.
 */
final class TooltipTexts {

    /**
     * Note text reused by Reset, ResetRed and ResetBlue.
     */
    private static final String NO_GAME_MESSAGE = "Con un partido en curso no se puede: primero Stop game.";
    /**
     * Note reused by Remove Admin and Kick; Give Admin writes the same text out again as its own
     * literal.
     */
    private static final String ADMIN_ONLY_MESSAGE = "Eso lo hace un admin de la sala.";

    //la llave = el texto de la etiqueta del botón.
    private static final Map<String, String[]> TOOLTIPS = new HashMap<>();

    static {
        // Arguments go tip, shortcut, note; a later register with the same key would replace this
        // array, since put overwrites.
        register("Refresh", "Vuelve a pedir la lista de salas.", null, "Ya se está pidiendo la lista…");
        register("Join Room", "Entra a la sala elegida. También con dos toques sobre la sala.", null, "Primero elegí una sala de la lista.");
        register("Create Room", "Abre tu propia sala: la hospeda esta computadora.", null, null);
        register("Join by link", "Entrá a una sala pegando su link de HaxBall (el que te pasan por Discord o WhatsApp).", null, null);
        register("Join", "Entra a la sala del link.", "Enter", "Primero pegá o escribí el link.");
        register("Settings", "Sonido, video, teclas y demás ajustes.", null, null);
        register("Change Nick", "Cambia el nombre con el que entrás a las salas.", null, null);
        register("Show locked", "Muestra también las salas con contraseña.", null, null);
        register("Show full", "Muestra también las salas llenas.", null, null);
        register("Show empty", "Muestra también las salas vacías.", null, null);
        register("Sound", "Apaga o prende el sonido. La barrita de abajo es el volumen.", null, null);
        // One of the few entries with all three parts set.
        register("Menu", "El menú de la sala: los equipos, la cancha y salir.", "Esc", "Sin partido el menú ya está a la vista.");
        register("Cog", "Ajustes: sonido, video y teclas.", null, null);
        register("Rec", "Graba una repetición del partido (.hbr2), o la corta. Queda en Descargas.", null, null);
        register("Link", "La dirección de la sala, para invitar gente.", null, null);
        register("Leave", "Salir de la sala y volver a la lista.", null, null);
        register("Auto", "Reparte a los que miran entre los dos equipos.", null, null);
        register("Rand", "Pasa a jugar a uno o dos de los que miran, al azar.", null, null);
        register("Lock", "Traba los equipos: nadie se cambia solo, los mueve un admin.", null, null);
        register("Unlock", "Destraba los equipos: cada uno puede elegir su lado.", null, null);
        register("Reset", "Manda a todos a mirar.", null, NO_GAME_MESSAGE);
        register("ResetRed", "Manda a todo el equipo rojo a mirar.", null, NO_GAME_MESSAGE);
        register("ResetBlue", "Manda a todo el equipo azul a mirar.", null, NO_GAME_MESSAGE);
        // Red, Blue and Spectators carry the same note, written out on each line.
        register("Red", "Pasarte al equipo rojo.", null, "Los equipos están trabados, o hay un partido en curso: te mueve un admin.");
        register("Blue", "Pasarte al equipo azul.", null, "Los equipos están trabados, o hay un partido en curso: te mueve un admin.");
        register("Spectators", "Pasarte a mirar.", null, "Los equipos están trabados, o hay un partido en curso: te mueve un admin.");
        // Time limit and Score limit also share one note text.
        register("Time limit", "Cuántos minutos dura el partido (0: sin límite).", null, "Lo cambia un admin, y solo con el partido parado.");
        register("Score limit", "A cuántos goles se gana (0: sin límite).", null, "Lo cambia un admin, y solo con el partido parado.");
        register("Pick", "Elegir la cancha.", null, "Con un partido en curso no se puede cambiar la cancha: primero Stop game.");
        register("Start game", "Arranca el partido.", null, null);
        register("Stop game", "Corta el partido.", null, null);
        // The key has to be the whole label text, "(P)" included, for the lookup to match; the
        // shortcut is stored apart as "P".
        register("Pause (P)", "Frena el partido.", "P", null);
        register("Resume (P)", "Sigue el partido.", "P", null);
        register("Pick!", "Pone la cancha elegida. También con dos toques sobre ella.", null, "Primero elegí una cancha de la lista.");
        register("Delete", "Borra la cancha elegida de tu lista.", null, "Solo se borran las canchas que cargaste vos.");
        register("Load", "Carga una cancha de un archivo (.hbs).", null, null);
        register("Export", "Guarda la cancha elegida en un archivo.", null, "Elegí una cancha propia: las de HaxBall no se exportan.");
        register("Give Admin", "Le da permisos de admin a este jugador.", null, "Eso lo hace un admin de la sala.");
        register("Remove Admin", "Le saca los permisos de admin.", null, ADMIN_ONLY_MESSAGE);
        register("Kick", "Echarlo de la sala: antes te pregunta el motivo.", null, ADMIN_ONLY_MESSAGE);
        register("Ban", "Con esto en Yes, además no puede volver a entrar.", null, null);
        register("Show in room list", "Si tu sala sale en la lista de todos, o se entra solo con el link.", null, null);
        register("Max players", "Cuánta gente entra en la sala.", null, null);
        // Create and Ok have only a note, so index 0 of their array is null and callers have to
        // handle a missing tip.
        register("Create", null, null, "Falta completar lo de arriba.");
        register("Ok", null, null, "Falta escribir algo arriba.");
        register("Open page", "Abre la página de HaxBall en tu navegador.", null, null);
        register("Paste", "Pega lo que copiaste.", "Ctrl+V", null);
        register("Try the check again", "Vuelve a mostrar la casilla acá adentro.", null, null);
        register("By hand", "A mano: sacás el permiso en tu navegador y lo pegás acá.", null, null);
        register("Copy to clipboard", "Copia la dirección, para pegarla donde quieras.", null, null);
        // Keys with the "barra:" prefix never clash with plain labels, so "barra:Kick" and "Kick"
        // hold different texts.
        register("barra:Grabar", null, null, "Se puede grabar adentro de una sala.");
        register("barra:Pantalla completa", "Pone la ventana a pantalla completa, o la saca.", "F11", null);
        register("barra:Kick", "Abre tu panel de Kick en el navegador.", null, null);
        register("barra:Twitch", "Abre tu panel de Twitch en el navegador.", null, null);
        register("barra:Tienda", "Tus monedas y lo que tenés puesto: camiseta, cartel, sonido y animaciones.", null, null);
        register("barra:Configuración", "Rendimiento, pantalla, tu cuenta y las salas.", "F1", null);
        register("barra:Iniciar sesión", "Entrar con tu cuenta de ÑandutíHax: en las salas entrás sin escribir la clave.", null, null);
        register("barra:Cerrar sesión", "Cierra tu sesión y vuelve a la pantalla de inicio. Si estás en una sala, salís de ella. Pide dos toques.", null, null);
        register("barra:Cerrar la aplicación", "Vuelve al inicio, la pantalla de «Tocá cualquier botón» (si estás en una sala, salís de ella). El programa se cierra desde ahí. Pide dos toques.", null, null);
    }

    private TooltipTexts() {
    }

    /**
     * Returns the array register stored, not a copy, so writing into it changes what later lookups
     * return.
     */
    static String[] getTexts(final String key) {
        return key == null ? null : TOOLTIPS.get(key);
    }

    static Set<String> getKeys() {
        // HashMap.keySet is a live view, so removing a key through it also removes that entry from
        // TOOLTIPS.
        return TOOLTIPS.keySet();
    }

    /**
     * Fixed order in the array: index 0 tip, 1 shortcut, 2 note.
     */
    private static void register(final String key, final String tip, final String shortcut, final String note) {
        TOOLTIPS.put(key, new String[]{tip, shortcut, note});
    }
}
