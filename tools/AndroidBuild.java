/*
 * Builds the Android resources that the tests need from the project and its dependency AARs, using
 * aapt. main reads the two AAR lists and unpacks each AAR. It gathers macros from every library
 * res tree before rewriting any of them, then runs aapt over the app res and the rewritten library
 * res directories. The R.txt that aapt writes is read once and passed to both the R.java check and
 * the library R writer. base, target and framework are set by main before anything else runs, and
 * every later step reads them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (generate-sources): unpacks the AARs, compiles all resources with
 * Debian's aapt into the resource APK that Robolectric reads, checks the committed R.java against
 * the ids aapt gave, writes R classes for the library packages and Robolectric's test config.
 *
 * <p>Arguments: base=&lt;project dir&gt; target=&lt;build dir&gt; framework=&lt;framework-res.apk&gt;.
 */
public class AndroidBuild {
    /**
     * The app's own package: libraries that declare it get no generated R, and it is written as
     * Robolectric's custom package.
     */
    private static final String APP_PACKAGE = "com.ixreno.debugger";
    /**
     * Highest qualifier version kept, so rewriteRes skips a directory such as values-v31 but
     * copies values-v29.
     */
    private static final int MAX_API = 29;

    /**
     * Set once by main from the arguments and shared by every step below.
     */
    private static Path base;
    private static Path target;
    private static Path framework;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        // Each argument is split at its first '=', so a value may itself contain '='; a repeated
        // key keeps its last value.
        for (String a : args) opts.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        base = Paths.get(opts.get("base"));
        target = Paths.get(opts.get("target"));
        framework = Paths.get(opts.get("framework"));

        List<Path> runtime = aarList("aars-runtime.txt");
        List<Path> test = aarList("aars-test.txt");
        // An AAR on both lists counts as runtime only, so its classes are unpacked once and its
        // resources reach aapt.
        test.removeAll(runtime);

        // Read before any rewrite, because rewriteRes drops android: attributes whose names are
        // not in this set.
        Set<String> frameworkAttrs = frameworkAttrs();
        Map<String, String> macros = new HashMap<>();
        List<Library> libraries = new ArrayList<>();
        for (Path aar : runtime) libraries.add(unpack(aar, target.resolve("classes")));
        // Test AARs contribute only classes; their res and R.txt are never used.
        for (Path aar : test) unpack(aar, target.resolve("test-classes"));
        // All macros are collected before any rewrite, so an @macro reference can resolve to a
        // definition in another library; on a duplicate name the later library wins.
        for (Library lib : libraries) if (lib.res != null) collectMacros(lib.res, macros);
        for (Library lib : libraries) if (lib.res != null) lib.res = rewriteRes(lib, frameworkAttrs, macros);

