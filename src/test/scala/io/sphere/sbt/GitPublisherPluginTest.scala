/*
 * Runs gitPublish against real git: a bare remote seeded with one gh-pages commit receives the
 * site twice, while a missing repository and a checked-out branch must fail, and the remote's
 * files, author and commit count are then checked.
 */
package io.sphere.sbt

import java.io.File

import org.junit.Assert._
import org.junit.Test

import scala.sys.process.Process

class GitPublisherPluginTest {

  /**
   * Throws if git exits non-zero, so each setup step fails the test at once; the trimmed stdout is
   * returned for comparisons.
   */
  private def git(dir: File, args: String*): String = Process("git" +: args, dir).!!.trim

  @Test def publishesChangesOnlyAndFailsOnGitErrors(): Unit = {
    val build = new SbtBuild("version := \"1.2.0\"\n")
    val remote = new File(build.dir, "remote.git")
    git(build.dir, "init", "-q", "--bare", remote.getPath)
    val seed = build.write("seed/index.html", "home").getParentFile
    git(seed, "init", "-q", "-b", "gh-pages")
    git(seed, "add", ".")
    git(seed, "-c", "user.name=Seed", "-c", "user.email=seed@example.com", "commit", "-qm", "first")
    git(seed, "push", "-q", remote.getPath, "gh-pages")
    build.write("site/index.html", "docs")
    build.write("site/css/style.css", "body {}")

    val publish = s"gitPublish site ${remote.getPath} api/<version> Jane jane@example.com"
    // All three commands run in one launcher start: the repeated publish finds nothing to commit,
    // so only two commands print success, and the missing repository makes the exit code non-zero.
    val (exit, out) = build.sbt(publish, publish, s"gitPublish site ${build.dir}/missing.git api")

    assertEquals(out, 2, "\\[success\\]".r.findAllIn(out).size)
    assertTrue(out, out.contains("[info] nothing to commit"))
    assertNotEquals(out, 0, exit)
    assertEquals("docs", git(remote, "show", "gh-pages:api/1.2.0/index.html"))
    assertEquals("body {}", git(remote, "show", "gh-pages:api/1.2.0/css/style.css"))
    assertEquals("Jane jane@example.com", git(remote, "log", "-1", "--format=%an %ae", "gh-pages"))
    // The seed commit plus one published commit; the <version> placeholder became 1.2.0.
    assertEquals("2", git(remote, "rev-list", "--count", "gh-pages"))

    // the seed has gh-pages checked out, so git refuses the push
    val (pushExit, pushOut) = build.sbt(s"gitPublish site ${seed.getPath} api Jane jane@example.com")
    assertNotEquals(pushOut, 0, pushExit)
  }
}
