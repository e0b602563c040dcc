/*
 * Runs DexClassCheckerCmd.main against one dex holding three empty classes and compares the
 * printed text. Targets are full type descriptors, and each one present in the dex gets its own
 * Found class line.
 */
package top.melvifen.dex2jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static top.melvifen.dex2jar.TestDex.dex;
import static top.melvifen.dex2jar.TestDex.stdout;

import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexClassCheckerCmdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String dexPath;

    @Before
    public void makeDex() throws Exception {
        Path file = dex(tmp.getRoot().toPath().resolve("classes.dex"),
                "Lorg/example/MyClass;", "Lorg/example/Other;", "Lcom/b/Third;");
        dexPath = file.toString();
    }

    private String run(String... args) throws Exception {
        return stdout(() -> DexClassCheckerCmd.main(args));
    }

    @Test
    public void listsTheNamedClassesTheDexHolds() throws Exception {
        // Lno/Such; is skipped without output, so only classes present in the dex are printed.
        String out = run(dexPath, "Lorg/example/MyClass;", "Lno/Such;");
        assertEquals("Found class: Lorg/example/MyClass;\n", out);
    }

    @Test
    public void rules() throws Exception {
        assertEquals("ignore case keeps the dex case", "Found class: Lorg/example/MyClass;\n",
                run("-i", dexPath, "LORG/example/myclass;"));
        String all = run(dexPath, "*");
        // * lists all three classes, one line each, so splitting on newline yields 3 parts.
        assertEquals(3, all.split("\n").length);
        assertTrue(all, all.contains("Found class: Lcom/b/Third;\n") && all.contains("Found class: Lorg/example/Other;\n"));
        assertEquals("without -i case counts", "Nothing found\n",
                run(dexPath, "Lorg/example/myclass;"));
        // With no class argument, main prints usage.
        assertTrue(run(dexPath).startsWith("Usage: d2j-class-checker"));
    }
}
