package com.fenmenia.motor;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Registro de caídas: un fallo del motor se guarda en ~/.fenmenia/motor/fallo.txt y se muestra
 * en el próximo arranque.
 */
final class CrashLog {

    private CrashLog() {
    }

    private static Path archivo() {
        return Paths.get(System.getProperty("user.home"), ".fenmenia", "motor", "fallo.txt");
    }

    /** Guarda cualquier excepción que nadie atrapó, antes de que el proceso se cierre. */
    static void install(Activity actividad) {
        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((hilo, fallo) -> {
            report(actividad, fallo, false);
            if (anterior != null) anterior.uncaughtException(hilo, fallo);
        });
    }

    /**
     * Escribe el fallo en el archivo; con {@code mostrar}, además lo muestra ya (el proceso sigue
     * vivo, solo se cayó el motor).
     */
    static void report(Activity actividad, Throwable fallo, boolean mostrar) {
        StringWriter texto = new StringWriter();
        fallo.printStackTrace(new PrintWriter(texto));
        try {
            Files.createDirectories(archivo().getParent());
            Files.write(archivo(), texto.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception sinDisco) {
            // Sin disco no hay registro; el fallo igual se muestra si se pidió.
        }
        if (mostrar && actividad != null) {
            actividad.runOnUiThread(() -> mostrar(actividad, texto.toString()));
        }
    }

    /** Muestra el fallo guardado en el arranque anterior, si lo hay, y lo borra. */
    static void showLastError(Activity actividad) {
        try {
            Path guardado = archivo();
            if (!Files.isRegularFile(guardado)) return;
            String texto = new String(Files.readAllBytes(guardado), StandardCharsets.UTF_8);
            Files.delete(guardado);
            mostrar(actividad, texto);
        } catch (Exception ilegible) {
            // Un registro ilegible no impide arrancar.
        }
    }

    private static void mostrar(Activity actividad, String texto) {
        new AlertDialog.Builder(actividad)
                .setTitle("El motor se cayó")
                .setMessage(texto)
                .setPositiveButton("Cerrar", null)
                .show();
    }
}
