package pt.quavemex.quotevault

enum class ExportFormat(val extension: String, val mime: String) {
    MARKDOWN("md", "text/markdown"),
    JSON("json", "application/json"),
}
