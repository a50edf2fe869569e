/*
 * Signals that the glob work limit was hit; skipping stack trace capture keeps throwing it cheap.
 */
package zovo.contextdrift.engine

class GlobBudgetExceeded : RuntimeException("glob work budget exceeded") {
  override fun fillInStackTrace(): Throwable = this
}
