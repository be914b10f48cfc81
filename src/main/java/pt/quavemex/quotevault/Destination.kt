package pt.quavemex.quotevault

enum class Destination { HOME, SOURCE, EDITOR, HANDWRITING, SCANNER, CARD }
