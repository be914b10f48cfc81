package pt.quavemex.quotevault

/** Um ponto de um traço, com coordenadas e pressão normalizadas entre 0 e 1. */
data class InkPoint(val x: Float, val y: Float, val pressure: Float)
