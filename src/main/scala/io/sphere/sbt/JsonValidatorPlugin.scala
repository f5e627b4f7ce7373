/*
 * An sbt plugin adding a task that checks every file picked by jsonFiles parses as JSON with
 * Jackson. By default jsonFiles matches *.json under the Compile unmanaged resource directories.
 * checkJson parses each file, gathers the failures and fails the task with one exception listing
 * them.
 */
package io.sphere.sbt

import com.fasterxml.jackson.databind.ObjectMapper
import sbt.Def.Setting
import sbt.Keys._
import sbt._

import scala.util.{Failure, Try}

object JsonValidatorPlugin extends AutoPlugin {

  override def projectSettings: Seq[Setting[_]] = jsonValidatorSettings
  val autoImport = JsonValidatorKeys

  object JsonValidatorKeys {
    val checkJson = TaskKey[Unit]("checkJson", "Check if JSON in specified files are containing valid JSON.")
    val jsonFiles = SettingKey[PathFinder]("jsonFiles", "JSON files to validate")
  }

  import JsonValidatorKeys._

  lazy val jsonValidatorSettings: Seq[Setting[_]] = Seq(
    jsonFiles := filesToFinder((unmanagedResourceDirectories in Compile).value) ** "*.json",
    checkJson := {
        // Read when the task runs, so a build overriding jsonFiles changes which files are
        // checked.
        val pathFinder = jsonFiles.value
        val mapper = new ObjectMapper()
        // every file whose content could not be parsed, with the parser's message
        val failures = pathFinder.get.map(file => (file, Try(mapper.readTree(file)))).collect {
          case (file, Failure(exception)) => (file.getAbsolutePath, exception.getMessage)
        }
        failures match {
          // No failures means the task ends normally; otherwise each failing path and its message
          // appears as a "(path,message)" pair on its own line.
          case Nil =>
          case fs => throw new InvalidJsonException("The following files have invalid JSON:\n" + fs.mkString("\n"))
        }
    }
  )

  private class InvalidJsonException(message: String) extends Exception(message)

}
