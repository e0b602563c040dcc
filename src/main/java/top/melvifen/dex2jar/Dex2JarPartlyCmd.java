/*
 * Extracts chosen classes from one or more dex files and writes each one as a .class file under an
 * output directory. main parses the arguments into dex paths, class names and the output
 * directory. It then skips any dex file whose class list has no match, and passes the rest to
 * doTranslate. doTranslate loads the whole dex into a DexFileNode and sets up a dex2jar converter
 * and a class writer. convertDex then runs that converter only on the matching classes. The static
 * foundClasses list is shared by the writer callback and main, which uses it to stop early and to
 * report which requested classes were never found.
 */
package top.melvifen.dex2jar;

import com.googlecode.d2j.converter.IR2JConverter;
import com.googlecode.d2j.dex.ClassVisitorFactory;
import com.googlecode.d2j.dex.Dex2Asm;
import com.googlecode.d2j.dex.Dex2AsmTools;
import com.googlecode.d2j.dex.ExDex2Asm;
import com.googlecode.d2j.dex.LambadaNameSafeClassAdapter;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.reader.BaseDexFileReader;
import com.googlecode.d2j.reader.DexFileReader;
import com.googlecode.d2j.reader.MultiDexFileReader;
import com.googlecode.dex2jar.ir.IrMethod;
import com.googlecode.dex2jar.ir.stmt.LabelStmt;
import com.googlecode.dex2jar.ir.stmt.Stmt;
import com.googlecode.dex2jar.tools.BaksmaliBaseDexExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class Dex2JarPartlyCmd {
    /**
     * Holds the internal name of every class file written, summed over all dex files in one run
     * and never cleared; main compares its size with the number of requested classes.
     */
    static List<String> foundClasses = new ArrayList<>();
    public static void main(String[] args) throws IOException {
        boolean ignoreCase = false;
        boolean inClasses = false;
        boolean inOutput = false;
        List<String> filePaths = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        String outputDir = null;
        // Arguments are read in one pass as three phases: file paths, then class names after
        // --classes, then the output directory after --output. Any other dash argument is ignored
        // silently.
        for (String s : args) {
            if (s.startsWith("-")) {
                // Ignore-case counts only before the first file path, so names seen later are
                // already lowercased when stored.
                if (filePaths.isEmpty() && (s.equals("--ignore-case") || s.equals("-i"))) {
                    ignoreCase = true;
                }
                // --classes needs at least one file path before it, and --output needs at least
                // one class before it; otherwise the flag is dropped and later words stay in the
                // earlier phase.
                if (!filePaths.isEmpty() && (s.equals("--classes") || s.equals("-c"))) {
                    inClasses = true;
                }
                if (!classes.isEmpty() && (s.equals("--output") || s.equals("-o"))) {
                    inOutput = true;
                }
            } else {
                if (!inClasses) {
                    filePaths.add(s);
                } else if (!inOutput) {
                    classes.add(ignoreCase ? s.toLowerCase() : s);
                } else {
                    // Each word after --output replaces the previous one, so the last one wins.
                    outputDir = s;
                }
            }
        }
        if (filePaths.isEmpty() || classes.isEmpty() || outputDir == null) {
            System.out.println("Usage: d2j-dex2jar-partly [option] <classes1.dex> [classes2.dex] [...] --classes <class1> [class2] [class3] [...] --output <output directory>");
            System.out.println("<classX> means class file path without ext, * for all classes. For example:");
            System.out.println("  org.example.MyClass -> org/example/MyClass");
            System.out.println("  org.example.MyClass$SubClass -> org/example/MyClass$SubClass");
            System.out.println("Options:");
            System.out.println("  --ignore-case\tIgnore case");
            return;
        }
        // A copy is needed because ignoreCase is reassigned in the loop above, so it is not
        // effectively final and cannot be used inside the lambdas.
        boolean finalIgnoreCase = ignoreCase;
        Path outputPath = new File(outputDir).toPath();
        for (String filePath : filePaths) {
            BaseDexFileReader reader = MultiDexFileReader.open(Files.readAllBytes(new File(filePath).toPath()));
            // Dex class names are descriptors: "Lorg/example/MyClass;" has its first and last
            // characters cut, giving "org/example/MyClass", the form users type.
            if (reader.getClassNames().stream().noneMatch(entry -> {
                String s = entry.substring(1, entry.length() - 1);
                return classes.contains("*") || classes.contains(finalIgnoreCase ? s.toLowerCase() : s);
            })) {
                System.out.println("Skip " + filePath + " because no any target classes found");
                continue;
            }
            System.out.println("Starting read " + filePath + "...");
            doTranslate(reader, outputPath, classes, ignoreCase);
            System.gc();
            // Without a wildcard, later dex files are skipped once the written count reaches the
            // requested count. For example, with two classes requested, the loop stops after the
            // file that writes the second class.
            if (!classes.contains("*") && foundClasses.size() >= classes.size()) break;
        }
        System.out.println();
        if (!classes.contains("*") && foundClasses.size() < classes.size()) {
            // Under ignore-case the requested names are lowercase but foundClasses holds names in
            // their original case, so equalsIgnoreCase is needed to match them.
            classes.removeIf(name -> finalIgnoreCase ?
                    foundClasses.stream().anyMatch(foundName -> foundName.equalsIgnoreCase(name))
            : foundClasses.contains(name));
            System.out.println("Done. " + classes.size() + " class(es) not found:");
            for (String className : classes) {
                System.out.println("! " + className);
            }
        } else {
            System.out.println("Done. " + foundClasses.size() + " class(es) found.");
        }
    }

    /**
     * @param reader
     *            dex reader
     * @param dist
     *            destination directory
     * @param classes
     *            target class names
     * @param ignoreCase
     *            compare class names ignoring case
     */
    private static void doTranslate(final BaseDexFileReader reader, final Path dist,
                List<String> classes, boolean ignoreCase) {
        // The one handler receives read errors, ASM write errors and conversion errors for this
        // dex file.
        final BaksmaliBaseDexExceptionHandler exceptionHandler = new BaksmaliBaseDexExceptionHandler();
        int readerFlags = DexFileReader.SKIP_DEBUG;
        // Used as a bit mask. With the value 8, the tests for 2 and 4 in optimize are false, and
        // the test for 8 in ir2j is true.
        int optimizeFlags = 8;
        DexFileNode fileNode = new DexFileNode();
        try {
            // The whole file is parsed, even though only some classes are converted later. Read
            // errors are reported to the handler instead of stopping the run.
            reader.accept(fileNode, readerFlags | DexFileReader.IGNORE_READ_EXCEPTION);
        } catch(Exception ex) {
            exceptionHandler.handleFileException(ex);
        }

        ClassVisitorFactory cvf = new ClassVisitorFactory() {
            @Override
            public ClassVisitor create(final String name) {
                // Each class gets its own ClassWriter, and COMPUTE_MAXS makes ASM work out the
                // stack and local sizes. The bytes are taken only in visitEnd, after the full
                // class has been visited.
                final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                final LambadaNameSafeClassAdapter adapter = new LambadaNameSafeClassAdapter(cw, false);
                return new ClassVisitor(Opcodes.ASM9, adapter) {
                    @Override
                    public void visitEnd() {
                        super.visitEnd();
                        String className = adapter.getClassName();
                        final byte[] data;
                        try {
                            data = cw.toByteArray();
                        } catch (Exception e) {
                            System.err.printf("ASM fail to generate .class file: %s%n", className);
                            exceptionHandler.handleFileException(e);
                            return;
                        }
                        try {
                            // The target path is normalised and checked against the normalised
                            // output directory. A class name such as "../x" would resolve outside
                            // it, so that class is reported and not written.
                            Path base = dist.toAbsolutePath().normalize();
                            Path dist2 = base.resolve(className + ".class").normalize();
                            if (!dist2.startsWith(base)) {
                                System.err.printf("Class file path is outside of output directory: %s%n", className);
                                return;
                            }
                            Path parent = dist2.getParent();
                            if (parent != null && !Files.exists(parent)) {
                                Files.createDirectories(parent);
                            }
                            Files.write(dist2, data);
                            // A class is added to foundClasses only after its file is written, so
                            // classes that fail to write are listed as not found.
                            foundClasses.add(className);
                            System.out.println("Class found ( " + foundClasses.size() + "/" + classes.size() + " ): " + className + ".class");
                        } catch (IOException e) {
                            e.printStackTrace(System.err);
                        }
                    }
                };
            }
        };

        // A subclass of ExDex2Asm overrides the per-method conversion, the IR optimisation
        // sequence and the IR-to-bytecode step.
        Dex2Asm dex2Asm = new ExDex2Asm(exceptionHandler) {
            @Override
            public void convertCode(DexMethodNode methodNode, MethodVisitor mv, Dex2Asm.ClzCtx clzCtx) {
                // skip static init blocks when code is not read
                if ((readerFlags & DexFileReader.SKIP_CODE) != 0) {
                    if (methodNode.method.getName().equals("<clinit>")) {
                        return;
                    }
                }
                super.convertCode(methodNode, mv, clzCtx);
            }

            @Override
            public void optimize(IrMethod irMethod) {
                {
                    T_CLEAN_LABEL.transform(irMethod);

                    if(0!=(optimizeFlags & 2)){
                    }

                    T_DEAD_CODE.transform(irMethod);
                    T_REMOVE_LOCAL.transform(irMethod);

                    T_REMOVE_CONST.transform(irMethod);
                    T_ZERO.transform(irMethod);
                    // When the NPE transformer reports a change, dead-code, local and constant
                    // cleanup run again on the changed IR.
                    if (T_NPE.transformReportChanged(irMethod)) {
                        T_DEAD_CODE.transform(irMethod);
                        T_REMOVE_LOCAL.transform(irMethod);
                        T_REMOVE_CONST.transform(irMethod);
                    }

                    T_NEW.transform(irMethod);
                    T_FILL_ARRAY.transform(irMethod);
                    T_AGG.transform(irMethod);
                    T_MULTI_ARRAY.transform(irMethod);

                    T_VOID_INVOKE.transform(irMethod);
                }

                // print the IR with numbered labels
                if (0 != (optimizeFlags & 4)) {
                    // The IR is printed only when bit 4 is set in optimizeFlags.
                    int i = 0;
                    for (Stmt st : irMethod.stmts) {
                        if (st.st == Stmt.ST.LABEL) {
                            LabelStmt stmt = (LabelStmt) st;
                            stmt.displayName = "L" + (i++);
                        }
                    }
                    System.out.println(irMethod);
                }
                {
                    // This last group runs right before ir2j, which writes bytecode from the
                    // typed, register-assigned IR it leaves behind.
                    T_DEAD_CODE.transform(irMethod);
                    T_REMOVE_LOCAL.transform(irMethod);

                    T_REMOVE_CONST.transform(irMethod);
                    T_TYPE.transform(irMethod);
                    T_UNSSA.transform(irMethod);
                    T_IR_2_J_REG_ASSIGN.transform(irMethod);
                    T_TRIM_EX.transform(irMethod);
                }
            }

            @Override
            public void ir2j(IrMethod irMethod, MethodVisitor mv, Dex2Asm.ClzCtx clzCtx) {
                // Synchronized optimisation is on because bit 8 is set in optimizeFlags. Output
                // goes straight to the method visitor that the class writer supplied.
                new IR2JConverter().
                        optimizeSynchronized(0 != (8 & optimizeFlags)).
                        clzCtx(clzCtx).
                        ir(irMethod).
                        asm(mv).
                        convert();
            }

        };

        // Only requested classes are converted, and the writer callback records them in
        // foundClasses as they are written.
        convertDex(dex2Asm, fileNode, cvf, classes, ignoreCase);
    }

    /**
     * Nothing happens when the dex node has no class list.
     */
    public static void convertDex(Dex2Asm inst, DexFileNode fileNode, ClassVisitorFactory cvf, List<String> classes, boolean ignoreCase) {
        if (fileNode.clzs != null) {
            // Class information is gathered from every class in the file, not just the selected
            // ones, so each converted class can see the others defined in the same dex.
            Map classesInfo = Dex2AsmTools.collectClzInfo(fileNode);
            for (DexClassNode classNode : fileNode.clzs) {
                String className = classNode.className.substring(1, classNode.className.length() - 1);
                // Matching follows main: the descriptor is stripped, and it is lowercased under
                // ignore-case before the lookup.
                if (classes.contains("*") || classes.contains(ignoreCase ? className.toLowerCase() : className)) {
                    inst.convertClass(fileNode, classNode, cvf, classesInfo);
                }
            }
        }
    }
}
