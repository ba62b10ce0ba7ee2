/*
 * Adapts StudyViewModel.bookCoverBytes into a suspend function value that takes a book id and
 * returns cover bytes or null.
 */
package com.cyvilio.galnerel.study

internal class BookCoverBytesRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    StudyViewModel::class.java,
    "bookCoverBytes",
    "bookCoverBytes(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String) -> ByteArray? {
    /**
     * The signature string includes the Continuation parameter that carries suspension, and a null
     * result passes through unchanged.
     */
    override suspend operator fun invoke(id: String): ByteArray? = (this.receiver as StudyViewModel).bookCoverBytes(id)
}
