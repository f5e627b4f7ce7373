package io.sphere.sbt

import java.io.File
import java.nio.file.{Files, Paths}

import scala.sys.process.{Process, ProcessLogger}

/** A temporary sbt 1.10.11 build under target/ with the plugin jar and its dependencies in project/lib. */
class SbtBuild(buildSbt: String) {
  val dir: File = Files.createTempDirectory(Paths.get("target"), "sbt-build").toFile.getAbsoluteFile
  write("project/build.properties", "sbt.version=1.10.11\n")
  write("build.sbt", buildSbt)
  new File(dir, "project/lib").mkdir()
  for (jar <- new File(sys.props("plugin.jar")) +: new File(sys.props("plugin.lib")).listFiles.toSeq)
    Files.copy(jar.toPath, new File(dir, "project/lib/" + jar.getName).toPath)

  def write(path: String, content: String): File = {
    val file = new File(dir, path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, content.getBytes("UTF-8"))
    file
  }

  /** Runs the commands in one start of the launcher; returns its exit code and output. */
  def sbt(commands: String*): (Int, String) = {
    val out = new StringBuffer
    val exit = Process(Seq("java", "-Dsbt.log.noformat=true", "-jar", sys.props("sbt.launcher")) ++ commands, dir)
      .!(ProcessLogger(line => out.append(line).append('\n')))
    (exit, out.toString)
  }
}
