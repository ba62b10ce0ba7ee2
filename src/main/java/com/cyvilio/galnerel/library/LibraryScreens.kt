/*
 * Renders the library shelf and a chapter reader with Jetpack Compose. LibraryScreen picks the
 * books for the active tab through libraryBooksForTab and lays them out as ShelfItem cards in a
 * grid. A tap on a card either opens the book or stores it as the target of an unlock dialog.
 * BookReaderScreen shows either a chapter list or the current chapter's blocks, each drawn by
 * BookBlockView. BookBlockView splits inline node trees into text and picture pieces with
 * pieces(), or flattens them with plainText(). Cover and illustration bytes come from suspend
 * callbacks and go to Coil's AsyncImage, with text placeholders when a fetch yields null or
 * decoding fails.
 */
package com.cyvilio.galnerel.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.cyvilio.galnerel.model.BookBlock
import com.cyvilio.galnerel.model.BookChapter
import com.cyvilio.galnerel.model.BookInlineNode
import com.cyvilio.galnerel.model.BookManifest
import com.cyvilio.galnerel.model.LibraryBook
import com.cyvilio.galnerel.model.LibraryResponse
import com.cyvilio.galnerel.study.Ink
import java.util.concurrent.CancellationException

/**
 * Colour aliases taken from Ink; forest and paper are internal so the rest of the module can use
 * them, while ink and muted stay private to this file.
 */
internal val forest = Ink.forest
private val ink = Ink.navy
private val muted = Ink.muted
internal val paper = Ink.paper

// My Reading lists unlocked books; local imports appear there only once bookmarked.
fun libraryBooksForTab(library: LibraryResponse, myReading: Boolean): List<LibraryBook> =
    if (myReading) library.books.filter { it.unlocked && (!it.id.startsWith("local:") || it.bookmarked) } else library.books

/**
 * The caller owns the tab flag, the loading and failure flags and the library data. The only state
 * kept here is which locked book the unlock dialog is asking about.
 */
