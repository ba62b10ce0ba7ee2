package com.cyvilio.galnerel.model

import kotlinx.serialization.Serializable

/**
 * 历史记录分页响应，nextCursor 为空表示没有下一页。
 */
@Serializable
data class HistoryResponse(
    val items: List<HistoryItem> = emptyList(),
    val nextCursor: String? = null,
)
