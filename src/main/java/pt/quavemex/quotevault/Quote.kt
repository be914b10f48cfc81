package pt.quavemex.quotevault

data class Quote(val id: Long = 0, val sourceId: Long, val text: String, val note: String, val page: Int?, val tags: String, val createdAt: Long = System.currentTimeMillis(), val handwrittenNote: String? = null) {
    /**
     * Tags are stored one per line, and blank lines are skipped, so blank input gives an empty
     * list.
     */
    val tagList: List<String> get() = tags.lines().filter { it.isNotBlank() }
}
