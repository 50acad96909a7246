/*
 * Configures Android application projects so that chosen build types have their built APK
 * rewritten by a bundled instrumentation script. All setup runs in afterEvaluate: it adds tasks
 * that print bundled license and NOTICE text, reads each build type's "heap" extra property into
 * instrumentedBuildTypeNames, then gives every application variant resource values and a preflight
 * task that assemble depends on. For enabled build types, a doLast action on assemble reads the
 * preflight's didWork flag. If the checks passed, it generates instrumentation specs, extracts the
 * bundled tools into the task's temporary directory, moves the APK aside and runs the script to
 * write the instrumented APK back in its place. buildToolsDir, gradlePluginLogLevel and
 * instrumentedBuildTypeNames are filled during afterEvaluate and read later by task actions.
 */
package com.briravik.android.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.AndroidSourceSet;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.builder.model.SigningConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.tools.ant.taskdefs.condition.Os;
import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logger;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.ExtraPropertiesExtension;

public class HeapPlugin implements Plugin<Project> {
  /**
   * Set in afterEvaluate to the SDK build-tools directory for the configured version, and
   * prepended to the script's PATH; it stays null until afterEvaluate runs.
   */
  private Path buildToolsDir = null;
  private Project project;
  /**
   * Taken from the "heap" extension; null makes getLogLevel fall back to the project and then the
   * Gradle start parameter.
   */
  private LogLevel gradlePluginLogLevel = null;
  /**
   * Filled by the build-type loop in afterEvaluate, which must finish before the variant loop
   * reads it; the preflight task action reads it again at execution time.
   */
  private Set<String> instrumentedBuildTypeNames = new HashSet<>();

  /**
   * Assigned in apply from the project, and used by task actions that run after configuration.
   */
  Logger logger;

  private boolean isMac() {
    return Os.isFamily("mac");
  }

  private boolean isLinux() {
    // Lower-cases with the English locale so that locale-specific case rules cannot change the
    // "linux" match.
    return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("linux");
  }

