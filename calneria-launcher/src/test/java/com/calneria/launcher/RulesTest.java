/*
 * Checks the jar-name and full-path helpers of Constants, FileUtils' overwrite and Signal's
 * dispatch in isolation, with no server or JavaFX toolkit.
 */
package com.calneria.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calneria.launcher.signals.Signal;
import com.calneria.launcher.utils.Constants;
import com.calneria.launcher.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the update and launch jobs rest on.
 */
class RulesTest {

    @Test
    void extractsTheJarNameWithOrWithoutItsExtension() {
        // Built with File.separator so extraction is tested with the platform's own separator.
        String localJarPath = "calneria" + File.separator + "bin" + File.separator + "client.jar";
        assertEquals("client.jar", Constants.extractNameFromLocalJarPath(localJarPath, true));
        assertEquals("client", Constants.extractNameFromLocalJarPath(localJarPath, false));
    }

    @Test
    void fullPathIsTheDefaultWhenNotRunFromAJar() {
        // Running from compiled test classes rather than a jar, getFullPath must return its second
        // argument unchanged.
        assertEquals("java", Constants.getFullPath("jre/bin/java", "java"));
    }

    @Test
    void overridesAFileOnlyWhenTheDestinationCanBeWritten(@TempDir Path folder) throws Exception {
        Path source = Files.write(folder.resolve("source.jar"), new byte[]{1, 2, 3});
        Path destination = Files.write(folder.resolve("destination.jar"), new byte[]{9});
        assertTrue(FileUtils.overrideFileContent(source.toString(), destination.toString()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(destination));

        // A folder as destination cannot be written as a file, so the call must return false
        // instead of throwing.
        assertFalse(FileUtils.overrideFileContent(source.toString(), folder.toString()));
    }

    @Test
    void dispatchGoesOnToTheNextListenerAfterOneThrows() {
        Signal<String> signal = new Signal<>();
        List<String> received = new ArrayList<>();
        // This listener throws, and dispatch must contain the failure and still call the next one.
        signal.add(object -> {
            throw new IllegalStateException("listener failure");
        });
        signal.add(received::add);

        signal.dispatch("updated");
        assertEquals(List.of("updated"), received);
    }
}
