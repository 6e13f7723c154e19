/*
 * Prepares Android resources for JVM tests in one pass. main walks the AARs in name order, sends
 * each classes.jar through unzipJar into one shared classes tree, collects each manifest's package
 * attribute, and copies res/ files, rewriting values files with fixValues. The collected packages
 * and resource folders then become arguments to a single aapt run. That run must succeed before
 * the properties file is written, because the file points at the app.ap_ that aapt produces.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (generate-sources): unpacks each AAR's classes.jar into target/classes and its res/ into a
 * folder of its own, runs Debian's aapt to make app.R and the resource package, and writes Robolectric's
 * test_config.properties. Arguments: aars=DIR target=DIR.
 */
public class AndroidResources {
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        // Each argument splits at its first '=', so "aars=a=b" gives key aars and value "a=b". An
        // argument without '=' throws StringIndexOutOfBoundsException.
        for (String a : args) opts.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        Path aars = Paths.get(opts.get("aars")).toAbsolutePath();
        Path target = Paths.get(opts.get("target")).toAbsolutePath();
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting by name makes the order of the -S folders, and which jar's copy of a shared
        // class survives, the same on every run.
        Arrays.sort(files);
        for (File aar : files) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            // Each AAR gets its own folder under aar-res, so same-named resource files from
            // different libraries never overwrite each other.
            Path resOut = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    if (e.getName().equals("classes.jar")) {
                        unzipJar(zip.getInputStream(e), classes);
                    } else if (e.getName().equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        // Only the first package attribute found counts, and a manifest without
                        // one adds no extra package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    } else if (e.getName().startsWith("res/")) {
                        Path out = resOut.resolve(e.getName());
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // The prefix also matches qualified folders such as res/values-v21, so
                        // those files are rewritten as well.
                        if (e.getName().startsWith("res/values")) data = fixValues(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    }
                }
            }
            // Only AARs that actually held res/ files contribute an -S folder.
            if (Files.isDirectory(resOut.resolve("res"))) resDirs.add(resOut.resolve("res").toString());
        }

        Path project = target.getParent();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-A", project.resolve("src/main/assets").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "--custom-package", "app",
                "--extra-packages", String.join(":", packages),
                "-F", target.resolve("app.ap_").toString()));
        // inheritIO sends aapt's output to the build log, and a non-zero exit stops the build
        // here.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric looks for com/android/tools/test_config.properties on the test classpath.
        // These keys name the manifest, the resource package and the R package it should use.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("app.ap_") + "\n"
                + "android_custom_package=app\n");
    }

    private static void unzipJar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            // Files.copy reads only up to the end of the current entry, because ZipInputStream
            // stops there. REPLACE_EXISTING lets a later jar overwrite a same-named class from an
            // earlier one.
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt 1 reads neither {@code <id name="x"/>} nor the {@code android:lStar} attribute. */
    private static String fixValues(String xml) {
        // For example, <id name="toolbar"/> becomes <item name="toolbar" type="id"/>. Only
        // self-closing tags with name as the first attribute match, and the lStar declaration is
        // dropped only in its self-closing form.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }
}
