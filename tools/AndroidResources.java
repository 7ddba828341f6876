// Build helper run by exec-maven-plugin (java tools/AndroidResources.java ...): turns the AARs that
// maven-dependency-plugin unpacked into what javac/kotlinc/Robolectric need:
//  1. every AAR's classes.jar (+ libs/*.jar) extracted into target/classes (main) or target/test-classes (test)
//  2. a merged AndroidManifest.xml (app manifest + libraries' permissions and components)
//  3. the AARs' res/ copied with what aapt 10 (API 29 framework-res.apk) cannot compile filtered out
//  4. aapt package -> resources.ap_ (binary resources for Robolectric) + R.java for app and every library package
//  5. javac of all R.java into target/classes
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

public class AndroidResources {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";

  /**
   * a[0] is the project directory and a[1] the framework-res.apk that aapt both compiles against
   * and dumps for known android attributes; a missing argument throws at once.
   */
  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]).toAbsolutePath();
    String frameworkRes = a[1];
    Path target = base.resolve("target");
    Path aarsMain = target.resolve("aars/main"), aarsTest = target.resolve("aars/test");
    Path out = target.resolve("android");
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path gen = target.resolve("generated-sources/r");
    Files.createDirectories(out); Files.createDirectories(classes); Files.createDirectories(testClasses);

    List<Path> mainAars = unzipAars(target.resolve("aar-files/main"), aarsMain);
    Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    // A test AAR whose unzipped name matches a main one is dropped, so its classes land only in
    // target/classes and its manifest and res are merged once.
    List<Path> testAars = unzipAars(target.resolve("aar-files/test"), aarsTest).stream()
        .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());
    for (Path p : mainAars) extractJars(p, classes);
    for (Path p : testAars) extractJars(p, testClasses);

    // -- manifest merge --
    Path appManifest = base.resolve("src/main/AndroidManifest.xml");
    Document app = parse(appManifest);
    // The app's package fills ${applicationId} placeholders and is kept out of --extra-packages,
    // since aapt already writes its R.java from the manifest.
    String pkg = app.getDocumentElement().getAttribute("package");
    // Main AARs come before test AARs; in the merge, the first component with a given key wins and
    // later ones only add children.
    List<Path> all = new ArrayList<>(mainAars); all.addAll(testAars);
    mergeManifests(app, pkg, all);
    fix(app.getDocumentElement(), pkg);
    write(app, out.resolve("AndroidManifest.xml"));

    // -- resources --
    Set<String> known = frameworkAttrs(frameworkRes);
    List<String> resDirs = new ArrayList<>();
    resDirs.add(base.resolve("src/main/res").toString());
    LinkedHashSet<String> extraPkgs = new LinkedHashSet<>();
    deleteTree(out.resolve("res"));
    // Gathered from every AAR and the app before any copy, because a styleable in one library may
    // repeat an attr that another declares at top level.
    Set<String> topAttrs = new HashSet<>();
    for (Path aar : all) topLevelAttrs(aar.resolve("res"), topAttrs);
    topLevelAttrs(base.resolve("src/main/res"), topAttrs);
    for (Path aar : all) {
      Path res = aar.resolve("res");
      String libPkg = parse(aar.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package");
      // Added before the empty-res check, so a library without resources still gets an R class in
      // its own package.
      if (!libPkg.equals(pkg)) extraPkgs.add(libPkg);
      if (!Files.isDirectory(res) || isEmpty(res)) continue;
      Path dst = out.resolve("res").resolve(aar.getFileName().toString());
      copyFiltered(res, dst, known, topAttrs);
      resDirs.add(dst.toString());
    }
    // Cleared so that R.java files of libraries no longer present are not compiled again.
    deleteTree(gen); Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", out.resolve("AndroidManifest.xml").toString(), "-I", frameworkRes,
        "-J", gen.toString(), "-F", out.resolve("resources.ap_").toString()));
    // The app's res comes first in the -S list, and aapt gives the leftmost directory holding a
    // resource precedence.
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    Path assets = base.resolve("src/main/assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // Packages are joined with ':', so two libraries give "a.b:c.d"; aapt writes an R.java with
    // the same ids for each.
    if (!extraPkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPkgs)); }
    Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process pr = new ProcessBuilder(cmd).inheritIO().start();
    if (pr.waitFor() != 0) throw new RuntimeException("aapt failed; command in " + out.resolve("aapt-command.txt"));
    Files.createDirectories(out.resolve("assets"));

    // -- compile R.java --
    List<File> rFiles;
    try (Stream<Path> s = Files.walk(gen)) { rFiles = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList()); }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
      boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-proc:none", "--release", "11"),
          null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
      if (!ok) throw new RuntimeException("javac of R.java failed");
    }
    System.out.println("[android-resources] " + mainAars.size() + " main AARs, " + testAars.size() + " test AARs, "
        + (resDirs.size() - 1) + " library res dirs, " + rFiles.size() + " R classes");
  }

  // target/aar-files/<scope>/*.aar (from dependency:copy-dependencies) -> target/aars/<scope>/<name>/
  static List<Path> unzipAars(Path files, Path dest) throws IOException {
    // Returns every AAR's directory, including ones skipped as up to date, so callers see the full
    // set; a missing folder gives an empty list.
    List<Path> out = new ArrayList<>();
    if (!Files.isDirectory(files)) return out;
    List<Path> aars;
    try (Stream<Path> s = Files.list(files)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path aar : aars) {
      Path dir = dest.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      out.add(dir);
      // The stamp is written last, so if it is at least as new as the .aar, a complete unzip of
      // this same file is already there.
      if (Files.exists(dir.resolve(".unzipped")) && Files.getLastModifiedTime(dir.resolve(".unzipped")).compareTo(Files.getLastModifiedTime(aar)) >= 0) continue;
      // Cleared first so that entries dropped from a newer AAR do not linger.
      deleteTree(dir);
      try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
          if (e.isDirectory()) continue;
          Path f = dir.resolve(e.getName()).normalize();
          // An entry whose normalized path falls outside dir, such as one starting with ../, is
          // skipped.
          if (!f.startsWith(dir)) continue;
          Files.createDirectories(f.getParent());
          Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
        }
      }
      Files.createDirectories(dir); Files.writeString(dir.resolve(".unzipped"), "");
    }
    return out;
  }

  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) { return s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
  }

  /**
   * True when the tree holds no regular file anywhere, so a res folder with only empty subfolders
   * counts as empty.
   */
  static boolean isEmpty(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.noneMatch(Files::isRegularFile); }
  }

  static void extractJars(Path aar, Path dest) throws IOException {
    // The stamp lives in dest and is named after the AAR directory, so each AAR is extracted once
    // per dest until dest is deleted.
    Path stamp = dest.resolve(".aar-stamps").resolve(aar.getFileName().toString());
    if (Files.exists(stamp)) return;
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
    if (Files.isDirectory(aar.resolve("libs"))) try (Stream<Path> s = Files.list(aar.resolve("libs"))) {
      s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
    }
    for (Path jar : jars) try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String n = e.getName();
        // Each jar's own manifest and module descriptor are left out, so none of them lands in the
        // shared output folder.
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
        Path f = dest.resolve(n).normalize();
        if (!f.startsWith(dest)) continue;
        Files.createDirectories(f.getParent());
        Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Files.createDirectories(stamp.getParent()); Files.writeString(stamp, "");
  }

  // names of android:attr/* that this framework-res.apk defines
  static Set<String> frameworkAttrs(String apk) throws Exception {
    // stderr is merged into stdout, so aapt's error text comes through the same reader and no
    // second pipe is left unread.
    Process p = new ProcessBuilder("aapt", "dump", "resources", apk).redirectErrorStream(true).start();
    Set<String> s = new HashSet<>();
    Pattern pat = Pattern.compile("android:attr/(\\w+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) { Matcher m = pat.matcher(l); if (m.find()) s.add(m.group(1)); }
    }
    p.waitFor();
    // The exit code is not read; fewer than 1000 names is taken as a failed dump instead.
    if (s.size() < 1000) throw new RuntimeException("could not read attrs of " + apk);
    return s;
  }

  // Copy res/, dropping references to android attributes newer than the aapt framework (e.g. android:lStar).
  static void topLevelAttrs(Path res, Set<String> out) throws Exception {
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList()))
        for (Element e : children(parse(f).getDocumentElement()))
          if (e.getTagName().equals("attr") && !e.getAttribute("name").startsWith("android:")) out.add(e.getAttribute("name"));
    }
  }

  /**
   * Mirrors src into dst file by file. XML is parsed and pruned of unknown android attrs, and
   * under values* it is also rewritten for aapt 1; other files are copied as they are.
   */
  static void copyFiltered(Path src, Path dst, Set<String> known, Set<String> topAttrs) throws Exception {
    Pattern ref = Pattern.compile("\\?android:attr/(\\w+)|@android:attr/(\\w+)");
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path d = dst.resolve(src.relativize(f).toString());
        Files.createDirectories(d.getParent());
        if (!f.toString().endsWith(".xml")) { Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING); continue; }
        Document doc = parse(f);
        boolean[] changed = {false};
        filter(doc.getDocumentElement(), known, ref, changed);
        if (f.getParent().getFileName().toString().startsWith("values")) aapt1Values(doc, topAttrs, changed);
        // Untouched files are copied byte for byte rather than reserialized, so only changed files
        // lose their original formatting.
        if (changed[0]) write(doc, d); else Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Walks the element tree depth first, dropping any element or attribute that names or references
   * an android attr missing from known, and sets changed[0] when it drops one.
   */
  static void filter(Element e, Set<String> known, Pattern ref, boolean[] changed) {
    // <attr name="android:X"/> in declare-styleable, <item name="android:X"> in styles
    String name = e.getAttribute("name");
    if ((e.getTagName().equals("attr") || e.getTagName().equals("item")) && name.startsWith("android:")
        && !known.contains(name.substring(8))) { e.getParentNode().removeChild(e); changed[0] = true; return; }
    // An <item> whose text references an unknown attr, such as ?android:attr/X with X not in
    // known, is removed whole.
    if (e.getTagName().equals("item") && bad(e.getTextContent(), known, ref)) { e.getParentNode().removeChild(e); changed[0] = true; return; }
    NamedNodeMap at = e.getAttributes();
    // Walks backwards because removing a node from the live attribute map shifts the indexes after
    // it.
    for (int i = at.getLength() - 1; i >= 0; i--) {
      Attr x = (Attr) at.item(i);
      if ((ANDROID_NS.equals(x.getNamespaceURI()) && !known.contains(x.getLocalName())) || bad(x.getValue(), known, ref)) {
        e.removeAttributeNode(x); changed[0] = true;
      }
    }
    NodeList kids = e.getChildNodes();
    for (int i = kids.getLength() - 1; i >= 0; i--) if (kids.item(i) instanceof Element) filter((Element) kids.item(i), known, ref, changed);
  }

  // aapt2-era values that aapt 1 rejects: <id name=x/> -> <item type="id" name=x/>; a declare-styleable <attr> that
  // repeats the format/enum of a top-level <attr> -> plain reference.
  static void aapt1Values(Document doc, Set<String> topAttrs, boolean[] changed) {
    Element root = doc.getDocumentElement();
    for (Element e : children(root)) {
      if (e.getTagName().equals("id")) {
        Element n = doc.createElement("item");
        n.setAttribute("type", "id"); n.setAttribute("name", e.getAttribute("name"));
        root.replaceChild(n, e); changed[0] = true;
      } else if (e.getTagName().equals("declare-styleable")) {
        for (Element at : children(e)) {
          String n = at.getAttribute("name");
          // Only a non-android attr already declared at top level is reduced; a styleable attr
          // declared only here keeps its format.
          if (!at.getTagName().equals("attr") || n.startsWith("android:") || !topAttrs.contains(n)) continue;
          // For example, a styleable <attr name="mode" format="enum"> with <enum> children becomes
          // a bare <attr name="mode"/>; an attr that is already bare is left alone.
          if (at.hasAttribute("format") || at.getFirstChild() != null) {
            at.removeAttribute("format");
            while (at.getFirstChild() != null) at.removeChild(at.getFirstChild());
            changed[0] = true;
          }
        }
      }
    }
  }

  static boolean bad(String v, Set<String> known, Pattern ref) {
    if (v == null) return false;
    Matcher m = ref.matcher(v);
    // Returns true as soon as one referenced name is unknown; a value with no reference, or a null
    // one, gives false.
    while (m.find()) { String n = m.group(1) != null ? m.group(1) : m.group(2); if (!known.contains(n)) return true; }
    return false;
  }

  /**
   * Adds every library permission and <application> component the app lacks, keyed by tag and
   * android:name; only uses-permission and application are read from a library manifest.
   */
  static void mergeManifests(Document app, String pkg, List<Path> aars) throws Exception {
    Element root = app.getDocumentElement();
    Element appEl = (Element) root.getElementsByTagName("application").item(0);
    Map<String, Element> byName = new HashMap<>();
    // Keys look like "activity|some.Name"; the app's own components are registered first, so a
    // library entry with the same key merges into the app's.
    for (Element c : children(appEl)) byName.put(c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name"), c);
    Set<String> perms = new HashSet<>();
    for (Element c : children(root)) if (c.getTagName().equals("uses-permission")) perms.add(c.getAttributeNS(ANDROID_NS, "name"));
    for (Path aar : aars) {
      Path mf = aar.resolve("AndroidManifest.xml");
      if (!Files.exists(mf)) continue;
      Element lib = parse(mf).getDocumentElement();
      for (Element c : children(lib)) {
        // perms.add is false for a name already seen, so each permission is inserted once, ahead
        // of <application>.
        if (c.getTagName().equals("uses-permission") && perms.add(c.getAttributeNS(ANDROID_NS, "name")))
          root.insertBefore(imp(app, c, pkg), appEl);
        if (!c.getTagName().equals("application")) continue;
        for (Element comp : children(c)) {
          // A component marked tools:node="remove" in the library is not copied.
          if ("remove".equals(comp.getAttributeNS(TOOLS_NS, "node"))) continue;
          String key = comp.getTagName() + "|" + comp.getAttributeNS(ANDROID_NS, "name");
          Element existing = byName.get(key);
          if (existing == null) { Element n = imp(app, comp, pkg); appEl.appendChild(n); byName.put(key, n); }
          else for (Element md : children(comp)) {           // merge e.g. <meta-data> of androidx.startup's InitializationProvider
            boolean dup = false;
            // A child counts as present when the existing component has one with the same tag and
            // android:name; attributes of the component itself are never merged.
            for (Element em : children(existing)) dup |= em.getTagName().equals(md.getTagName()) && em.getAttributeNS(ANDROID_NS, "name").equals(md.getAttributeNS(ANDROID_NS, "name"));
            if (!dup) existing.appendChild(imp(app, md, pkg));
          }
        }
      }
    }
  }

  static Element imp(Document d, Element e, String pkg) {
    Element n = (Element) d.importNode(e, true);
    fix(n, pkg);
    return n;
  }

  /**
   * Recursively removes tools-namespace attributes and the xmlns declaration binding that
   * namespace, and replaces ${applicationId} with pkg, so "${applicationId}.provider" becomes pkg
   * + ".provider".
   */
  static void fix(Element e, String pkg) {
    NamedNodeMap at = e.getAttributes();
    for (int i = at.getLength() - 1; i >= 0; i--) {
      Attr x = (Attr) at.item(i);
      if (TOOLS_NS.equals(x.getNamespaceURI()) || (x.getName().startsWith("xmlns:") && TOOLS_NS.equals(x.getValue()))) { e.removeAttributeNode(x); continue; }
      if (x.getValue().contains("${applicationId}")) x.setValue(x.getValue().replace("${applicationId}", pkg));
    }
    for (Element c : children(e)) fix(c, pkg);
  }

  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    // Only Element nodes are kept; text and comments are skipped. Because the list is a copy,
    // callers may change the tree while looping over it.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
    return l;
  }

  static Document parse(Path p) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(p.toFile());
  }

  static void write(Document d, Path p) throws Exception {
    Files.createDirectories(p.getParent());
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.transform(new DOMSource(d), new StreamResult(p.toFile()));
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse path order visits children before their parents, so each directory is empty when
    // deleted; a missing path does nothing.
    try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }
}
