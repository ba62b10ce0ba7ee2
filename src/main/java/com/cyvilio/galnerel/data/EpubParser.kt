/*
 * Turns the bytes of an EPUB archive into a local book. parseEpub opens the zip and finds the
 * package document through META-INF/container.xml. It resolves every manifest href with safePath,
 * reads the raster images into Base64, and hands each readable spine chapter to parseLocalChapter.
 * parseLocalChapter walks the XHTML body into heading, paragraph, list item, table and image
 * blocks. It keeps only images whose resolved path is among the images parseEpub kept. When
 * safePath refuses a path, it throws IllegalArgumentException from its require calls.
 */
package com.cyvilio.galnerel.data

import com.cyvilio.galnerel.model.BookBlock
import com.cyvilio.galnerel.model.BookChapter
import com.cyvilio.galnerel.model.BookChapterRef
import com.cyvilio.galnerel.model.BookInlineNode
import com.cyvilio.galnerel.model.BookManifest
import com.cyvilio.galnerel.model.BookTableCell
import com.cyvilio.galnerel.model.LibraryBook
import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.nodes.TextNode
import kotlin.io.encoding.Base64
import no.synth.kmpzip.zip.ZipFile

/**
 * Resolves [path] against the folder [base] inside an archive, e.g. ("OEBPS/text", "../img/a.png")
 * gives "OEBPS/img/a.png". A path that is absolute or climbs out of the archive is refused.
 */
fun safePath(base: String, path: String): String {
    // Fragment and query are cut off first, so "ch1.xhtml#p3" resolves to the chapter file itself,
    // and the checks below run only on what is left.
    val decoded = path.substringBefore('#').substringBefore('?')
    // A leading slash, a backslash or any colon, as in a drive letter or a URL scheme, fails
    // before any joining takes place.
    require(!decoded.startsWith("/") && !decoded.contains('\\') && !decoded.contains(':')) { "Unsafe path in EPUB: $path" }
    // Segments of base and then path are pushed in order. Empty and "." segments are skipped, so
    // doubled slashes collapse.
    val parts = mutableListOf<String>()
    (base.split('/') + decoded.split('/')).forEach { part ->
        when (part) {
            "", "." -> Unit
            ".." -> {
                // A ".." with nothing left to pop would leave the archive root. For example, ("",
                // "../x") fails while ("a", "../x") gives "x".
                require(parts.isNotEmpty()) { "Unsafe path in EPUB: $path" }
                parts.removeAt(parts.lastIndex)
            }
            else -> parts += part
        }
    }
    // The result can be empty, for example ("", ".") gives "", which callers then look up as an
    // entry name.
    return parts.joinToString("/")
}

/**
 * Turns one XHTML chapter into reader blocks: headings, paragraphs, list items, tables and images.
 * An image that is among [assets] is kept as a local asset of the book, and dropped otherwise.
 */
internal fun parseLocalChapter(
    bookId: String,
    index: Int,
    chapterId: String,
    href: String,
    bytes: ByteArray,
    assets: Set<String>,
): BookChapter {
    // The bytes are decoded as UTF-8 whatever encoding the chapter declares, and parsed as HTML.
    val document = Ksoup.parse(bytes.decodeToString())
    // Image sources are relative to the chapter's own folder. A chapter at the archive root gives
    // "".
    val folder = href.substringBeforeLast('/', "")
    // Each block id is bookId-index-position, where position is the number of blocks already
    // added, so ids stay distinct within one chapter.
    val blocks = mutableListOf<BookBlock>()
    // The reader asks for an image as "local-asset:<book id>:<archive path>".
    fun image(element: Element): String? =
        runCatching { safePath(folder, element.attr("src").ifBlank { element.attr("xlink:href") }) }.getOrNull()
            ?.takeIf(assets::contains)?.let { "local-asset:$bookId:$it" }
    // Flattens child nodes recursively. Empty text is dropped, non-element nodes such as comments
    // give nothing, and any other tag becomes a node of that tag name wrapping its own inline
    // children.
    fun inline(element: Element): List<BookInlineNode> = element.childNodes().mapNotNull { node ->
        when {
            node is TextNode -> node.text().takeIf(String::isNotEmpty)?.let { BookInlineNode("text", it) }
            node !is Element -> null
            // Both the HTML img and SVG image tags are checked. An image outside the book's assets
            // yields null and is left out.
            node.tagName() == "img" || node.tagName() == "image" ->
                image(node)?.let { BookInlineNode("image", src = it, alt = node.attr("alt")) }
            // A line break becomes a text node holding a newline, so the break survives
            // flattening.
            node.tagName() == "br" -> BookInlineNode("text", "\n")
            else -> BookInlineNode(node.tagName(), children = inline(node))
        }
    }
    // Adds a block only when it has non-blank text, or holds at least one kept image. Because &&
    // binds tighter than ||, an image alone is enough.
    fun add(type: String, element: Element, level: Int? = null) {
        val children = inline(element)
        if (children.isNotEmpty() && element.text().isNotBlank() || children.any { it.type == "image" }) {
            // The block keeps the element's whole text, trimmed, beside its inline children.
            blocks += BookBlock("$bookId-$index-${blocks.size}", type, level, element.text().trim(), children)
        }
    }
    // Recognised tags become blocks and stop the descent, so a paragraph inside a list item is not
    // added twice. Any other tag becomes a paragraph if it has no child elements and is walked
    // otherwise.
    fun walk(element: Element) {
        element.children().forEach { child ->
            when (val tag = child.tagName()) {
                "h1", "h2", "h3", "h4", "h5", "h6" -> add("heading", child, tag.drop(1).toInt())
                "p", "blockquote", "pre", "dt", "dd" -> add("paragraph", child)
                "li" -> add("list_item", child)
                "img", "image" -> image(child)?.let {
                    // A block-level image uses the same id scheme and keeps its alt text, which
                    // may be empty.
                    blocks += BookBlock("$bookId-$index-${blocks.size}", "image", src = it, alt = child.attr("alt"))
                }
                "table" -> blocks += BookBlock(
                    "$bookId-$index-${blocks.size}",
                    "table",
                    rows = child.select("tr").map { row ->
                        row.children().map { cell -> BookTableCell(cell.tagName() == "th", inline(cell)) }
                    },
                )
                else -> if (child.children().isEmpty()) add("paragraph", child) else walk(child)
            }
        }
    }
    // Only the body is walked; the head contributes nothing but the fallback title.
    walk(document.body())
    // The title falls back from the first heading block, to the document's title element, to a
    // 1-based number. For example, index 0 gives "Chapter 1".
    val title = blocks.firstOrNull { it.type == "heading" }?.text
        ?: document.title().takeIf(String::isNotBlank)
        ?: "Chapter ${index + 1}"
    return BookChapter(chapterId, title, blocks)
}

