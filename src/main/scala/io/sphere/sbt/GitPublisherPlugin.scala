/*
 * Defines an sbt auto plugin that every project with the JVM plugin gets, adding an input task
 * that publishes a local folder to a git repository's gh-pages branch. The task clones that branch
 * shallowly into a temporary directory and copies the folder into a subdirectory of the clone. It
 * commits and pushes only when git reports changes, and it raises an error if the clone or the
 * publish fails.
 */
package io.sphere.sbt

import sbt.Keys._
import sbt._
import sbt.complete.DefaultParsers

import scala.sys.process.Process

object GitPublisherPlugin extends sbt.AutoPlugin {

  override def requires = plugins.JvmPlugin
  override def trigger = allRequirements
  override val projectSettings: Seq[Def.Setting[_]] = autoImport.gitPublisherSettings

  object autoImport {

    val gitPublish = InputKey[Unit]("gitPublish", "publishes a folder to a git repository")

    lazy val gitPublisherSettings: Seq[Def.Setting[_]] = Seq(
      gitPublish := {
        val log = streams.value.log
        // Arguments are: source folder, repository, target path, then optional committer name and
        // e-mail; fewer than three makes the indexing below throw.
        val args: Seq[String] = DefaultParsers.spaceDelimited("<arg>").parsed

        val from = file(args(0)).getAbsoluteFile
        val repository = args(1)
        // With version 1.2.0, "api/<version>" becomes "api/1.2.0".
        val targetDirInGhPages = args(2).replace("<version>", version.value)
        val committer = getOrNone(args, 3)
        val committerEmail = getOrNone(args, 4)

        IO.withTemporaryDirectory { tmp ⇒
          val gitRepo = tmp / "repo"
          val directoryForContentToPublish = gitRepo / targetDirInGhPages

          log.debug(s"folder=$from repo=$repository targetDirInGhPages=$targetDirInGhPages committer=$committer committerEmail=$committerEmail tmp=$tmp")

          // Cloning into "repo" inside tmp makes the checkout land at gitRepo.
          val gitCloneWorked = Process(Seq("git", "clone", repository, "--depth", "1", "-b", "gh-pages", "repo"), tmp).run().exitValue() == 0
          if (gitCloneWorked) {
            val workingDir = directoryForContentToPublish.getAbsoluteFile
            IO.copyDirectory(from, workingDir, overwrite = true)
            // Any status output lacking that phrase counts as changes.
            val containsChanges = !Process(Seq("git", "status"), workingDir).lines.toList.mkString.contains("nothing to commit")
            if (containsChanges) {
              // the git identity is only configured when both committer and e-mail are given
              val committerSettingCommandOption = committer.flatMap { committer ⇒
                committerEmail.map { committerEmail ⇒
                  Process(Seq("git", "config", "user.name", committer), workingDir) #&&
                    Process(Seq("git", "config", "user.email", committerEmail), workingDir)
                }
              }
              val publishCommand = Process(Seq("git", "add", "."), workingDir) #&&
                Process(Seq("git", "commit", "-m", "update gh-pages"), workingDir) #&&
                Process(Seq("git", "push", "--quiet", "origin", "gh-pages"), workingDir)
              log.info("try to publish")
              // Each #&& step runs only if the previous exited with 0, so the identity is set
              // before committing.
              if (committerSettingCommandOption.map(_ #&& publishCommand).getOrElse(publishCommand).! != 0) sys.error("publish failed")
            } else {
              log.info("nothing to commit")
            }
          } else {
            sys.error("clone failed")
          }
        }

      },
      aggregate in gitPublish := false
    )

    /**
     * Returns None for an absent index, letting the trailing arguments be omitted.
     */
    private def getOrNone(seq: Seq[String], index: Int) =
      if (seq.isDefinedAt(index)) Some(seq(index)) else None
  }
}
