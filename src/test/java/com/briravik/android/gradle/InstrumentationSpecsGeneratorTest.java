/*
 * Unit tests of InstrumentationSpecsGenerator on a temporary res tree: one writes layouts and a
 * non-layout file and compares the spec text, and the other feeds a broken layout and expects the
 * failure to name it.
 */
package com.briravik.android.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentationSpecsGeneratorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Format string for a single button element; %s receives the handler name, and each button
   * declares the android namespace itself.
   */
  private static final String BUTTON =
      "<Button xmlns:android=\"http://schemas.android.com/apk/res/android\" android:onClick=\"%s\"/>";

  /**
   * Writes the layout as res/<layoutDir>/a.xml and adds a nonexistent res directory ahead of the
   * real one, so every run also covers the skipped-input case.
   */
  private InstrumentationSpecsGenerator generator(String layoutDir, String layout) throws Exception {
    Path res = tmp.getRoot().toPath().resolve("res");
    Files.createDirectories(res.resolve(layoutDir));
    Files.write(res.resolve(layoutDir).resolve("a.xml"), layout.getBytes(StandardCharsets.UTF_8));
    InstrumentationSpecsGenerator generator = new InstrumentationSpecsGenerator();
    generator.setOutputFile(tmp.getRoot().toPath().resolve("specs.pbtxt"));
    generator.addInput(new File(tmp.getRoot(), "missing"));
    generator.addInput(res.toFile());
    return generator;
  }

  @Test
  public void writesEachClickHandlerOfTheLayoutsOnceInOrder() throws Exception {
    InstrumentationSpecsGenerator generator = generator("layout-land", "<LinearLayout>"
        + String.format(BUTTON, "onSend") + String.format(BUTTON, "onCancel")
        + String.format(BUTTON, "onSend") + "</LinearLayout>");
    // A values folder is not a layout folder, so notALayout must not appear.
    Files.createDirectories(tmp.getRoot().toPath().resolve("res/values"));
    Files.write(tmp.getRoot().toPath().resolve("res/values/b.xml"),
        String.format(BUTTON, "notALayout").getBytes(StandardCharsets.UTF_8));
    generator.generate();
    assertEquals("on_click_method: \"onCancel\"\non_click_method: \"onSend\"\n",
        new String(Files.readAllBytes(generator.getOutputFile().toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void failsNamingALayoutThatDoesNotParse() throws Exception {
    try {
      // An unclosed root element makes the parser fail.
      generator("layout", "<LinearLayout>").generate();
      fail();
    } catch (HeapGradleException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("a.xml"));
    }
  }
}
