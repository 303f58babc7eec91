// Build step, run by Maven before compiling (argument: the project root). Unpacks the classes of
// each AAR that copy-dependencies left in target/aar into target/classes, collects their res/,
// runs Debian's aapt over the app's, Capacitor's and the AARs' resources (R sources and the
// resource apk), and writes the class-path file through which Robolectric reads the app.
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidPrep {
  public static void main(String[] args) throws Exception {
    // The root must be the first argument, and running without one throws. It is made absolute so
    // that the paths handed to aapt and written into the properties file do not depend on the
    // directory the build runs in.
    Path root = Path.of(args[0]).toAbsolutePath();
    Path target = root.resolve("target");
    Path capacitor = root.resolve("node_modules/@capacitor/android/capacitor/src/main");
    Path classes = target.resolve("classes");
    Path assets = target.resolve("assets");
    Path manifest = root.resolve("src/main/AndroidManifest.xml");
    Path apk = target.resolve("resources.ap_");
    Path gen = target.resolve("generated-sources/r");
    Files.createDirectories(gen);
    // This is a mutable copy because an -S per AAR and --extra-packages are appended later. -f
    // overwrites earlier output, -m writes R sources into package directories under -J, and
    // --auto-add-overlay lets a later -S directory add resources the earlier ones lack.
    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-A", assets.toString(), "-F", apk.toString(), "-J", gen.toString(),
        "-S", root.resolve("src/main/res").toString(), "-S", capacitor.resolve("res").toString()));
    // The TreeSet drops duplicates and keeps names sorted, so a package declared by several AARs
    // is listed once. Capacitor's package is seeded here because its res is passed directly rather
    // than through an AAR.
    TreeSet<String> packages = new TreeSet<>(List.of("com.getcapacitor.android"));

    try (Stream<Path> aars = Files.list(target.resolve("aar"))) {
      // AARs are handled in name order, so the -S order is stable and, for a class file present in
      // two AARs, the later name wins through REPLACE_EXISTING.
      for (Path aar : aars.sorted().toList()) {
        // Each AAR gets its own directory named after its file, so resources of different AARs are
        // not merged on disk before aapt sees them.
        Path res = target.resolve("aar-res").resolve(aar.getFileName().toString()).resolve("res");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
          for (ZipEntry entry : zip.stream().toList()) {
            String name = entry.getName();
            if (entry.isDirectory()) continue;
            // The pattern matches only jars lying directly in libs/, because [^/]+ stops at a
            // slash.
            if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
              unpackClasses(zip.getInputStream(entry), classes);
            } else if (name.startsWith("res/")) {
              // Stripping the four characters "res/" turns "res/values/values.xml" into
              // "values/values.xml" under this AAR's res directory.
              Path out = res.resolve(name.substring(4));
              Files.createDirectories(out.getParent());
              byte[] bytes = zip.getInputStream(entry).readAllBytes();
              // Only XML is rewritten, read as UTF-8. Images and other binary files are written
              // byte for byte.
              if (name.endsWith(".xml")) bytes = aaptReadable(new String(bytes, StandardCharsets.UTF_8));
              Files.write(out, bytes);
            } else if (name.equals("R.txt") && entry.getSize() > 0) {
              String text = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(),
                  StandardCharsets.UTF_8);
              // The first package="..." attribute in the manifest text is taken. A manifest
              // without one adds nothing.
              Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
              if (matcher.find()) packages.add(matcher.group(1));
            }
          }
        }
        // An AAR without res entries never gets its directory created, so it adds no -S.
        if (Files.isDirectory(res)) aapt.addAll(List.of("-S", res.toString()));
      }
    }
    // The sorted names are joined with colons, e.g. {"androidx.core", "com.getcapacitor.android"}
    // gives "androidx.core:com.getcapacitor.android".
    aapt.addAll(List.of("--extra-packages", String.join(":", packages)));

    // Capacitor's assets are copied first and the app's second, so an app file at the same path
    // replaces Capacitor's. Both are in place before aapt reads the -A directory.
    copyTree(capacitor.resolve("assets"), assets);
    copyTree(root.resolve("src/main/assets"), assets);
    // With inheritIO, aapt's messages go to the build's own output. A non-zero exit throws out of
    // main, which stops the build step.
    Process process = new ProcessBuilder(aapt).inheritIO().start();
    if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

    // The file lands under test-classes, so it is on the test class path at this resource name.
    // Its keys point at the manifest, the resource apk and the merged assets, and fix the package
    // of the R class.
    Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
        + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=co.melrotra.store\n");
  }

  // aapt 1 rejects <id name="x"/> and the API 31 attribute android:lStar.
  private static byte[] aaptReadable(String xml) {
    // For example, <id name="x"/> becomes <item name="x" type="id"/>, with optional whitespace
    // before "/>". The lStar line must match exactly, and it is replaced by a local float
    // attribute of another name.
    xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
    return xml.getBytes(StandardCharsets.UTF_8);
  }

  private static void unpackClasses(InputStream jar, Path classes) throws IOException {
    // The nested jar is read straight from the AAR's entry stream, without being extracted to
    // disk.
    ZipInputStream in = new ZipInputStream(jar);
    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
      // Only .class entries are kept. Manifests and resource files inside the jar are skipped.
      if (!entry.getName().endsWith(".class")) continue;
      Path out = classes.resolve(entry.getName());
      Files.createDirectories(out.getParent());
      // Copying from the ZipInputStream reads only up to the end of the current entry, so each
      // file receives just its own bytes.
      Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void copyTree(Path from, Path to) throws IOException {
    // A missing source directory is a no-op, e.g. an app without src/main/assets.
    if (!Files.isDirectory(from)) return;
    try (Stream<Path> files = Files.walk(from)) {
      for (Path file : files.filter(Files::isRegularFile).toList()) {
        // A path keeps its layout, e.g. from/public/index.html goes to to/public/index.html.
        Path out = to.resolve(from.relativize(file).toString());
        Files.createDirectories(out.getParent());
        Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
