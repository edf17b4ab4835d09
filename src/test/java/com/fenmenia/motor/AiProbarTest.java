package com.fenmenia.motor;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The bot tool's own self-test: every check of probar passes (it exits with 1 if one fails). */
public class AiProbarTest {

    @Test
    public void probarPassesItsOwnChecks() throws Exception {
        // A command run before in this JVM (campeon, imitar) may have left another team size.
        BotCli.teamSize = 7;
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            BotCli.runCommand(new String[]{"ia", "probar"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        System.out.print(text);
        assertTrue(text, text.contains("OK: la IA que aprende anda") && !text.contains("❌"));
    }
}