  /**
   * Reads the jar the plugin class was loaded from and creates one task per non-directory entry
   * whose name starts with "licenses". If the jar can't be located or opened, the IOException or
   * URISyntaxException is logged as a warning and the build continues.
   */
  private void createLicenseTasks(Project project) {
    try {
      URI jar =
          HeapPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI();
      JarFile j = new JarFile(new File(jar));
      Enumeration<JarEntry> entries = j.entries();
      while(entries.hasMoreElements()){
        JarEntry entry = entries.nextElement();
        if (!(entry.getName().startsWith("licenses")) || entry.isDirectory()) {
          continue;
        }
        final String fileName = new File(entry.getName()).getName();
        // The dot is escaped because split takes a regex. For example, "LICENSE.txt" splits into
        // "LICENSE" and "txt", and the loop below turns them into "heapLicenseTxtInfo".
        String [] split = fileName.split("\\.");
        StringBuilder sb = new StringBuilder();
        sb.append("heap");
        // split on '.'
        for (String str : split) {
          // for each piece, first char upper, the rest lower
          for (int i = 0; i < str.toCharArray().length; i++) {
            char c = str.toCharArray()[i];
            if (i == 0) {
              sb.append(Character.toUpperCase(c));
            } else {
              sb.append(Character.toLowerCase(c));
            }
          }
        }
        sb.append("Info");
        final DefaultTask licenseTask = project.getTasks()
            .create(sb.toString(), DefaultTask.class);
        licenseTask.setGroup("heap");
        licenseTask.setDescription("Print "+ fileName + ".");
        licenseTask.doFirst(task -> {
          // A JarEntry's toString is its name, so this loads the same jar entry as a classpath
          // resource; it is read when the task runs, not when it is configured.
          InputStream stream = HeapPlugin.class.getResourceAsStream(
              "/" + entry);
          try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            for (String line; (line = br.readLine()) != null; ) {
              System.out.println(line);
            }
          } catch (IOException e) {
            logger.warn("Exception printing " + fileName + ": " + e.getMessage());
          }
        });
      }
      j.close();
    } catch (IOException | URISyntaxException e) {
      logger.warn("Exception creating Heap license tasks: " + e.getMessage());
    }
  }

  /**
   * Creates a single "heapNotice" task that, when run, echoes the bundled /NOTICE resource line by
   * line to standard output.
   */
  private void createNoticeTask(Project project) {
    final DefaultTask noticeTask = project.getTasks()
        .create("heapNotice", DefaultTask.class);
    noticeTask.setGroup("heap");
    noticeTask.setDescription("Print NOTICE for Heap licenses.");
    noticeTask.doFirst(task -> {
      InputStream stream = HeapPlugin.class.getResourceAsStream(
          "/NOTICE");
      try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
        for (String line; (line = br.readLine()) != null; ) {
          System.out.println(line);
        }
      } catch (IOException e) {
        logger.warn("Exception printing NOTICE for Heap licenses: " + e.getMessage());
      }
    });
  }

  private String getVariantInstantRunTaskName(ApplicationVariant variant) {
    String assembleName = variant.getAssemble().getName();
    // We rely on the fact that the assemble task starts with "assemble",
    // so chopping off the first 8 chars gives us the variant name.
    // E.g., assembleDebug -> Debug
    String variantName = assembleName.substring(8);
    // The task is only looked up by this name, never run; for example, assembleDebug gives
    // generateDebugInstantRunAppInfo.
    return "generate" + variantName + "InstantRunAppInfo";
  }

  private String getVariantHeapRequirementsTaskName(ApplicationVariant variant) {
    String assembleName = variant.getAssemble().getName();
    String variantName = assembleName.substring(8);
    // For example, assembleDebug gives checkHeapRequirementsForDebug, one task per variant.
    return "checkHeapRequirementsFor" + variantName;
  }

  /**
   * The checks run in the task action at execution time, and the result is recorded only through
   * setDidWork. The assemble doLast action reads that flag to decide whether to instrument, so
   * each failing check sets it to false and returns early instead of throwing.
   */
  private DefaultTask createPreflightTask(Project project, ApplicationVariant variant) {
    DefaultTask preflightTask = project.getTasks()
        .create(getVariantHeapRequirementsTaskName(variant), DefaultTask.class);
    preflightTask.setGroup("heap");
    preflightTask.setDescription("Run preflight checks for Heap plugin.");
    preflightTask.doFirst(task -> {
      logger.lifecycle("Running preflight checks for Heap...");

      // Read at execution time, so it reflects whatever the build script configured on the "heap"
      // extension.
      boolean overrideOsCheck = project.getExtensions()
          .findByType(HeapPluginExtension.class)
          .getOverrideOsCheck();

      com.android.builder.model.BuildType buildType = variant.getBuildType();
      if (!instrumentedBuildTypeNames.contains(buildType.getName())) {
        logger.warn("Heap plugin is applied, but Heap is not "
            + "enabled for the " + buildType.getName() + " build type.");
        preflightTask.setDidWork(false);
        return;
      }
      logger.debug("Heap preflight check: Heap plugin is enabled? YES.");

      // overrideOsCheck lets any other host OS through; runInstrumentation then uses the Linux
      // instrumentor binary.
      if ((!isMac() && !isLinux()) && !overrideOsCheck) {
        logger.warn("Heap Gradle plugin currently runs only on macOS and Linux. "
            + "Your app has not been instrumented with Heap.");
        preflightTask.setDidWork(false);
        return;
      }
      logger.debug("Heap preflight check: OS is macOS/Linux? YES.");

      // Instant Run builds are not instrumented.
      Task instantRunTask =
          project.getTasks().findByPath(getVariantInstantRunTaskName(variant));
      if (instantRunTask != null) {
        logger.warn("Instant Run detected. Your app has not been instrumented with Heap. "
            + "If you want to test your app with Heap enabled, please disable Instant Run.");
        preflightTask.setDidWork(false);
        return;
      }
      logger.debug("Heap preflight check: Instant Run is disabled? YES.");

      preflightTask.setDidWork(true);
    });
    return preflightTask;
  }

  @Override
  public void apply(final Project project) {
    this.project = project;
    this.logger = project.getLogger();
    // Created at apply time so that the build script can configure the extension before
    // afterEvaluate reads it.
    project.getExtensions().create("heap", HeapPluginExtension.class);

    // Deferred until after evaluation because the build types, variants and SDK settings are only
    // complete once the build script has run.
    project.afterEvaluate(new Action<Project>() {
      @Override
      public void execute(Project project) {
        if (!project.getPlugins().hasPlugin(AppPlugin.class)) {
          throw new HeapGradleException("Heap Gradle plugin requires android application plugin");
        }

        gradlePluginLogLevel = project.getExtensions()
            .findByType(HeapPluginExtension.class)
            .getGradlePluginLogLevel();

        AppExtension appExtension = project.getExtensions().getByType(AppExtension.class);
        // For example, this resolves to <sdk>/build-tools/<buildToolsVersion>.
        buildToolsDir = appExtension.getSdkDirectory()
            .toPath()
            .resolve("build-tools")
            .resolve(appExtension.getBuildToolsVersion());

        createLicenseTasks(project);
        createNoticeTask(project);

        NamedDomainObjectContainer<BuildType> buildTypes = (NamedDomainObjectContainer<BuildType>) appExtension.getBuildTypes();
        for (final BuildType buildType : buildTypes) {
          // go through all the build types, if there are any with heap: { enabled : true }, add
          // resource to any application variants using that build type
          ExtensionAware buildTypeExtension = (ExtensionAware) buildType;
          ExtraPropertiesExtension ext = buildTypeExtension.getExtensions().getExtraProperties();
          Object heapExtraProperty = null;
          // should only ever contain a heap property
          if (ext.has("heap")) {
            heapExtraProperty = ext.get("heap");
          }
          // if the 'enabled' value is defined and set to true, then add resources & merge named
          // tasks
          if (heapExtraProperty != null) {
            Map<String, Object> result;
            try {
              // The cast checks only that the value is a Map at runtime, so a non-map value is
              // reported as a HeapGradleException.
              result = (Map<String, Object>) heapExtraProperty;
            } catch (ClassCastException e) {
              throw new HeapGradleException("Extra property \"heap\" must be a map.", e);
            }
            // is this property defined && set to true, then instrument!
            if (result.get("enabled") != null && (Boolean) result.get("enabled")) {
              instrumentedBuildTypeNames.add(buildType.getName());
            }
          }
        }

        for (final ApplicationVariant variant : appExtension.getApplicationVariants()) {

          /*
           *  The execution of the preflight task will lead to one of 3 outcomes:
           *  A) Heap *plugin* not enabled, or instrumentation not enabled for the build
           *     type associated with `variant`:
           *     Log a message at level warn.
           *  B) Heap plugin is enabled and enabled for the build type
           *     associated with `variant`, but at least one of the following conditions is not met:
           *       - The OS on which Gradle runs is macOS or Linux.
           *       - the `variant` is not "instant run"-ified.
           *     Log a message at level warn.
           *  C) Heap plugin is enabled, Heap is enabled for the build type associated
           *     with the `variant`.
           */
          final DefaultTask preflightTask = createPreflightTask(project, variant);
          // Because assemble depends on it, the preflight has always run, and set its didWork
          // flag, before assemble's doLast action reads the flag.
          variant.getAssemble().dependsOn(preflightTask);

          /*
           *  Add Android resources 'com.briravik.android.x'
           */
          // this resource lets the Heap application tell if the gradle plugin was applied
          variant.resValue("bool", "com.briravik.android.pluginApplied", "true");
          String buildConfigPkgName = variant.getGenerateBuildConfig().getBuildConfigPackageName();
          variant.resValue("string", "com.briravik.android.buildConfigPkgName", buildConfigPkgName);

          com.android.builder.model.BuildType buildType = variant.getBuildType();
          if (!instrumentedBuildTypeNames.contains(buildType.getName())) {
            // skip instrumentation for this variant i.e. the associated build type
            continue;
          }
          variant.resValue("bool", "com.briravik.android.extPropEnabled", "true");

          // Instrument application.
          variant.getAssemble().doLast(task -> {
            // Failed preflight checks skip instrumentation without failing the build.
            if (!preflightTask.getDidWork()) {
              logger.warn("Heap preflight checks failed for " + variant.getName() + ". Skipping instrumentation.");
              return;
            }

            logger.lifecycle(
                "To print license information included in the Heap Gradle plugin, please run " +
                    "`gradlew tasks` and refer to the \"Heap tasks\" section.");

            InstrumentationSpecsGenerator instrumentationSpecsGenerator = new InstrumentationSpecsGenerator();

            // The resulting path is <buildDir>/generated/heap.
            Path generatedHeapDir = new File(
                project.getBuildDir()
                    + File.separator
                    + "generated"
                    + File.separator
                    + "heap").toPath();
            if (!Files.exists(generatedHeapDir)) {
              try {
                // createDirectory creates only this last level; an already-existing directory,
                // from a concurrent creation after the exists check, is reported as a failure.
                Files.createDirectory(generatedHeapDir);
              } catch (FileAlreadyExistsException e) {
                throw new HeapGradleException("generated/heap/ already exists", e);
              } catch (IOException e) {
                e.printStackTrace();
                throw new HeapGradleException("Could not create generated/heap/ subdirectory in app/build directory.",
                    e);
              }
            }
            instrumentationSpecsGenerator.setOutputFile(
                generatedHeapDir.resolve("instrumentation_specs.pbtxt"));

            // Resource directories from every source set are added, not only those used by this
            // variant.
            for (AndroidSourceSet ss : appExtension.getSourceSets()) {
              for (File dir : ss.getRes().getSrcDirs()) {
                instrumentationSpecsGenerator.addInput(dir);
              }
            }
            instrumentationSpecsGenerator.generate();

            // The assemble task's own temporary directory is the working area for the extracted
            // tools and the moved-aside APK.
            runInstrumentation(variant, task.getTemporaryDir(), instrumentationSpecsGenerator.getOutputFile());
          });
        }
      }
    });
  }

  /**
   * Calls getOutputs reflectively on the variant and uses only the first output's file. A
   * reflective failure or a wrong return type becomes a HeapGradleException, as does a null output
   * file.
   */
  private static File getApkOutputFile(ApplicationVariant variant) {
    Iterable<BaseVariantOutput> outputs;
    try {
      // getOutputs() is looked up through reflection to avoid a hard reference.
      Method getOutputs = BaseVariant.class.getDeclaredMethod("getOutputs");
      @SuppressWarnings("unchecked")
      Iterable<BaseVariantOutput> unsafeOutputs =
          (Iterable<BaseVariantOutput>) getOutputs.invoke(variant);
      outputs = unsafeOutputs;
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new HeapGradleException("Failed to get output APK of " + variant.getName(), e);
    }
    File apkFile = outputs.iterator().next().getOutputFile();
    if (apkFile == null) {
      throw new HeapGradleException("Empty outputs for " + variant.getName());
    }
    return apkFile;
  }

  private void runInstrumentation(
      ApplicationVariant variant, File tmpDir,
      File messageSpecs) {
    File apkFile = getApkOutputFile(variant);
    // For example, app-debug.apk becomes app-debug-uninstrumented.apk inside the temporary
    // directory.
    String uninstrumentedApkName = apkFile.getName().replace(
        ".apk",
        "-uninstrumented.apk");
    Path uninstrumentedPath = tmpDir.toPath().resolve(uninstrumentedApkName);
    Path tmpDirPath = tmpDir.toPath();
    Path instrumentor = tmpDirPath.resolve("instrumentor");
    Path instrumentorScript = tmpDirPath.resolve("instrument_apk.sh");
    Path redexPy = tmpDirPath.resolve("redex.py");
    Path config = tmpDirPath.resolve("config.json");
    try {
      // The instrumentor binary is chosen by host OS; Linux, and any other host that overrideOsCheck
      // lets past the preflight, gets the Linux one.
      if (isMac()) {
        extractResource("/tracker/android/instrumentor/instrumentor", instrumentor);
      } else {
        extractResource("/tracker/android/instrumentor/instrumentor_linux_x86_64", instrumentor);
      }
      ensureExecutable(instrumentor);
      extractResource("/tracker/android/scripts/instrument_apk.sh", instrumentorScript);
      ensureExecutable(instrumentorScript);
      extractResource("/tracker/android/instrumentor/data/config.json", config);
      // Each line of this list is a label. It is turned into a relative path, and the file is
      // extracted to that path under the temporary directory, keeping its subdirectories. redex.py
      // must be among them, or ensureExecutable below fails on the missing file.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(
           getClass().getResourceAsStream("/tracker/android/redex-py-srcs-list")))) {
        for (String line; (line = br.readLine()) != null; ) {
          String resource = bazelLabelToResourcePath(line);
          extractResource("/" + resource, tmpDirPath.resolve(resource));
        }
      }
      ensureExecutable(redexPy);
    } catch (IOException e) {
      throw new HeapGradleException("Could not extract resources", e);
    }

    try {
      // The APK is moved out of its output path so that the script can write the instrumented APK
      // to the original location; REPLACE_EXISTING overwrites a copy left by an earlier run.
      Files.move(apkFile.toPath(), uninstrumentedPath,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new HeapGradleException("Could not move apk file "
          + apkFile.toString()
          + " to " + uninstrumentedPath.toString(), e);
    }

    // Positional arguments are, in order: the script, the input APK, the output APK path and the
    // instrumentation specs file.
    List<String> cmd = new ArrayList<>();
    cmd.add(instrumentorScript.toString());
    cmd.add(uninstrumentedPath.toString());
    cmd.add(apkFile.toString());
    cmd.add(messageSpecs.toString());

    // Signing flags and SIGN=1 are passed only when the variant has a signing config; passwords
    // are handed on in the environment, so that they don't show in the process's arguments.
    boolean sign = false;
    SigningConfig signingConfig = variant.getSigningConfig();
    if (signingConfig != null) {
      sign = true;
      cmd.add("--ks-key-alias");
      cmd.add(signingConfig.getKeyAlias());
      cmd.add("--key-pass");
      cmd.add("env:HEAP_KEY_PASS");
      cmd.add("--ks");
      cmd.add(signingConfig.getStoreFile().getAbsolutePath());
      cmd.add("--ks-pass");
      cmd.add("env:HEAP_KS_PASS");
      cmd.add("--ks-type");
      cmd.add(signingConfig.getStoreType());
    }

    ProcessBuilder pb = new ProcessBuilder(cmd);
    Map<String, String> env = pb.environment();
    if (sign) {
      env.put("SIGN", "1");
      env.put("HEAP_KEY_PASS", signingConfig.getKeyPassword());
      env.put("HEAP_KS_PASS", signingConfig.getStorePassword());
    }
    // The build-tools directory comes first, so its tools take precedence over same-named ones
    // elsewhere on PATH.
    String pathEnv = buildToolsDir + File.pathSeparator + System.getenv("PATH");
    env.put("PATH", pathEnv);
    env.put("INSTRUMENTOR", instrumentor.toString());
    env.put("REDEX_CONFIG", config.toString());
    env.put("REDEX_PY", redexPy.toString());
    env.put("TMPDIR", tmpDirPath.toString());
    // DEBUG is the lowest LogLevel constant, so this comparison holds only when the effective
    // level is DEBUG.
    if (getLogLevel().compareTo(LogLevel.DEBUG) <= 0) {
      env.put("DEBUG", "1");
    }
    pb.directory(tmpDir);
    // Merging stderr into stdout lets a single reader thread drain all of the script's output.
    pb.redirectErrorStream(true);
    try {
      Process p = pb.start();
      // Output is drained on a separate thread while waitFor blocks; without a reader, a full pipe
      // buffer could stall the script. The thread is not joined, so its last lines may print after
      // the exit check.
      processStream(p.getInputStream());
      p.waitFor();
      int exitValue = p.exitValue();
      // Any non-zero exit status fails the build, and the original APK stays moved into the
      // temporary directory.
      if (exitValue != 0) {
        throw new HeapGradleException("Heap instrumentation failed with exit status " + exitValue);
      }
    } catch (IOException e) {
      throw new HeapGradleException("Could not execute instrumentor script", e);
    } catch (InterruptedException e) {
      throw new HeapGradleException("Instrumentor script interrupted", e);
    }
  }

  /**
   * Starts a thread that copies the stream to standard output line by line until end of stream,
   * and returns without waiting for it.
   */
  private void processStream(final InputStream stream) {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try (BufferedReader br = new BufferedReader(
             new InputStreamReader(stream))) {
          for (String line; (line = br.readLine()) != null; ) {
            System.out.println(line);
          }
        } catch (IOException e) {
          System.out.println("Unable to print instrumentor script output: " + e);
        }
      }
    });
    t.start();
  }

  /**
   * Creates any missing parent directories first, and then copies the classpath resource over
   * whatever file is already at dst.
   */
  private static void extractResource(String res, Path dst) {
    try {
      Path parent = dst.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
      Files.copy(
          HeapPlugin.class.getResourceAsStream(res),
          dst,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new HeapGradleException(
          "Could not extract resources " + res + " to " + dst,
          e);
    }
  }

  /**
   * Converts a Bazel target into a path to a resource.
   *
   * <p>"//foo/bar:baz" => "foo/bar/baz"
   */
  private static String bazelLabelToResourcePath(String label) {
    // For example, "@repo//a/b:c.py" gives "a/b:c.py", then package "a/b" and name "c.py", so the
    // result is "a/b/c.py". "//:x" has an empty package and gives "x". The label must contain ':'
    // after the slashes, or the substring call throws.
    String withoutRepo = label.substring(label.indexOf("//") + 2);
    String pkg = withoutRepo.substring(0, withoutRepo.indexOf(':'));
    String name = withoutRepo.substring(withoutRepo.indexOf(':') + 1);
    return pkg.isEmpty() ? name : pkg + '/' + name;
  }

  private static void ensureExecutable(Path path) {
    File file = path.toFile();
    // setExecutable is attempted only when the file is not already executable, and a false result,
    // such as for a missing file, fails the build.
    if (!file.canExecute()) {
      if (!file.setExecutable(true)) {
        throw new HeapGradleException("Cannot set executable: " + file);
      }
    }
  }

  /**
   * Returns the log level for the plugin.
   *
   * <p>If the caller set the log level for the plugin, use this value.
   * Failing that, use the value set for Project.
   * If that value is unset, use the value set for Gradle.
   */
  private LogLevel getLogLevel() {
    if (gradlePluginLogLevel != null) {
      return gradlePluginLogLevel;
    }
    LogLevel level = project.getLogging().getLevel();
    if (level != null) {
      return level;
    }
    return project.getGradle().getStartParameter().getLogLevel();
  }
}
