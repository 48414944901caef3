/*
 * Serializable record of one media original, carrying its state, sizes, checksum, copy count,
 * revision, and download and retry flags.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaOriginalItem(
  val id: String,
  val filename: String,
  val mime: String,
  val state: String,
  val bytes: Long,
  val countedBytes: Long,
  val checksum: String,
  val copies: Long,
  val keep: Boolean,
  val revision: Long,
  val canDownload: Boolean,
  val canRetry: Boolean,
)
