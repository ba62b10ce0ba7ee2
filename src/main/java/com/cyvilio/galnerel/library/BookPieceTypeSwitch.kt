package com.cyvilio.galnerel.library

import java.util.Objects

object BookPieceTypeSwitch {
    // Returns the first case at or after [i] that [o] matches: -1 for null, -2 for no match.
    fun switchDispatch(o: Any?, i: Int): Int {
        // Throws IndexOutOfBoundsException unless i is 0, 1 or 2; 2 yields -2 for any non-null
        // input.
        Objects.checkIndex(i, 3)
        if (o == null) return -1
        if (i == 0 && o is BookPiece.Words) return 0
        // Uses <= so a search starting at 0 still tries Picture after Words fails.
        if (i <= 1 && o is BookPiece.Picture) return 1
        return -2
    }
}
