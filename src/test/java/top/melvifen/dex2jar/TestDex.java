/*
 * dex assembles each descriptor's smali into one shared DexFileWriter and writes the resulting
 * bytes to the given path. stdout swaps System.out for a buffer around a Main callback and
 * restores it afterwards.
 */
package top.melvifen.dex2jar;

import com.googlecode.d2j.dex.writer.DexFileWriter;
import com.googlecode.d2j.smali.Smali;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test input: .dex files assembled from smali, and the output of a command's main.
 */
class TestDex {
    /**
     * Unlike Runnable, this lets the callback throw the checked exceptions that main declares.
     */
    interface Main {
        void run() throws Exception;
    }

    /** Writes a dex holding one empty public class per descriptor. */
    static Path dex(Path file, String... descriptors) throws Exception {
        DexFileWriter writer = new DexFileWriter();
        for (String descriptor : descriptors) {
            Smali.smaliFile(descriptor, ".class public " + descriptor + "\n.super Ljava/lang/Object;\n", writer);
        }
        writer.visitEnd();
        Files.write(file, writer.toByteArray());
        return file;
    }

    /** Runs main and returns what it printed to System.out. */
    static String stdout(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        // Platform line separators become \n, so tests can compare against fixed strings on any
        // system.
        return buffer.toString().replace(System.lineSeparator(), "\n");
    }
}
