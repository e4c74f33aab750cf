/*
 * Turns M3U playlist text into a list of Channel objects. It scans the lines, and for each #EXTINF
 * line it reads the name and the quoted attributes, then takes the following URL line. The index
 * then jumps to that URL line so it is not scanned again. Entries without a URL are dropped, and
 * the start and a summary of the result are logged through RemoteLog.
 */
package com.vallatra.m3ustream.data

import com.vallatra.m3ustream.RemoteLog
import com.vallatra.m3ustream.model.Channel

object M3UParser {

    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val lines = content.lines()
        var i = 0

        RemoteLog.i("M3U parse start", mapOf("lines" to lines.size.toString()))

        while (i < lines.size) {
            val line = lines[i].trim()

            if (line.startsWith("#EXTINF:")) {
                // If the line has no comma, the whole trimmed line becomes the name.
                val name = line.substringAfterLast(",").trim()
                val logo = extractAttribute(line, "tvg-logo")
                // A missing or empty group-title falls back to "Sin categoría".
                val category = extractAttribute(line, "group-title").ifEmpty { "Sin categoría" }
                val tvgId = extractAttribute(line, "tvg-id")

                // The stream URL is the next non-empty line that is not a directive
                var url = ""
                for (j in (i + 1) until lines.size) {
                    val next = lines[j].trim()
                    // The next entry ends the search, so an entry without a URL does not take that one's.
                    if (next.startsWith("#EXTINF:")) break
                    if (next.isNotEmpty() && !next.startsWith("#")) {
                        url = next
                        // Moving i to the URL line means the i++ below resumes on the line after
                        // it.
                        i = j
                        break
                    }
                }

                // When no URL is found, i is unchanged and scanning continues with the next line.
                if (url.isNotEmpty()) {
                    channels.add(Channel(name, url, logo, category, tvgId))
                }
            }
            i++
        }

        RemoteLog.i("M3U parse done", mapOf(
            "channels" to channels.size.toString(),
            "categories" to channels.map { it.category }.distinct().size.toString(),
            "preview" to (channels.firstOrNull()?.name ?: "none")
        ))

        return channels
    }

    private fun extractAttribute(line: String, attr: String): String {
        // The attribute name is put into the pattern unescaped. The first quoted value is
        // captured, so tvg-logo="a.png" yields a.png, and an absent attribute yields an empty
        // string.
        val regex = Regex("""$attr="([^"]*)"""")
        return regex.find(line)?.groupValues?.getOrNull(1) ?: ""
    }
}
