/*
 * Runs Dex2JarPartlyCmd.main on small dex files built by TestDex, then checks the class files
 * written under the output directory and the printed summary. Each written class is read back with
 * ASM's ClassReader to confirm that its internal name matches the requested one.
 * Dex2JarPartlyCmd.foundClasses is static and outlives a main call, so it is cleared before every
 * test and again before each further run within one test.
 */
package top.melvifen.dex2jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static top.melvifen.dex2jar.TestDex.dex;
import static top.melvifen.dex2jar.TestDex.stdout;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;

public class Dex2JarPartlyCmdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path root;
    private Path out;

    @Before
    public void setUp() {
        // Without this, classes counted by an earlier test would leak into this test's found and
        // not-found totals.
        Dex2JarPartlyCmd.foundClasses.clear();
        root = tmp.getRoot().toPath();
        out = root.resolve("out");
    }

    private String run(String... args) throws Exception {
        return stdout(() -> Dex2JarPartlyCmd.main(args));
    }

    private String className(String name) throws Exception {
        return new ClassReader(Files.readAllBytes(out.resolve(name + ".class"))).getClassName();
    }

    @Test
    public void convertsOnlyTheNamedClasses() throws Exception {
        String dex = dex(root.resolve("a.dex"), "Lorg/example/MyClass;", "Lorg/example/Other;", "Lcom/b/Third;").toString();
        String printed = run(dex, "-c", "org/example/MyClass", "com/b/Third", "no/Such", "-o", out.toString());
        assertEquals("org/example/MyClass", className("org/example/MyClass"));
        assertEquals("com/b/Third", className("com/b/Third"));
        assertFalse(Files.exists(out.resolve("org/example/Other.class")));
        // no/Such is absent from the dex, so it is the only name listed with a leading ! in the
        // summary.
        assertTrue(printed, printed.endsWith("Done. 1 class(es) not found:\n! no/Such\n"));
    }

    @Test
    public void rules() throws Exception {
        String a = dex(root.resolve("a.dex"), "Lcom/a/A;").toString();
        String b = dex(root.resolve("b.dex"), "Lcom/b/B;", "Lcom/b/C;").toString();
        // With --ignore-case, COM/B/b matches com/b/B, while a.dex holds none of the targets and
        // is skipped by path.
        String printed = run("--ignore-case", a, b, "-c", "COM/B/b", "-o", out.toString());
        assertTrue(printed, printed.startsWith("Skip " + a + " because no any target classes found\n"));
        assertEquals("com/b/B", className("com/b/B"));
        assertTrue(printed, printed.endsWith("Done. 1 class(es) found.\n"));

        Dex2JarPartlyCmd.foundClasses.clear();
        // A descriptor with a parent-directory segment must not produce a file above the output
        // directory and is reported as not found.
        String evil = dex(root.resolve("evil.dex"), "L../evil/Z;").toString();
        printed = run(evil, "-c", "../evil/Z", "-o", out.toString());
        assertFalse(Files.exists(root.resolve("evil/Z.class")));
        assertTrue(printed, printed.endsWith("Done. 1 class(es) not found:\n! ../evil/Z\n"));

        Dex2JarPartlyCmd.foundClasses.clear();
        // The * target selects every class in both files, so A, B and C give a total of 3.
        printed = run(a, b, "-c", "*", "-o", out.toString());
        assertEquals("com/a/A", className("com/a/A"));
        assertEquals("com/b/C", className("com/b/C"));
        assertTrue(printed, printed.endsWith("Done. 3 class(es) found.\n"));

        // Leaving out either -o or -c makes main print usage instead of converting.
        assertTrue(run(a, "-c", "com/a/A").startsWith("Usage: d2j-dex2jar-partly"));
        assertTrue(run(a, "-o", out.toString()).startsWith("Usage: d2j-dex2jar-partly"));
    }
}
