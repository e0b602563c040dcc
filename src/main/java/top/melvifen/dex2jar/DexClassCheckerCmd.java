/*
 * Lists which of the given class descriptors exist in a single dex file. Descriptors are matched
 * in their full "L...;" form, and "*" matches every class.
 */
package top.melvifen.dex2jar;

import com.googlecode.d2j.reader.BaseDexFileReader;
import com.googlecode.d2j.reader.MultiDexFileReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DexClassCheckerCmd {
    public static void main(String[] args) throws IOException {
        boolean ignoreCase = false;
        String filePath = null;
        List<String> classes = new ArrayList<>();
        // Options are read only before the file path, and "-i" is the only one recognised. Every
        // word after the path is a class name, including words that start with a dash.
        for (String s : args) {
            if (filePath == null) {
                if (s.startsWith("-")) {
                    if (s.equals("-i")) ignoreCase = true;
                } else {
                    filePath = s;
                }
            } else {
                classes.add(ignoreCase ? s.toLowerCase() : s);
            }
        }
        if (filePath == null || classes.isEmpty()) {
            System.out.println("Usage: d2j-class-checker [option] <classes.dex> <class1> [class2] [class3] [...]");
            System.out.println("<classX> means class signature, * for all classes. For example:");
            System.out.println("  org.example.MyClass -> Lorg/example/MyClass;");
            System.out.println("  org.example.MyClass$SubClass -> Lorg/example/MyClass$SubClass;");
            System.out.println("Options:");
            System.out.println(" -i\tIgnore case");
            return;
        }
        BaseDexFileReader reader = MultiDexFileReader.open(Files.readAllBytes(new File(filePath).toPath()));
        List<String> result = new ArrayList<>();
        for (String className : reader.getClassNames()) {
            // Names from the dex are lowercased only for comparison. The matches are stored and
            // printed in their original case.
            if (classes.contains(ignoreCase ? className.toLowerCase() : className) || classes.contains("*")) {
                result.add(className);
            }
        }
        if (result.isEmpty()) {
            System.out.println("Nothing found");
        } else {
            for (String className : result) {
                System.out.println("Found class: " + className);
            }
        }
    }
}
