/*
 * Each test copies the example project into a temporary folder, rewrites one snippet of its build
 * script, runs the offline gradle command with the given tasks and asserts the exit code. It then
 * checks the captured build log, the generated resource values or the built APK. APKs are opened
 * as zip files to read the specs asset and are checked with apksigner, so both commands must be on
 * the path and the pluginJar system property must name the built plugin.
 */
package com.briravik.android.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs Debian's gradle command on a copy of the example app, with the plugin from its jar. */
public class HeapPluginFunctionalTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Merged stdout and stderr of the last gradle run, which the tests read after gradle returns.
   */
  private String output;

  /**
   * Passing an empty line and replacement leaves the script unchanged, because the empty string is
   * always contained and replacing it with nothing changes nothing.
   */
  private void gradle(int exitCode, String line, String replacement, String... tasks) throws Exception {
    Path example = Paths.get("example").toAbsolutePath();
    Path app = tmp.getRoot().toPath();
    try (Stream<Path> files = Files.walk(example)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path relative = example.relativize(file);
        // Path.startsWith compares whole name elements, so build.gradle is copied while the build
        // and .gradle folders are not.
        if (Files.isRegularFile(file) && !relative.startsWith("build") && !relative.startsWith(".gradle")) {
          Files.createDirectories(app.resolve(relative).getParent());
          Files.copy(file, app.resolve(relative));
        }
      }
    }
    Path buildScript = app.resolve("build.gradle");
    String script = new String(Files.readAllBytes(buildScript), StandardCharsets.UTF_8)
        .replace("../build/libs/heap-gradle-plugin.jar", System.getProperty("pluginJar"));
    // Fails early if the snippet is absent, since replace would otherwise leave the script
    // silently unchanged.
    assertTrue(line, script.contains(line));
    Files.write(buildScript, script.replace(line, replacement).getBytes(StandardCharsets.UTF_8));

    List<String> cmd = new ArrayList<>(Arrays.asList("gradle", "--offline"));
    cmd.addAll(Arrays.asList(tasks));
    Process process = new ProcessBuilder(cmd).directory(app.toFile()).redirectErrorStream(true).start();
    // The output is drained fully before waitFor so that gradle cannot block on a full pipe.
    output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
    assertEquals(output, exitCode, process.waitFor());
  }

  private static byte[] readAll(InputStream stream) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // read returns -1 at end of stream, and with a non-empty buffer it never returns 0, so the
    // loop ends only there.
    for (int n; (n = stream.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    return bytes.toByteArray();
  }

  private int apksignerVerify(String apk) throws Exception {
    // Inherits the test's streams so that apksigner's report appears in the log; returns its exit
    // code, which is 0 when verification passes.
    return new ProcessBuilder("apksigner", "verify", new File(tmp.getRoot(), apk).toString())
        .inheritIO().start().waitFor();
  }

  private String specsOf(String apk) throws Exception {
    try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), apk))) {
      // Path of the instrumentation specs asset inside the APK; if it is absent, the test fails
      // with the APK name.
      ZipEntry specs = zip.getEntry("assets/instrumentation_specs.pbtxt");
      assertNotNull(apk, specs);
      return new String(readAll(zip.getInputStream(specs)), StandardCharsets.UTF_8);
    }
  }

  private String file(String path) throws Exception {
    return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void failsWithoutTheAndroidApplicationPlugin() throws Exception {
    // The script returns before its android block, which needs the Android plugin.
    gradle(1, "apply plugin: 'com.android.application'\napply plugin: 'com.briravik.android'",
        "apply plugin: 'com.briravik.android'\nreturn", "tasks");
    assertTrue(output, output.contains("Heap Gradle plugin requires android application plugin"));
  }

  @Test
  public void failsWhenTheHeapExtraPropertyIsNotAMap() throws Exception {
    // Swapping the map for a boolean must fail the build.
    gradle(1, "ext.heap = [enabled: true]", "ext.heap = true", "tasks");
    assertTrue(output, output.contains("Extra property \"heap\" must be a map."));
  }

  @Test
  public void preflightWarnsForABuildTypeWithoutHeap() throws Exception {
    // An empty snippet keeps the example script as it is.
    gradle(0, "", "", "checkHeapRequirementsForRelease");
    assertTrue(output, output.contains("Heap is not enabled for the release build type."));
  }

  @Test
  public void preflightWarnsAboutInstantRun() throws Exception {
    // The project property makes the build look like an Instant Run build.
    gradle(0, "", "", "-Pandroid.optional.compilation=INSTANT_DEV", "checkHeapRequirementsForDebug");
    assertTrue(output, output.contains("Instant Run detected."));
  }

  @Test
  public void addsResValuesToEveryVariant() throws Exception {
    gradle(0, "", "", "generateDebugResValues", "generateReleaseResValues");
    String debug = file("build/generated/res/resValues/debug/values/generated.xml");
    String release = file("build/generated/res/resValues/release/values/generated.xml");
    for (String values : new String[] {debug, release}) {
      assertTrue(values, values.contains("<bool name=\"com.briravik.android.pluginApplied\">true</bool>"));
      assertTrue(values, values.contains(
          "name=\"com.briravik.android.buildConfigPkgName\" translatable=\"false\">com.example.heapdemo<"));
    }
    assertTrue(debug, debug.contains("<bool name=\"com.briravik.android.extPropEnabled\">true</bool>"));
    // Only the debug variant gets the extPropEnabled value.
    assertFalse(release, release.contains("extPropEnabled"));
  }

  @Test
  public void instrumentsAndSignsTheApkAfterAssemble() throws Exception {
    gradle(0, "", "", "assembleDebug");
    String apk = "build/outputs/apk/heap-example-debug.apk";
    // Sorted and without duplicates, as InstrumentationSpecsGenerator writes them.
    assertEquals("on_click_method: \"onCancel\"\non_click_method: \"onSend\"\n", specsOf(apk));
    assertEquals(0, apksignerVerify(apk));
    // The APK from before instrumentation is kept under build/tmp.
    assertTrue(new File(tmp.getRoot(), "build/tmp/assembleDebug/heap-example-debug-uninstrumented.apk").isFile());
  }

  @Test
  public void leavesAVariantWithoutSigningConfigUnsigned() throws Exception {
    // Renaming the block moves the ext.heap setting from debug to release.
    gradle(0, "debug { ext.heap", "release { ext.heap", "assembleRelease");
    String apk = "build/outputs/apk/heap-example-release-unsigned.apk";
    assertTrue(specsOf(apk).contains("onSend"));
    // A non-zero exit means apksigner rejects the unsigned APK.
    assertNotEquals(0, apksignerVerify(apk));
  }

  @Test
  public void tracesTheToolsAtDebugLogLevel() throws Exception {
    gradle(0, "apply plugin: 'com.briravik.android'",
        "apply plugin: 'com.briravik.android'\nheap { gradlePluginLogLevel = 'DEBUG' }", "assembleDebug");
    // The passwords reach apksigner through the environment, not its arguments.
    assertTrue(output, output.contains("+ apksigner sign --ks-key-alias AndroidDebugKey --key-pass env:HEAP_KEY_PASS --ks "));
    assertTrue(output, output.contains(" --ks-pass env:HEAP_KS_PASS --ks-type "));
  }

  @Test
  public void printsTheNoticeAndLicencesOfItsJar() throws Exception {
    gradle(0, "", "", "tasks", "heapNotice", "heapInstrumentorTxtInfo", "heapRedexTxtInfo");
    // Slices the tasks report between the Heap and Help groups, so the descriptions checked below
    // come from the Heap group.
    String heapTasks = output.substring(output.indexOf("Heap tasks"), output.indexOf("Help tasks"));
    assertTrue(heapTasks, heapTasks.contains("heapNotice - Print NOTICE for Heap licenses."));
    for (String file : new String[] {"NOTICE", "licenses/instrumentor.txt", "licenses/redex.txt"}) {
      // The expected texts are read from the plugin's own resources, so the printed notice must
      // match them exactly as text.
      Path text = Paths.get("src/main/resources", file);
      assertTrue(heapTasks, heapTasks.contains("Print " + text.getFileName()));
      assertTrue(output, output.contains(new String(Files.readAllBytes(text), StandardCharsets.UTF_8)));
    }
  }
}
