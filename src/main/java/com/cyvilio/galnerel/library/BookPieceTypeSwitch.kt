package com.cyvilio.galnerel.library

import java.util.Objects

object BookPieceTypeSwitch {
    // Returns the first case at or after [restartIndex] that [value] matches: -1 for null, -2 for
    // no match.
    fun switchDispatch(value: Any?, restartIndex: Int): Int {
        // Throws IndexOutOfBoundsException unless restartIndex is 0, 1 or 2; 2 yields -2 for any
        // non-null input.
        Objects.checkIndex(restartIndex, 3)
        if (value == null) return -1
        if (restartIndex == 0 && value is BookPiece.Words) return 0
        // Uses <= so a search starting at 0 still tries Picture after Words fails.
        if (restartIndex <= 1 && value is BookPiece.Picture) return 1
        return -2
    }
}
