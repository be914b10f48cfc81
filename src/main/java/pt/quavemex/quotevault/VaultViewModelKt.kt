@file:JvmName("VaultViewModelKt")

package pt.quavemex.quotevault

import java.time.LocalDate
import java.time.ZoneId
import kotlin.random.Random

fun dailyQuote(quotes: List<Quote>, day: LocalDate): Quote? {
    if (quotes.isEmpty()) return null
    val todayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Skipping quotes added today keeps the pick stable, and the day-seeded random repeats it all
    // day.
    val pool = quotes.filter { it.createdAt < todayStart }.ifEmpty { quotes }
    return pool[Random(day.toEpochDay()).nextInt(pool.size)]
}
