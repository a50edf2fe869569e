/*
 * Runs git with a time limit and flags files whose last commit is old and has many newer commits.
 * staleness calls run for each file's last commit time, and fetches all HEAD commit times at most
 * once, then reuses them.
 */
package zovo.contextdrift.engine

import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit

object Git {
  private const val TIMEOUT_MS = 3000L

  /**
   * Run `git` from [cwd] with [args] prefixed by `-c core.quotepath=off`. Returns stdout,
   * or null when git fails, is missing, times out, or exits non-zero. Never throws.
   */
  fun run(cwd: String, vararg args: String): String? {
    return try {
      val cmd = buildList {
        add("git")
        add("-c"); add("core.quotepath=off")
        addAll(args)
      }
      val p = ProcessBuilder(cmd)
          .directory(File(cwd))
          .redirectErrorStream(false)
          .start()
      // Closing stdin at once means git sees end of input instead of waiting for it.
      p.outputStream.close()
      val out = StringBuilder()
      // Stdout drains on a daemon thread so a full pipe cannot block waitFor, and a stuck read
      // never keeps the JVM alive.
      val reader = Thread {
        try { out.append(p.inputStream.bufferedReader().readText()) } catch (_: Exception) { }
      }
      reader.isDaemon = true
      reader.start()
      if (!p.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
        p.destroyForcibly()
        return null
      }
      reader.join(1000)
      if (p.exitValue() != 0) return null
      out.toString()
    } catch (_: Exception) {
      null
    }
  }

  /**
   * CD006 git-aware staleness. Returns diagnostics; silent when git is absent.
   */
  fun staleness(ctx: RepoContext, results: List<FileResult>, options: Options): List<Diagnostic> {
    val out = ArrayList<Diagnostic>()
    // options.now is in milliseconds and the threshold is in seconds; for example, 30 days gives
    // 2,592,000.
    val nowSec = options.now / 1000
    val thresholdSec = options.staleDays.toLong() * 86400
    var newestFirst: List<Long>? = null
    for (r in results) {
      val ts = run(ctx.root, "log", "-1", "--format=%ct", "--", r.rel)?.trim()?.toLongOrNull()
          ?: continue
      val age = nowSec - ts
      if (age < thresholdSec) continue
      // If this fetch fails, break skips the remaining files and returns the diagnostics found so
      // far.
      if (newestFirst == null) {
        newestFirst = run(ctx.root, "log", "--format=%ct", "HEAD")
            ?.lines()?.mapNotNull { it.trim().toLongOrNull() } ?: break
      }
      // Counts commits newer than the file's last change; for example, ts 100 with the list 300,
      // 200, 100 gives 2.
      val commits = newestFirst.count { it > ts }
      if (commits < options.staleCommits) continue
      if (r.doc != null && isDisabled(r.doc, "CD006", 0)) continue
      val days = age / 86400
      // The first ten characters of the ISO instant give the UTC date as yyyy-MM-dd.
      val date = Instant.ofEpochSecond(ts).toString().substring(0, 10)
      val firstText = splitLines(r.text).firstOrNull() ?: ""
      out += mkDiag("CD006", Severity.INFO, r.rel, 0, 0, maxOf(1, firstText.length),
          "Last changed $days days ago ($date); the repo has $commits commits since. " +
              "Review it for stale facts.",
          data = mapOf("kind" to "stale", "days" to days, "commits" to commits))
    }
    return out
  }
}