/**
 * Reads an EPUB without the EPUB library: the container, the package document's manifest and
 * spine, then each XHTML chapter in spine order, with the images the chapters may show.
 */
internal fun parseEpub(id: String, fileName: String, bytes: ByteArray): LocalBookData = ZipFile(bytes).use { zip ->
    fun read(path: String): ByteArray? = zip.getEntry(path)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }
    // A missing container.xml, rootfile or package document all raise the same
    // IllegalStateException message through error().
    val container = Ksoup.parseXml(read("META-INF/container.xml")?.decodeToString() ?: error("This is not an EPUB file."))
    val opfPath = container.getElementsByTag("rootfile").firstOrNull()?.attr("full-path") ?: error("This is not an EPUB file.")
    // The rootfile path is checked by safePath against the archive root before it is read.
    val opf = Ksoup.parseXml(read(safePath("", opfPath))?.decodeToString() ?: error("This is not an EPUB file."))
    // Manifest hrefs are relative to the package document's folder. For example,
    // "OEBPS/content.opf" gives "OEBPS".
    val folder = opfPath.substringBeforeLast('/', "")
    // Matches elements by local name, so "item" and prefixed names such as "dc:title" are both
    // found.
    fun tag(name: String) = opf.getAllElements().filter { it.tagName().substringAfter(':') == name }
    // An href that fails safePath throws here and stops the whole import, whereas a bad image
    // source inside a chapter is only skipped.
    val items = tag("item").map {
        EpubItem(it.attr("id"), safePath(folder, it.attr("href")), it.attr("media-type"), it.attr("properties"))
    }
    // SVG is left out. A raster image that is missing from the archive or larger than 12,000,000
    // bytes is dropped, and the rest are kept as Base64 text keyed by archive path.
    val images = items.filter { it.mediaType.startsWith("image/") && it.mediaType != "image/svg+xml" }
        .mapNotNull { item -> read(item.path)?.takeIf { it.size <= 12_000_000 }?.let { item.path to Base64.encode(it) } }
        .toMap()
    // Base64 uses four characters per three bytes, so length * 3 / 4 estimates the decoded size;
    // for example, 8 characters count as 6 bytes. The total over all kept images must stay at or
    // under 45,000,000.
    require(images.values.sumOf { it.length.toLong() * 3 / 4 } <= 45_000_000L) { "EPUB images exceed the local storage limit." }
    // Spine order sets chapter order. An itemref with no matching id, a non-HTML item or an entry
    // absent from the archive is skipped without error.
    val chapters = tag("itemref").mapNotNull { ref -> items.firstOrNull { it.id == ref.attr("idref") } }
        .filter { it.mediaType == "application/xhtml+xml" || it.path.endsWith(".html", true) || it.path.endsWith(".xhtml", true) }
        .mapNotNull { item -> read(item.path)?.let { item to it } }
    // Both limits apply to the chapters actually read, after skipping.
    require(chapters.isNotEmpty()) { "EPUB contains no readable chapters." }
    require(chapters.size <= 500) { "EPUB contains too many chapters." }
    // The index passed down is the position among readable chapters, not in the spine, so fallback
    // titles and block ids have no gaps.
    val parsed = chapters.mapIndexed { index, (item, chapterBytes) ->
        require(chapterBytes.size <= 4_000_000) { "EPUB chapter is too large: ${item.path}" }
        // A blank manifest id falls back to the chapter's path as its chapter id.
        parseLocalChapter(id, index, item.id.ifBlank { item.path }, item.path, chapterBytes, images.keys)
    }
    // The fallback is the file name without its last extension. For example, "small.epub" gives
    // "small".
    val title = tag("title").firstOrNull()?.text()?.takeIf(String::isNotBlank) ?: fileName.substringBeforeLast('.')
    // The cover is the item marked cover-image if its image was kept. Otherwise it is the first
    // kept image whose file name contains "cover". It may stay null.
    val cover = items.firstOrNull { "cover-image" in it.properties.split(' ') }?.path
        ?.takeIf(images::containsKey)
        ?: images.keys.firstOrNull { it.substringAfterLast('/').contains("cover", ignoreCase = true) }
    LocalBookData(
        LibraryBook(
            id = id,
            title = title,
            author = tag("creator").joinToString(", ") { it.text().trim() }.takeIf(String::isNotBlank),
            description = "Imported EPUB · Stored on this device",
            language = tag("language").firstOrNull()?.text()?.takeIf(String::isNotBlank),
            versionId = "local",
            unlocked = true,
        ),
        BookManifest(id, "local", title, parsed.mapIndexed { index, chapter -> BookChapterRef(chapter.chapterId, chapter.title, index) }),
        parsed,
        images,
        cover,
    )
}
