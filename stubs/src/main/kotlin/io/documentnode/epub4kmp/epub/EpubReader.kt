// Stand-in for epub4kmp's EpubReader, which no registry here serves: reads an EPUB's container,
// package document (metadata, manifest, spine, cover) and resources, with only the members the app calls.
package io.documentnode.epub4kmp.epub

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import io.documentnode.epub4kmp.domain.Author
import io.documentnode.epub4kmp.util.StringUtil
import no.synth.kmpzip.zip.ZipFile
import okio.Buffer

class MediaType(val name: String)

class Resource(val id: String?, val href: String?, val mediaType: MediaType?, private val data: ByteArray) {
    fun bytes(): ByteArray = data
}

class Resources(val all: List<Resource>)

class SpineReference(val resource: Resource?)

class Spine(val spineReferences: List<SpineReference>)

class Metadata(val firstTitle: String, val authors: List<Author>, val language: String)

class Book(
    val metadata: Metadata,
    val resources: Resources,
    val spine: Spine,
    val coverImage: Resource?,
)

class EpubReader {
    fun readEpub(source: Buffer): Book = ZipFile(source.readByteArray()).use { zip ->
        fun read(path: String): ByteArray? = zip.getEntry(path)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }
        val container = Ksoup.parseXml(read("META-INF/container.xml")?.decodeToString() ?: error("Missing META-INF/container.xml"))
        val opfPath = container.getElementsByTag("rootfile").firstOrNull()?.attr("full-path")
            ?.takeIf(String::isNotBlank) ?: error("Missing package document")
        val opf = Ksoup.parseXml(read(opfPath)?.decodeToString() ?: error("Missing $opfPath"))
        val base = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
        fun tag(name: String): List<Element> = opf.getAllElements().filter { it.tagName().substringAfter(':') == name }
        val resources = tag("item").mapNotNull { item ->
            val href = item.attr("href").takeIf(String::isNotBlank) ?: return@mapNotNull null
            val bytes = read(StringUtil.collapsePathDots(base + href)) ?: return@mapNotNull null
            Resource(item.attr("id"), href, item.attr("media-type").takeIf(String::isNotBlank)?.let(::MediaType), bytes) to
                item.attr("properties")
        }
        val byId = resources.associateBy { it.first.id }
        val coverId = tag("meta").firstOrNull { it.attr("name") == "cover" }?.attr("content")
        val cover = resources.firstOrNull { "cover-image" in it.second.split(' ') }?.first ?: byId[coverId]?.first
        val metadata = Metadata(
            firstTitle = tag("title").firstOrNull()?.text().orEmpty(),
            authors = tag("creator").map { creator ->
                val name = creator.text().trim()
                Author(name.substringBeforeLast(' ', ""), name.substringAfterLast(' '))
                    .also { it.setRole(creator.attr("opf:role").ifBlank { null }) }
            },
            language = tag("language").firstOrNull()?.text().orEmpty(),
        )
        // An itemref whose idref names no loaded manifest item still becomes a SpineReference with
        // a null resource, where epublib's reader skips such an entry.
        Book(
            metadata,
            Resources(resources.map { it.first }),
            Spine(tag("itemref").map { SpineReference(byId[it.attr("idref")]?.first) }),
            cover,
        )
    }
}