@Composable
fun LibraryScreen(
    library: LibraryResponse?,
    bookmarksTab: Boolean,
    chinese: Boolean,
    onTab: (Boolean) -> Unit,
    onOpen: (LibraryBook) -> Unit,
    onUnlock: (LibraryBook) -> Unit,
    onBookmark: (LibraryBook) -> Unit,
    loading: Boolean,
    failed: Boolean,
    onRetry: () -> Unit,
    onCoverBytes: suspend (String) -> ByteArray?,
) {
    // A non-null value means the unlock dialog is showing. A tap on a locked card sets it, and
    // dismissing the dialog or pressing either of its buttons clears it.
    var pendingUnlock by remember { mutableStateOf<LibraryBook?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The active tab gets the filled forest Button and the other tab an outlined muted
            // one. Each button reports its own tab, so tapping the already active tab still calls
            // onTab.
            if (bookmarksTab) OutlinedButton(onClick = { onTab(false) }, modifier = Modifier.weight(1f)) { Text(if (chinese) "书架" else "Bookshelf", color = muted) }
            else Button(
                onClick = { onTab(false) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = forest, contentColor = Color.White),
            ) { Text(if (chinese) "书架" else "Bookshelf") }
            if (bookmarksTab) Button(
                onClick = { onTab(true) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = forest, contentColor = Color.White),
            ) { Text(if (chinese) "我的阅读" else "My Reading") }
            else OutlinedButton(onClick = { onTab(true) }, modifier = Modifier.weight(1f)) { Text(if (chinese) "我的阅读" else "My Reading", color = muted) }
        }
        // With no library yet, a failure wins over loading; if neither flag is set, only the tab
        // row is shown. return@Column leaves only the column lambda, so the dialog check after the
        // column still runs.
        if (library == null) {
            if (failed) {
                Text(if (chinese) "无法加载书库。" else "Could not load the library.", color = muted)
                Button(onClick = onRetry, modifier = Modifier.padding(top = 12.dp)) { Text(if (chinese) "重试" else "Try again") }
            } else if (loading) {
                Text(if (chinese) "正在加载书库…" else "Loading library…", color = muted)
            }
            return@Column
        }
        // The points balance is shown only on the Bookshelf tab, where redeeming happens.
        if (!bookmarksTab) {
            Text(
                if (chinese) "当前积分：${library.pointsBalance}" else "Current points: ${library.pointsBalance}",
                modifier = Modifier.padding(bottom = 16.dp),
                color = forest,
            )
        }
        // For example, an unlocked book with id "local:notes" that is not bookmarked appears on
        // Bookshelf but not on My Reading.
        val books = libraryBooksForTab(library, bookmarksTab)
        // weight(1f) gives this box the height left under the tabs and the points line, so the
        // grid scrolls inside it instead of pushing past the screen.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            if (books.isEmpty()) {
                Text(
                    when {
                        // An empty list gets a different message on My Reading, because that tab
                        // filters to unlocked books.
                        bookmarksTab -> if (chinese) "尚未解锁读物。" else "No unlocked publications yet."
                        else -> if (chinese) "暂无读物。" else "No publications yet."
                    },
                    modifier = Modifier.padding(20.dp),
                    color = muted,
                )
            } else {
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // For example, a 599dp-wide area gets 2 columns and a 600dp one gets 4.
                    val columns = if (maxWidth < 600.dp) 2 else 4
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Items are keyed by book id, so ids must be unique in the list, as lazy
                        // grid keys require. Unlocked books open directly; locked ones only set
                        // pendingUnlock.
                        items(books, key = { it.id }) { book ->
                            ShelfItem(
                                book = book,
                                chinese = chinese,
                                onBookmark = { onBookmark(book) },
                                onCoverBytes = onCoverBytes,
                                onClick = { if (book.unlocked) onOpen(book) else pendingUnlock = book },
                            )
                        }
                    }
                }
            }
        }
    }
    // A null library counts as 0 points. For example, a balance of 120 against a redeemPoints of
    // 150 gives enough = false: the dialog explains the shortfall and its button reads OK without
    // calling onUnlock.
    pendingUnlock?.let { book ->
        val points = library?.pointsBalance ?: 0
        val enough = points >= book.redeemPoints
        AlertDialog(
            onDismissRequest = { pendingUnlock = null },
            title = { Text(if (chinese) "解锁《${book.title}》" else "Unlock ${book.title}") },
            text = {
                Text(
                    when {
                        // When there are enough points the message asks for confirmation.
                        // Otherwise the chinese flag picks the language of the shortfall message.
                        enough -> {
                            if (chinese) "当前积分：$points。使用 ${book.redeemPoints} 积分解锁这本读物？"
                            else "You have $points points. Redeem this publication for ${book.redeemPoints} points?"
                        }
                        chinese -> "解锁这本读物需要 ${book.redeemPoints} 积分，当前只有 $points 积分。完成更多故事即可赚取积分。"
                        else -> "This publication costs ${book.redeemPoints} points; you have $points. Complete more stories to earn points."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingUnlock = null
                        if (enough) onUnlock(book)
                    }
                ) {
                    // The confirm label follows the same choice as the message, Redeem when enough
                    // and OK otherwise, in the chosen language.
                    Text(if (enough) if (chinese) "兑换" else "Redeem" else if (chinese) "知道了" else "OK")
                }
            },
            dismissButton = { TextButton(onClick = { pendingUnlock = null }) { Text(if (chinese) "取消" else "Cancel") } },
        )
    }
}

/**
 * One shelf card: a cover or a typographic placeholder, a lock overlay or a bookmark star, then
 * the title and kind label. The whole column is the tap target for opening or unlocking.
 */
