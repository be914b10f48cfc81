package pt.quavemex.quotevault

data class ArchiveSnapshot(val sources: List<Source>, val quotesBySource: Map<Long, List<Quote>>)
