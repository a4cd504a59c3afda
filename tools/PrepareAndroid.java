// Run by the build (exec-maven-plugin, before compiling): Maven puts no AAR on a class path, so this
// unpacks each AAR's classes into target/classes (the test AARs into target/test-classes), then
// makes R with Debian's aapt over the app's and the libraries' resources, compiles the R classes
// and writes the resource apk that Robolectric loads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path target = Path.of("target");
        // -m writes R.java into target/r (-J), and -F writes the resource package.
        // --auto-add-overlay lets resources that exist only in the later -S folders be added.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-M", "src/main/AndroidManifest.xml",
                "-J", "target/r", "-F", "target/resources.ap_", "-S", "src/main/res"));
        // TreeSet keeps the package list sorted and free of duplicates, so a package shared by two
        // libraries is added once.
        Set<String> packages = new TreeSet<>();
        for (String folder : List.of("aar", "aar/test")) {
            // Main-scope AARs unpack into target/classes, and those under aar/test into
            // target/test-classes.
            Path classes = target.resolve(folder.equals("aar") ? "classes" : "test-classes");
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve(folder), "*.aar")) {
                for (Path aar : aars) {
                    // Each library's resources get their own folder named after the AAR file, so
                    // same-named files from different libraries don't overwrite each other.
                    Path res = target.resolve("res").resolve(aar.getFileName().toString());
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        for (ZipEntry entry : Collections.list(zip.entries())) {
                            String name = entry.getName();
                            // && binds tighter than ||, so this matches classes.jar or any jar
                            // under libs/.
                            if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                                unzip(zip.getInputStream(entry), classes);
                            } else if (name.startsWith("res/") && !entry.isDirectory()) {
                                // Drops the four-character res/ prefix, keeping the type folder
                                // and the file name.
                                Path out = res.resolve(name.substring(4));
                                Files.createDirectories(out.getParent());
                                byte[] bytes = zip.getInputStream(entry).readAllBytes();
                                if (name.endsWith(".xml")) {
                                    // aapt v1 reads neither form below: ids become items, lStar goes.
                                    bytes = new String(bytes, "UTF-8")
                                            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "").getBytes("UTF-8");
                                }
                                Files.write(out, bytes);
                            }
                        }
                        ZipEntry rText = zip.getEntry("R.txt");
                        // Only main-scope libraries with a non-empty R.txt are added to the
                        // package list. A size of -1, which means unknown, also passes.
                        if (rText != null && rText.getSize() != 0 && folder.equals("aar")) {
                            String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
                            // The package attribute is taken from the library's own manifest; (?s)
                            // lets the pattern span lines.
                            packages.add(manifest.replaceAll("(?s).*package=\"([^\"]+)\".*", "$1"));
                        }
                    }
                    // A library with no res/ files adds no -S folder.
                    if (Files.isDirectory(res)) {
                        command.add("-S");
                        command.add(res.toString());
                    }
                }
            }
        }
        command.add("--extra-packages");
        // aapt joins extra package names with colons and writes an R class for each, using ids
        // from the same merged table.
        command.add(String.join(":", packages));
        Files.createDirectories(target.resolve("r"));
        // inheritIO shows aapt's output in the build log. A non-zero exit stops the build with an
        // exception.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", "target/classes"));
        // Collects every generated R.java, including those of the extra packages, for compiling
        // into target/classes.
        try (var files = Files.walk(target.resolve("r"))) {
            files.filter(path -> path.toString().endsWith(".java")).forEach(path -> javac.add(path.toString()));
        }
        // Null streams make the compiler write to System.out and System.err. A non-zero result
        // means failure.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on R");
        }
    }

    private static void unzip(InputStream jar, Path destination) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // normalize resolves .. parts, so the startsWith check skips any entry that would
                // land outside destination.
                Path out = destination.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !out.startsWith(destination)) continue;
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry. REPLACE_EXISTING
                // lets a later jar overwrite a class of the same name.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