        Path gen = target.resolve("aapt");
        deleteTree(gen);
        Files.createDirectories(gen.resolve("java"));
        Path apk = target.resolve("robolectric/resources.ap_");
        Files.createDirectories(apk.getParent());
        // -m makes aapt create package directories under the -J path, and --auto-add-overlay lets
        // the extra -S directories add resources of their own.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Library lib : libraries) {
            if (lib.res != null) {
                cmd.add("-S");
                cmd.add(lib.res.toString());
            }
        }
        cmd.addAll(List.of("-F", apk.toString(), "-J", gen.resolve("java").toString(),
                "--output-text-symbols", gen.toString()));
        // inheritIO sends aapt's messages to the build log; only its exit status is checked.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) fail("aapt failed");

        // Holds the ids aapt assigned to every resource, app and library alike.
        Map<String, String> finalIds = readSymbols(gen.resolve("R.txt"));
        checkAppR(finalIds);
        writeLibraryR(libraries, finalIds);
        writeTestConfig(apk);
    }

    /**
     * Exits the JVM directly, so no exception reaches the caller and nothing after the call runs.
     */
    private static void fail(String message) {
        System.err.println("[AndroidBuild] " + message);
        System.exit(1);
    }

    /**
     * The file in target holds paths joined by the platform path separator; a blank file gives an
     * empty list.
     */
    private static List<Path> aarList(String name) throws IOException {
        List<Path> list = new ArrayList<>();
        String text = Files.readString(target.resolve(name)).trim();
        if (text.isEmpty()) return list;
        for (String s : text.split(java.io.File.pathSeparator)) list.add(Paths.get(s));
        return list;
    }

    /**
     * Where one unpacked AAR left its parts. pkg, res and rTxt stay null when the manifest has no
     * package attribute or the AAR has no res directory or R.txt. main later points res at the
     * rewritten copy.
     */
    private static final class Library {
        String pkg;
        Path res;
        Path rTxt;
        String name;
    }

    /** Unpacks one AAR: its classes go into classesDir, its res/, R.txt and manifest stay aside. */
    private static Library unpack(Path aar, Path classesDir) throws IOException {
        Library lib = new Library();
        // The file name without .aar names both the unpack directory and the rewritten res
        // directory.
        lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar/" + lib.name);
        // Cleared first so that no files from an earlier run remain beside the fresh contents.
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir, name -> true);
        Path classes = dir.resolve("classes.jar");
        Files.createDirectories(classesDir);
        // Only .class entries of the jars are merged into classesDir; other jar entries are not
        // extracted.
        if (Files.exists(classes)) unzip(Files.newInputStream(classes), classesDir, n -> n.endsWith(".class"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> jars = Files.list(libs)) {
                for (Path jar : (Iterable<Path>) jars::iterator) {
                    if (jar.toString().endsWith(".jar")) {
                        unzip(Files.newInputStream(jar), classesDir, n -> n.endsWith(".class"));
                    }
                }
            }
        }
        // The package comes from the first package="..." found anywhere in the manifest text,
        // without parsing the XML.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        lib.pkg = m.find() ? m.group(1) : null;
        if (Files.isDirectory(dir.resolve("res"))) lib.res = dir.resolve("res");
        if (Files.exists(dir.resolve("R.txt"))) lib.rTxt = dir.resolve("R.txt");
        return lib;
    }

    /**
     * Streams each kept file entry straight to disk under dir and creates parent directories as
     * needed.
     */
    private static void unzip(InputStream in, Path dir, java.util.function.Predicate<String> keep)
            throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                // Normalizing and then checking startsWith skips any entry whose name, such as
                // ../x, would resolve outside dir.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, because ZipInputStream ends the stream at
                // the entry boundary.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Names of the attributes that the framework-res.apk given to aapt defines. */
    private static Set<String> frameworkAttrs() throws Exception {
        // stderr is merged into the one stream that is read. The exit status is ignored; only an
        // empty result fails.
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework.toString())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Set<String> attrs = new HashSet<>();
        // Only attr entries in package 0x01, the framework package, are taken; the name is
        // captured up to the colon.
        Matcher m = Pattern.compile("spec resource 0x01[0-9a-f]+ android:attr/([A-Za-z0-9_]+):").matcher(out);
        while (m.find()) attrs.add(m.group(1));
        if (attrs.isEmpty()) fail("no framework attributes read from " + framework);
        return attrs;
    }

    /**
     * Matches a macro whose body has no nested tags; the trimmed body becomes the value.
     */
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    private static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        // Searches every XML file at any depth below res.
        for (Path f : xmlFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /** Copies a library's res/ with the rewrites that aapt v1 needs. */
    private static Path rewriteRes(Library lib, Set<String> frameworkAttrs, Map<String, String> macros)
            throws IOException {
        Path out = target.resolve("aar-res/" + lib.name);
        deleteTree(out);
        // Matches a version qualifier followed by another qualifier or the end of the name, such
        // as -v31 in values-v31.
        Pattern version = Pattern.compile("-v(\\d+)(-|$)");
        try (Stream<Path> dirs = Files.list(lib.res)) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                String dirName = dir.getFileName().toString();
                Matcher v = version.matcher(dirName);
                // values-v31 gives 31 > 29 and is skipped whole; a directory without -vN is always
                // kept.
                if (v.find() && Integer.parseInt(v.group(1)) > MAX_API) continue;
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        Path dest = out.resolve(dirName).resolve(f.getFileName().toString());
                        Files.createDirectories(dest.getParent());
                        // Non-XML files, such as images, are copied unchanged.
                        if (!f.toString().endsWith(".xml")) {
                            Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                            continue;
                        }
                        String text = Files.readString(f);
                        // Definitions are removed, then each @macro/name is replaced by its
                        // collected value; an unknown name stays as written.
                        text = MACRO.matcher(text).replaceAll("");
                        Matcher mu = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                        StringBuilder sb = new StringBuilder();
                        while (mu.find()) {
                            String value = macros.get(mu.group(1));
                            // quoteReplacement keeps $ or \ in a macro value literal.
                            mu.appendReplacement(sb, Matcher.quoteReplacement(value == null ? mu.group() : value));
                        }
                        mu.appendTail(sb);
                        text = sb.toString();
                        // <id name="x"/> becomes <item type="id" name="x"/>.
                        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        // Only dimens whose value ends in %, such as 50%, become generic items;
                        // other dimens stay unchanged.
                        text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                "<item type=\"dimen\" name=\"$1\">$2</item>");
                        // format is stripped from redeclared android: attributes, whether it
                        // follows name here or precedes it on the next line.
                        text = text.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                        text = text.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                        // In layouts every plain @id/ reference becomes @+id/, so an id first used
                        // there is created rather than required elsewhere.
                        if (dirName.startsWith("layout")) text = text.replace("\"@id/", "\"@+id/");
                        // Three passes remove unknown android: attributes on elements, style items
                        // and attr declarations; android:foo="1" vanishes when foo is not a
                        // framework attribute.
                        text = dropUnknown(text, "\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"", frameworkAttrs);
                        text = dropUnknown(text, "<item name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>", frameworkAttrs);
                        text = dropUnknown(text, "<attr name=\"android:([A-Za-z0-9_]+)\"\\s*/>", frameworkAttrs);
                        Files.writeString(dest, text);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Group 1 of regex must capture the attribute name; each match stays verbatim when the name is
     * known and is replaced by nothing otherwise.
     */
    private static String dropUnknown(String text, String regex, Set<String> known) {
        Matcher m = Pattern.compile(regex).matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(known.contains(m.group(1)) ? m.group() : ""));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static List<Path> xmlFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            List<Path> list = new ArrayList<>();
            // The list is filled before the try block closes the walk stream.
            s.filter(f -> f.toString().endsWith(".xml")).forEach(list::add);
            return list;
        }
    }

    /** "type name" -> value, for the int entries of an R.txt. */
    private static Map<String, String> readSymbols(Path rTxt) throws IOException {
        // Splits at most four ways: "int id toolbar 0x7f0a0012" gives key "id toolbar" and value
        // 0x7f0a0012, while int[] lines and styleable index lines are skipped.
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4 && parts[0].equals("int") && !parts[1].equals("styleable")) {
                ids.put(parts[1] + " " + parts[2], parts[3].trim());
            }
        }
        return ids;
    }

    /** Every resource the app defines must have the id that the committed R.java gives it. */
    private static void checkAppR(Map<String, String> finalIds) throws IOException {
        String r = Files.readString(base.resolve("src/main/java/com/ixreno/debugger/R.java"));
        // A class body runs from its header to the first following line that holds exactly four
        // spaces and a closing brace; DOTALL lets it span lines.
        Matcher cls = Pattern.compile("class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(r);
        List<String> wrong = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        while (cls.find()) {
            // Only decimal int constants are compared, keyed as class plus field name, the same
            // form readSymbols builds.
            Matcher f = Pattern.compile("int (\\w+) = (\\d+);").matcher(cls.group(2));
            while (f.find()) {
                String key = cls.group(1) + " " + f.group(1);
                String aapt = finalIds.get(key);
                if (aapt == null) missing.add(key);
                else if (Long.decode(aapt).intValue() != Integer.parseInt(f.group(2))) {
                    wrong.add(key + ": R.java " + f.group(2) + ", aapt " + Long.decode(aapt));
                }
            }
        }
        // Names absent from aapt output only print a notice; a differing id fails the build.
        if (!missing.isEmpty()) System.out.println("[AndroidBuild] not defined yet: " + missing);
        if (!wrong.isEmpty()) fail("resource ids differ from R.java: " + wrong);
    }

    /** Writes each library package's R with the final ids; styleables re-sorted by final id. */
    private static void writeLibraryR(List<Library> libraries, Map<String, String> finalIds) throws IOException {
        Path out = target.resolve("generated-sources/library-r");
        deleteTree(out);
        // Package, then type, then field, then value: the TreeMaps sort packages and types, and
        // LinkedHashMap keeps R.txt field order. Libraries that share a package merge into one R.
        Map<String, Map<String, Map<String, String>>> packages = new TreeMap<>();
        for (Library lib : libraries) {
            // Skipped when there is no R.txt or package, or when the package is the app's own.
            if (lib.rTxt == null || lib.pkg == null || lib.pkg.equals(APP_PACKAGE)) continue;
            Map<String, Map<String, String>> types = packages.computeIfAbsent(lib.pkg, k -> new TreeMap<>());
            List<String> lines = Files.readAllLines(lib.rTxt);
            for (int i = 0; i < lines.size(); i++) {
                String[] parts = lines.get(i).split(" ", 4);
                if (parts.length < 4) continue;
                Map<String, String> fields = types.computeIfAbsent(parts[1], k -> new LinkedHashMap<>());
                if (parts[0].equals("int[]")) {
                    // AAR R.txt files give app attributes as 0x0: the final id is looked up by the
                    // attribute name that each index field carries; framework ids stay.
                    String body = parts[3].replaceAll("[{}\\s]", "");
                    // An empty "{ }" gives a styleable with no entries.
                    String[] old = body.isEmpty() ? new String[0] : body.split(",");
                    long[] ids = new long[old.length];
                    List<String> children = new ArrayList<>();
                    // The int styleable lines after an int[] line are its index fields. The scan
                    // stops at the first other line, and i advances so the outer loop does not
                    // read them again.
                    for (int j = i + 1; j < lines.size(); j++) {
                        String[] child = lines.get(j).split(" ", 4);
                        if (child.length < 4 || !child[0].equals("int") || !child[1].equals("styleable")) break;
                        int index = Integer.parseInt(child[3].trim());
                        long id = Long.decode(old[index]);
                        // Ids whose top byte is 0x01 are framework attributes and keep their
                        // value.
                        if ((id >>> 24) != 0x01) {
                            // The name is the child field minus the styleable name and underscore:
                            // in styleable Foo, Foo_bar looks up "attr bar"; an undefined
                            // attribute becomes 0.
                            String v = finalIds.get("attr " + child[2].substring(parts[2].length() + 1));
                            id = v == null ? 0 : Long.decode(v);
                        }
                        ids[index] = id;
                        children.add(child[2] + " " + index);
                        i = j;
                    }
                    Integer[] order = new Integer[old.length];
                    for (int k = 0; k < order.length; k++) order[k] = k;
                    // Indexes are sorted by final id, and the sort is stable for equal ids. With
                    // ids {0x7f010002, 0x01010000}, the array becomes { 0x01010000, 0x7f010002 }
                    // and old index 0 gets new index 1.
                    java.util.Arrays.sort(order, Comparator.comparingLong(k -> ids[k]));
                    int[] newIndex = new int[old.length];
                    StringBuilder arr = new StringBuilder("{ ");
                    for (int k = 0; k < order.length; k++) {
                        newIndex[order[k]] = k;
                        arr.append(k == 0 ? "" : ", ").append(String.format("0x%08x", ids[order[k]]));
                    }
                    fields.put("int[] " + parts[2], arr.append(" }").toString());
                    for (String child : children) {
                        String[] c = child.split(" ");
                        fields.put("int " + c[0], String.valueOf(newIndex[Integer.parseInt(c[1])]));
                    }
                } else if (!parts[1].equals("styleable")) {
                    String v = finalIds.get(parts[1] + " " + parts[2]);
                    fields.put("int " + parts[2], v == null ? "0" : v);
                }
            }
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> pkg : packages.entrySet()) {
            // Every field is written as public static with the declaration taken from its key,
            // such as "int[] Foo".
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : pkg.getValue().entrySet()) {
                src.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : type.getValue().entrySet()) {
                    src.append("        public static ").append(f.getKey()).append(" = ")
                            .append(f.getValue()).append(";\n");
                }
                src.append("    }\n");
            }
            src.append("}\n");
            Path file = out.resolve(pkg.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
        }
    }

    private static void writeTestConfig(Path apk) throws IOException {
        // Robolectric reads test_config.properties from the test classpath under
        // com/android/tools.
        Path file = target.resolve("generated-test-resources/robolectric/com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            List<Path> all = new ArrayList<>();
            s.forEach(all::add);
            // Reverse order puts every child before its parent, so each directory is empty when it
            // is deleted.
            all.sort(Comparator.reverseOrder());
            for (Path p : all) Files.delete(p);
        }
    }
}
