/*
 * Builds a random password from the chosen character classes and puts at least one character from
 * each enabled class into it. One character is drawn per class, the rest come from all the classes
 * pooled together, and a Fisher–Yates shuffle then mixes the guaranteed characters away from the
 * front.
 */
package app.vault.safe

object Generator {
    fun make(
        length: Int,
        lower: Boolean = true,
        upper: Boolean = true,
        digits: Boolean = true,
        symbols: Boolean = true,
        ambiguous: Boolean = false,
    ): String {
        // Unless ambiguous is true, look-alike characters are dropped from each class.
        fun pool(base: String, exclude: String) =
            base.filter { ambiguous || it !in exclude }.toList()

        val exclude = "O0oIl1|`'\""
        val sets = mutableListOf<List<Char>>()
        if (lower) sets.add(pool("abcdefghijklmnopqrstuvwxyz", exclude))
        if (upper) sets.add(pool("ABCDEFGHIJKLMNOPQRSTUVWXYZ", exclude))
        if (digits) sets.add(pool("0123456789", exclude))
        if (symbols) sets.add(pool("!@#\$%^&*()-_=+[]{};:,.<>?/~", exclude))
        // When every class is turned off, lowercase letters are used.
        if (sets.isEmpty()) sets.add(pool("abcdefghijklmnopqrstuvwxyz", exclude))

        // Length is clamped to between 4 and 128; for example, 2 becomes 4 and 200 becomes 128.
        val len = length.coerceIn(maxOf(sets.size, 4), 128)
        val all = sets.flatten()
        val required = sets.map { it[random.nextInt(it.size)] }.toMutableList()
        repeat(len - required.size) { required.add(all[random.nextInt(all.size)]) }
        for (i in required.size - 1 downTo 1) {
            val j = random.nextInt(i + 1)
            val tmp = required[i]
            required[i] = required[j]
            required[j] = tmp
        }
        return required.joinToString("")
    }
}
