package app.vault.safe

/** Страница удалённых записей [items] с позицией [cursor] и признаком [more]. */
class Page(val items: List<RemoteItem>, val cursor: Int, val more: Boolean)
