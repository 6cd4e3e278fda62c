package com.calneria.launcher.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Overrides a file (id. destination) with the content of another (id. source).
     * @param sourcePath        The path of the source file.
     * @param destinationPath   The path of the destination file.
     * @return                  True if the content was copied, false otherwise.
     */
    public static boolean overrideFileContent(String sourcePath, String destinationPath) {
        File sourceFile = new File(sourcePath);
        File destinationFile = new File(destinationPath);
        // Closing the output flushes its buffer; if that fails, the catch still runs and false is
        // returned, even after a successful loop.
        try (
            BufferedInputStream bfis = new BufferedInputStream(new FileInputStream(sourceFile));
            BufferedOutputStream bfos = new BufferedOutputStream(new FileOutputStream(destinationFile))
        ) {
            int byteData;
            // Byte-by-byte copying relies on the buffered streams to avoid one system call per
            // byte.
            while ((byteData = bfis.read()) != -1) {
                bfos.write(byteData);
            }
            LOGGER.info("Successfully overridden the content of the file {} with the content of the file {}", destinationPath, sourceFile);
            return true;
        } catch (IOException e) {
            LOGGER.info("Could not override the file {} with the content of the file {}", destinationPath, sourceFile);
            return false;
        }
    }
}
