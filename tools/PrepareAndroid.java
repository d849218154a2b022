/*
 * Turns the .aar files Maven placed in target/aar-test into class files and Android resources for
 * a plain JVM test run. Only aars listed in target/aar-test are processed; one whose file name is
 * also in target/aar counts as runtime, and an aar found only in target/aar is never unpacked.
 * Runtime aars send their classes to target/classes, and only they contribute res trees and
 * manifest packages. These resources feed a single aapt run that writes R sources and
 * resources.ap_. The properties file written last points Robolectric at that output and at the
 * project manifest.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven at generate-sources: unpacks the .aar libraries that Maven copied into
 * target/aar (and target/aar-test), puts their classes into target/classes (test-only aars into
 * target/test-classes), runs Debian's aapt once to make R for the SDK and every aar package, and
 * writes Robolectric's test_config.properties.
 * Usage: java tools/PrepareAndroid.java <project dir> <target dir>
 */
public class PrepareAndroid {
    /**
     * Captures the manifest's package attribute value; only the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    /**
     * Matches only the self-closing form with name as the sole attribute, for example <id
     * name="x"/>.
     */
    private static final Pattern BARE_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory and args[1] the target directory; if either is missing
        // the program throws.
        Path project = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path unpacked = Files.createDirectories(target.resolve("aar-unpacked"));

        // TreeSets keep aar names and packages sorted, so the unpack order and the
        // --extra-packages value are the same on every run.
        TreeSet<String> runtimeAars = list(target.resolve("aar"));
        List<String> resDirs = new ArrayList<>();
        TreeSet<String> packages = new TreeSet<>();
        for (String name : list(target.resolve("aar-test"))) {
            boolean runtime = runtimeAars.contains(name);
            // For example, foo-1.0.aar is unpacked into aar-unpacked/foo-1.0.
            Path dir = unpacked.resolve(name.replaceAll("\\.aar$", ""));
            unzip(target.resolve("aar-test").resolve(name), dir);
            Path into = runtime ? classes : testClasses;
            Path classesJar = dir.resolve("classes.jar");
            if (Files.exists(classesJar)) unzipClasses(classesJar, into);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> jars = Files.list(libs)) {
                    for (Path jar : (Iterable<Path>) jars::iterator) {
                        if (jar.toString().endsWith(".jar")) unzipClasses(jar, into);
                    }
                }
            }
            // Test-only aars supply classes alone; their resources and packages never reach aapt.
            if (!runtime) continue;
            Path res = dir.resolve("res");
            // A res tree holding only directories is skipped.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixBareIds(res);
                resDirs.add(res.toString());
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            // A package is added only when its aar actually supplied resources, so
            // --extra-packages names only packages that have resources in this run.
            if (Files.exists(manifest) && Files.isDirectory(res) && hasFiles(res)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
                if (m.find()) packages.add(m.group(1));
            }
        }

        Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
        Path apk = target.resolve("android/resources.ap_");
        Files.createDirectories(apk.getParent());
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        // -m with -J writes the R sources into gen, and -F writes the packaged resources.
        // --non-constant-id keeps R fields from being compile-time constants. --auto-add-overlay
        // lets the later -S directories add new resources, while the project's res, listed first,
        // takes precedence on clashes.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", apk.toString(), "-S", project.resolve("src/main/res").toString()));
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        // Any nonzero exit stops the build with the full command in the message; aapt's own output
        // goes to the build log through inheritIO.
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);

        // Robolectric finds this file at com/android/tools on the classpath, and writing it under
        // test-classes puts it on the test classpath.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"))
                .resolve("test_config.properties");
        Files.writeString(config,
                "android_resource_apk=" + apk + "\n"
                        + "android_merged_manifest=" + manifest + "\n"
                        + "android_custom_package=kr.evmeza.santa.ads\n", StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty set when the directory does not exist, so a build with no aars still runs
     * through.
     */
    private static TreeSet<String> list(Path dir) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        if (!Files.isDirectory(dir)) return names;
        try (Stream<Path> files = Files.list(dir)) {
            files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).forEach(names::add);
        }
        return names;
    }

    /**
     * Walks the whole tree, so a file in any subdirectory counts.
     */
    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.anyMatch(Files::isRegularFile);
        }
    }

    private static void unzip(Path zip, Path into) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path out = into.resolve(entry.getName()).normalize();
                // Entries whose normalized path falls outside the target directory, such as ../x,
                // are skipped, as are directory entries; parents are created per file instead.
                if (!out.startsWith(into) || entry.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Only .class entries are copied, so jar resources and META-INF are left out; a class with the
     * same path in a later jar replaces the earlier copy.
     */
    private static void unzipClasses(Path jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                Path out = into.resolve(entry.getName()).normalize();
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads the zip stream only to the end of the current entry, so the
                // loop can go straight on to the next one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Debian's aapt rejects {@code <id name="x"/>} in values files; it reads the item form. */
    private static void fixBareIds(Path res) throws IOException {
        // Rewrites only .xml files that sit directly inside values* directories, and writes a file
        // back only when a replacement actually changed it.
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.getParent().getFileName().toString().startsWith("values")
                        || !file.toString().endsWith(".xml")) continue;
                String text = Files.readString(file, StandardCharsets.UTF_8);
                String fixed = BARE_ID.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) Files.writeString(file, fixed, StandardCharsets.UTF_8);
            }
        }
    }
}
