/*
 * Runs bot commands in sequence on files in a temporary directory and checks their captured
 * output. The order matters: entrenar writes the save file, contra and campeon read it, campeon
 * writes the champion file, and medir-nuevos reads that.
 */
package com.fenmenia.motor;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The bot tool: a short entrenar writes a file that contra, campeon and medir-nuevos read. */
public class AiTrainingFilesTest {

    /**
     * Swaps System.out for a UTF-8 buffer and restores it in finally, even if the command throws.
     */
    private static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            BotCli.runCommand(args);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void entrenarWritesWhatTheOtherCommandsRead() throws Exception {
        Path dir = Files.createTempDirectory("ia");
        String save = dir.resolve("x3.txt").toString(), champion = dir.resolve("campeon.txt").toString();
        String trained = run("ia", "entrenar", "2", save, "--por", "3", "--hilos", "2");
        assertTrue(trained, trained.contains("gen    2") && trained.contains("listo: 2 generaciones"));
        // The save file must begin with "evolucion 2 2 ".
        assertTrue(Files.readString(Path.of(save)).startsWith("evolucion 2 2 "));

        String against = run("ia", "contra", save, "4");
        assertTrue(against, against.contains("generación 2 contra el bot de reglas"));
        String exported = run("ia", "campeon", save, champion);
        assertTrue(exported, exported.contains("campeón de la generación 2"));
        String text = Files.readString(Path.of(champion));
        // The champion file must hold the campeon and contra lines but no poblacion.
        assertTrue(text.contains("\ncampeon cerebro 70 24 7 ") && text.contains("\ncontra ") && !text.contains("poblacion"));
        String fresh = run("ia", "medir-nuevos", champion, "4");
        assertTrue(fresh, fresh.contains("con saques nuevos: "));
        // BotCli.teamSize is static, so it is set back to 7 for tests that run later in the same
        // JVM.
        BotCli.teamSize = 7;
    }
}