@Composable
internal fun ShelfItem(
    book: LibraryBook,
    chinese: Boolean,
    onBookmark: () -> Unit,
    onCoverBytes: suspend (String) -> ByteArray?,
    onClick: () -> Unit,
) {
    // Both states are keyed by book.id, so a grid slot that now shows another book starts without
    // a stale cover or failure flag.
    var coverBytes by remember(book.id) { mutableStateOf<ByteArray?>(null) }
    var coverFailed by remember(book.id) { mutableStateOf(false) }
    // Fetches the cover once per book id. CancellationException is rethrown so that leaving the
    // composition or changing the id cancels cleanly rather than storing null. Any other exception
    // becomes null, which shows the placeholder.
    LaunchedEffect(book.id) {
        coverBytes = try {
            onCoverBytes(book.id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An aspect ratio of 0.72 makes a 100dp-wide card about 139dp tall. The background colour,
        // seen behind a letterboxed cover or the placeholder, depends on whether kind is
        // "magazine_issue".
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(0.72f).clip(RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFFE7E1D7), RoundedCornerShape(8.dp))
                .background(if (book.kind == "magazine_issue") Color(0xFF243F50) else Color(0xFF314C40), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            val loadedCover = coverBytes
            // Once AsyncImage reports a decode error, coverFailed stays true for this book id, so
            // the placeholder is shown from then on even though bytes are present.
            if (loadedCover != null && !coverFailed) {
                AsyncImage(
                    model = loadedCover,
                    contentDescription = if (chinese) "${book.title} 封面" else "Cover of ${book.title}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    onError = { coverFailed = true },
                )
            } else {
                // SpaceBetween pins the kind tag to the top and the brand line to the bottom, with
                // the title between them, cut to four lines.
                Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.SpaceBetween) {
                    Text(if (book.kind == "magazine_issue") "MAGAZINE" else "BOOK", color = Color.White.copy(alpha = 0.75f), fontSize = 10.sp)
                    Text(book.title, color = Color.White, fontSize = 18.sp, fontFamily = FontFamily.Serif, overflow = TextOverflow.Ellipsis, maxLines = 4)
                    Text(if (chinese) "i悦读 · iReader" else "iReadly · iReader", color = Color.White.copy(alpha = 0.7f), fontSize = 9.sp)
                }
            }
            // Locked books get a dim overlay with a lock glyph and no star. Unlocked books get a
            // star in the top corner whose own clickable handles bookmarking apart from the card
            // tap, with a spoken description for accessibility.
            if (!book.unlocked) Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("🔒", modifier = Modifier.background(Color.White.copy(alpha = 0.88f), RoundedCornerShape(30.dp)).padding(12.dp), fontSize = 30.sp) }
            else Text(
                if (book.bookmarked) "★" else "☆",
                color = forest,
                fontSize = 19.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(30.dp))
                    .semantics { contentDescription = if (chinese) if (book.bookmarked) "从我的阅读移除" else "加入我的阅读" else if (book.bookmarked) "Remove from My Reading" else "Add to My Reading" }
                    .clickable(onClick = onBookmark)
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            )
        }
        Text(book.title, modifier = Modifier.padding(top = 8.dp), color = ink, fontSize = 16.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
        Text(if (book.kind == "magazine_issue") if (chinese) "杂志" else "Magazine" else if (chinese) "图书" else "Book", color = muted, fontSize = 11.sp)
        // Books with the "local:" id prefix also get a text toggle under the title, whether or not
        // they are unlocked.
        if (book.id.startsWith("local:")) {
            TextButton(onClick = onBookmark) {
                Text(
                    if (book.bookmarked) if (chinese) "从我的阅读移除" else "Remove from My Reading" else if (chinese) "加入我的阅读" else "Add to My Reading",
                    color = forest,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * With no chapter, lists the manifest's chapters as tappable rows; with a chapter, shows its
 * blocks and a button to the following chapter. Chapter choice goes back to the caller through
 * onChapter.
 */
@Composable
fun BookReaderScreen(
    book: LibraryBook?,
    manifest: BookManifest?,
    chapter: BookChapter?,
    chinese: Boolean,
    onChapter: (String) -> Unit,
    onImageBytes: suspend (String, String) -> ByteArray?,
    onDictionaryWord: (String) -> Unit,
) {
    // Nothing is drawn until a book is given.
    if (book == null) return
    val chapters = manifest?.chapters.orEmpty()
    // The current chapter's position in the manifest, or -1 when no chapter matches.
    val index = chapters.indexOfFirst { it.id == chapter?.chapterId }
    // Keying on the book and chapter gives each chapter a fresh LazyColumn, so its scroll position
    // starts at the top and does not carry over from the previous chapter.
    key(book.id, chapter?.chapterId) {
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                Text(book.title, modifier = Modifier.padding(top = 16.dp), color = ink, fontSize = 27.sp, fontFamily = FontFamily.Serif)
                book.author?.let { Text(it, color = muted) }
            }
            if (chapter == null) {
                item { Text(if (chinese) "目录" else "Contents", color = ink, fontSize = 23.sp, fontFamily = FontFamily.Serif) }
                // Rows are keyed by chapter id, and a tap hands that id to onChapter.
                items(chapters, key = { it.id }) { document ->
                    Text(
                        document.title,
                        color = ink,
                        modifier = Modifier.fillMaxWidth().border(1.dp, paper.copy(alpha = .85f), RoundedCornerShape(8.dp))
                            .clickable { onChapter(document.id) }.padding(12.dp),
                    )
                }
            } else {
                item { Text(if (chinese) "长按或双击单词可打开离线词典。" else "Long press or double tap a word for the offline dictionary.", color = muted, fontSize = 12.sp) }
                item { Text(chapter.title, color = ink, fontSize = 23.sp, fontFamily = FontFamily.Serif) }
                // Blocks are keyed by their id. The image callback is bound to this book's id so
                // BookBlockView only has to pass the image src.
                items(chapter.blocks, key = { it.id }) { block ->
                    BookBlockView(
                        block = block,
                        chinese = chinese,
                        onImageBytes = { src -> onImageBytes(book.id, src) },
                        onDictionaryWord = onDictionaryWord,
                    )
                }
                // getOrNull returns null past the last chapter, so the button is absent on the
                // final one.
                item { chapters.getOrNull(index + 1)?.let { Button(onClick = { onChapter(it.id) }, modifier = Modifier.fillMaxWidth()) { Text(if (chinese) "下一章" else "Next chapter") } } }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Recursively flattens inline nodes to a string: breaks become newlines, images become their alt
 * text, and any other type contributes only its children, not its own text. For example, text "a",
 * line_break, then a node with child text "b" gives "a\nb".
 */
private fun plainText(nodes: List<BookInlineNode>): String =
    nodes.joinToString(separator = "") { node ->
        when (node.type) {
            "line_break" -> "\n"
            "image" -> node.alt.orEmpty()
            "text" -> node.text.orEmpty()
            else -> plainText(node.children)
        }
    }

/**
 * Splits inline nodes into runs of words separated by pictures, in document order. For example,
 * text "Hi", an image, then text " " gives Words("Hi") and Picture(src, alt); the trailing blank
 * run is dropped.
 */
private fun pieces(nodes: List<BookInlineNode>): List<BookPiece> {
    val result = mutableListOf<BookPiece>()
    val text = StringBuilder()

    // Emits the gathered text as one Words piece unless it is blank, then clears it, so whitespace
    // between pictures makes no empty piece.
    fun flush() {
        if (text.isNotBlank()) result += BookPiece.Words(text.toString())
        text.clear()
    }

    fun visit(node: BookInlineNode) {
        when (node.type) {
            "image" -> {
                flush()
                // Text gathered before the image is flushed first so order is kept. A missing src
                // becomes an empty string.
                result += BookPiece.Picture(node.src.orEmpty(), node.alt)
            }
            "line_break" -> text.append('\n')
            else -> {
                // Any node that is not an image or break adds its own text and then its
                // children's, so a node with both contributes both, in that order.
                node.text?.let(text::append)
                node.children.forEach(::visit)
            }
        }
    }
    // The final flush picks up text after the last image, or all of it when there are no images.
    nodes.forEach(::visit)
    flush()
    return result
}

/**
 * Shows a grey box while loading, then the decoded image, and otherwise the alt text or a fallback
 * message.
 */
@Composable
private fun BookImage(
    src: String,
    alt: String?,
    chinese: Boolean,
    onImageBytes: suspend (String) -> ByteArray?,
) {
    // All three states are keyed by src, so a new source restarts in the loading state.
    val bytes = remember(src) { mutableStateOf<ByteArray?>(null) }
    val loading = remember(src) { mutableStateOf(true) }
    val failed = remember(src) { mutableStateOf(false) }
    LaunchedEffect(src) {
        // Loading ends once the fetch returns bytes or null or throws an ordinary exception.
        // Cancellation is rethrown, as in ShelfItem.
        bytes.value = try { onImageBytes(src) } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
        loading.value = false
    }
    when {
        // The placeholder is 180dp tall, while a shown image gets 260dp with Fit scaling.
        loading.value -> Box(Modifier.fillMaxWidth().height(180.dp).background(Color(0xFFEDEEEB)))
        bytes.value != null && !failed.value -> AsyncImage(
            model = bytes.value,
            contentDescription = alt ?: "Illustration",
            modifier = Modifier.fillMaxWidth().height(260.dp).background(Color(0xFFEDEEEB)),
            contentScale = ContentScale.Fit,
            onError = { failed.value = true },
        )
        else -> Text(
            alt?.takeIf(String::isNotBlank) ?: if (chinese) "图片暂时无法显示" else "Image unavailable",
            modifier = Modifier.fillMaxWidth().background(Color(0xFFEDEEEB)).padding(18.dp),
            color = muted,
        )
    }
}

/**
 * Draws mixed pieces in order inside one paper panel. The heading flag only enlarges the text
 * pieces.
 */
@Composable
private fun BookInlineContent(
    pieces: List<BookPiece>,
    chinese: Boolean,
    onImageBytes: suspend (String) -> ByteArray?,
    onDictionaryWord: (String) -> Unit,
    heading: Boolean = false,
) {
    // The 10dp spacing separates text runs from the pictures split out by pieces().
    Column(
        Modifier.fillMaxWidth().background(paper).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Pictures go to BookImage and word runs to DictionaryText, so each run stays open to the
        // dictionary callback.
        pieces.forEach { piece ->
            when (piece) {
                is BookPiece.Picture -> BookImage(piece.src, piece.alt, chinese, onImageBytes)
                is BookPiece.Words -> DictionaryText(
                    text = piece.text,
                    modifier = Modifier.fillMaxWidth(),
                    color = ink,
                    fontSize = if (heading) 22.sp else 17.sp,
                    lineHeight = if (heading) 28.sp else 27.sp,
                    onDictionaryWord = onDictionaryWord,
                )
            }
        }
    }
}

/**
 * Picks the rendering by block type: image, table, or any other type as inline content.
 */
@Composable
internal fun BookBlockView(
    block: BookBlock,
    chinese: Boolean,
    onImageBytes: suspend (String) -> ByteArray?,
    onDictionaryWord: (String) -> Unit,
) {
    // An image block uses its own src and alt, with an empty src when none is set.
    when (block.type) {
        "image" -> BookImage(block.src.orEmpty(), block.alt, chinese, onImageBytes)
        "table" -> Column(
            Modifier.fillMaxWidth().background(paper).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Table cells are stacked one under another, row by row, each in its own panel. Column
            // positions are not laid out side by side.
            block.rows.forEach { row ->
                row.forEach { cell ->
                    BookInlineContent(pieces(cell.children), chinese, onImageBytes, onDictionaryWord)
                }
            }
        }
        else -> {
            val nodes = block.children
            // The split is remembered per nodes list and recomputed only when that list changes.
            val pieces = remember(nodes) { pieces(nodes) }
            // When a picture is present the pieces path is used and block.text is ignored, so the
            // images appear in place.
            if (pieces.any { it is BookPiece.Picture }) {
                BookInlineContent(pieces, chinese, onImageBytes, onDictionaryWord, block.type == "heading")
            } else {
                // A non-blank block.text is preferred over flattening the nodes. When both are
                // blank nothing is drawn for the block.
                val text = block.text?.takeIf { it.isNotBlank() } ?: plainText(nodes)
                // List items get a bullet prefix, and headings use the larger font and line
                // height.
                if (text.isNotBlank()) DictionaryText(
                    text = if (block.type == "list_item") "•  $text" else text,
                    modifier = Modifier.fillMaxWidth().background(paper).padding(12.dp),
                    color = ink,
                    fontSize = if (block.type == "heading") 22.sp else 17.sp,
                    lineHeight = if (block.type == "heading") 28.sp else 27.sp,
                    onDictionaryWord = onDictionaryWord,
                )
            }
        }
    }
}
