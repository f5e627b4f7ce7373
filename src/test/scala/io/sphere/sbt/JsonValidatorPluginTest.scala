/*
 * Checks that checkJson passes on valid resources, then fails once a broken file is added,
 * reporting that file's path and parse error but not the valid files.
 */
package io.sphere.sbt

import org.junit.Assert._
import org.junit.Test

class JsonValidatorPluginTest {

  @Test def failsOnInvalidJsonInTheCheckedFiles(): Unit = {
    val build = new SbtBuild("enablePlugins(JsonValidatorPlugin)\n")
    build.write("src/main/resources/valid.json", """{"a": [1, 2]}""")
    build.write("src/main/resources/sub/valid.json", """{"b": true}""")
    val (validExit, validOut) = build.sbt("checkJson")
    assertEquals(validOut, 0, validExit)

    val broken = build.write("src/main/resources/bad/broken.json", """{"a": }""")
    build.write("data/data.json", "[]")
    // Only one success is expected, from the set command, while the output must still name
    // broken.json with its parse error.
    val (exit, out) = build.sbt("""set jsonFiles := file("data") ** "*.json"""", "checkJson", "reload", "checkJson")

    assertEquals(out, 1, "\\[success\\]".r.findAllIn(out).size)
    assertNotEquals(out, 0, exit)
    assertTrue(out, out.contains(s"(${broken.getAbsolutePath},Unexpected character"))
    assertFalse(out, out.contains("valid.json"))
  }
}
