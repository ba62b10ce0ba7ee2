/*
 * Adapts StudyViewModel.bookImageBytes into a suspend function value that fetches image bytes for
 * a chapter id and a source string.
 */
package com.cyvilio.galnerel.study

internal class BookImageBytesRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    receiver,
    StudyViewModel::class.java,
    "bookImageBytes",
    "bookImageBytes(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, String) -> ByteArray? {
    /**
     * Arguments keep their order, with the chapter id first and then src, and a null result is
     * returned as is.
     */
    override suspend operator fun invoke(
        chapterId: String,
        src: String,
    ): ByteArray? = (this.receiver as StudyViewModel).bookImageBytes(chapterId, src)
}
