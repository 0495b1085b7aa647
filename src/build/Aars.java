/*
 * Merges AAR libraries into the build. It walks the sorted archives under target/aar, unpacks each
 * embedded jar into the shared target/classes tree, and extracts and patches each archive's res
 * files into its own folder under target/aar-res. It also collects the manifest package names,
 * then runs one aapt call over everything, writing R sources and resources.ap_.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/** Build step: puts each AAR's classes into target/classes and links all resources with Debian's aapt. */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]), classes = target.resolve("classes"), resDirs = target.resolve("aar-res");
        // With several -S folders, aapt takes the leftmost match on a clash, so the app's own res,
        // listed first, overrides any AAR's; -m with -J writes R.java into package folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        Set<String> packages = new TreeSet<>();
        File[] aars = target.resolve("aar").toFile().listFiles();
        // listFiles gives no set order; sorting fixes both which jar's class wins an overwrite and
        // the order of the -S folders.
        Arrays.sort(aars);
        for (File aar : aars) {
            Path res = resDirs.resolve(aar.getName().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    // && binds tighter than ||, so this matches classes.jar or any jar under
                    // libs/.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/") && !e.isDirectory()) {
                        Path out = res.resolve(name);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (name.endsWith(".xml")) {
                            // For example, <id name="foo" /> becomes <item type="id" name="foo"/>;
                            // with (?m), ^ and $ match per line, so only a line naming
                            // android:lStar is blanked.
                            String xml = new String(data, "UTF-8")
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("(?m)^.*android:lStar.*$", "");
                            data = xml.getBytes("UTF-8");
                        }
                        Files.write(out, data);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) {
                cmd.add("-S");
                cmd.add(res.resolve("res").toString());
            }
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        // Packages are joined with colons, e.g. {a.b, c.d} gives "a.b:c.d", so aapt also writes an
        // R class for each library package.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    private static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
