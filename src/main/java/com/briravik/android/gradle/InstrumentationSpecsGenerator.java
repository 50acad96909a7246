/*
 * Callers set the output path, add res directories, then call generate, and the path must be set
 * before generate or getOutputFile runs. generate scans the layout folders of each res directory,
 * parses every XML file there with a namespace-aware DOM parser, gathers the handler names into
 * one sorted set and writes the full spec in one step.
 */
package com.briravik.android.gradle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes the instrumentation specs, in protobuf text format: one {@code on_click_method} entry
 * for each distinct {@code android:onClick} method name that the layouts of the res folders bind.
 */
public class InstrumentationSpecsGenerator {
  /**
   * Attributes are matched by namespace URI, so the prefix a layout uses for it does not matter.
   */
  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  private final List<File> inputs = new ArrayList<>();
  private Path outputFile;

  public void setOutputFile(Path outputFile) {
    this.outputFile = outputFile;
  }

  public File getOutputFile() {
    return outputFile.toFile();
  }

  public void addInput(File resDir) {
    inputs.add(resDir);
  }

  public void generate() {
    // TreeSet drops duplicates and sorts, so handlers onSend, onCancel, onSend yield onCancel then
    // onSend.
    Set<String> methods = new TreeSet<>();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    for (File resDir : inputs) {
      // Keeps folders such as layout and layout-land; listFiles gives null for a missing res
      // directory, and that directory is skipped.
      File[] layoutDirs = resDir.listFiles(f -> f.isDirectory() && f.getName().startsWith("layout"));
      if (layoutDirs == null) {
        continue;
      }
      for (File layoutDir : layoutDirs) {
        File[] layouts = layoutDir.listFiles(f -> f.isFile() && f.getName().endsWith(".xml"));
        for (File layout : layouts) {
          NodeList elements;
          try {
            elements = factory.newDocumentBuilder().parse(layout).getElementsByTagName("*");
          } catch (Exception e) {
            throw new HeapGradleException("Could not parse layout " + layout, e);
          }
          for (int i = 0; i < elements.getLength(); i++) {
            String method = ((Element) elements.item(i)).getAttributeNS(ANDROID_NS, "onClick");
            // DOM returns an empty string for an absent attribute, so elements without a handler
            // add nothing.
            if (!method.isEmpty()) {
              methods.add(method);
            }
          }
        }
      }
    }
    StringBuilder specs = new StringBuilder();
    for (String method : methods) {
      specs.append("on_click_method: \"").append(method).append("\"\n");
    }
    try {
      Files.write(outputFile, specs.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new HeapGradleException("Could not write " + outputFile, e);
    }
  }
}
