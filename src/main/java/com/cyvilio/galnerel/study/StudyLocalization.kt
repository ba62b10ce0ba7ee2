/*
 * Translates English UI messages and metadata tags into Simplified Chinese when the user's app
 * language is "zh-CN", and otherwise passes them through. message tries four fixed prefixes that
 * carry a variable tail, then network-error substrings, then an exact lookup in chineseMessages.
 * If none of these match, it falls back to a generic text chosen by the notice flag. metadata maps
 * lowercased tag values to fixed Chinese labels. Both read only state.preferences.appLanguage and
 * keep no state of their own.
 */
package com.cyvilio.galnerel.study

/**
 * The first matching rule wins, so the prefix checks decide before any substring check runs. For
 * example, "Request failed (504)" becomes "请求失败（504）。" even though later rules are never reached.
 * "Library request failed (" never hits the "Request failed (" branch, because startsWith is
 * case-sensitive.
 */
fun message(state: StudyUiState, value: String, notice: Boolean = false): String {
    // Outside Chinese mode the value comes back unchanged, including unknown text, and notice has
    // no effect.
    if (state.preferences.appLanguage != "zh-CN") return value
    if (value.startsWith("Correct · next review ")) {
        return "回答正确 · 下次复习 ${value.removePrefix("Correct · next review ")}"
    }
    if (value.startsWith("Review again ")) {
        return "需要再复习 ${value.removePrefix("Review again ")}"
    }
    if (value.startsWith("Request failed (")) {
        // The code keeps the text between the first '(' and the first ')' after it. If there is no
        // ')', the whole remainder after '(' is kept.
        return "请求失败（${value.substringAfter('(').substringBefore(')')}）。"
    }
    if (value.startsWith("Library request failed (")) {
        return "书库加载失败（HTTP ${value.substringAfter('(').substringBefore(')')}）。请重试。"
    }
    // The match ignores case and can be anywhere in the text, so any raw exception text mentioning
    // a timeout maps to this one sentence.
    if (value.contains("timeout", ignoreCase = true)) return "连接超时，请检查网络后重试。"
    if (value.contains("Unable to resolve host", ignoreCase = true) ||
        value.contains("UnresolvedAddress", ignoreCase = true) ||
        value.contains("ConnectException", ignoreCase = true)
    ) {
        return "无法连接服务器，请检查网络后重试。"
    }
    // The lookup is exact and case-sensitive. An unmatched value loses its English wording: it
    // gets a generic success text when notice is true and a generic failure text otherwise.
    return chineseMessages[value] ?: if (notice) "操作已完成。" else "操作失败，请重试。"
}

/**
 * English mode still replaces underscores, so "noun_phrase" becomes "noun phrase".
 */
fun metadata(state: StudyUiState, value: String): String {
    if (state.preferences.appLanguage != "zh-CN") return value.replace('_', ' ')
    // Lowercasing applies only to the lookup key. An unmatched value keeps its original case, so
    // "Past_Tense" becomes "Past Tense".
    return when (value.lowercase()) {
        "adjective" -> "形容词"
        "adjective_phrase" -> "形容词短语"
        "adverb" -> "副词"
        "assigned" -> "已分配"
        "completed" -> "已完成"
        "expression" -> "表达"
        "noun" -> "名词"
        "noun_phrase" -> "名词短语"
        "phrase" -> "短语"
        "practiced" -> "已练习"
        "reading" -> "阅读中"
        "verb" -> "动词"
        "verb_phrase" -> "动词短语"
        "vocabulary" -> "词汇"
        else -> value.replace('_', ' ')
    }
}

/**
 * Keys must equal the English source text exactly, including trailing periods. Several keys
 * deliberately share one translation.
 */
private val chineseMessages = mapOf(
    "Something went wrong" to "发生错误，请重试。",
    "Could not save study settings" to "无法保存学习设置，请重试。",
    "Library service is unavailable (HTTP 404)." to "书库服务尚未上线（HTTP 404）。请更新服务器后重试。",
    "Set up your iReader account first" to "阅读账号尚未初始化，请重试。",
    "Invalid connection settings" to "服务器设置无效。",
    "Environment selection is available in debug builds" to "只有调试版本可以切换服务器环境。",
    "Enter a valid local URL" to "请输入有效的本地服务器地址。",
    "Use a local network host for development" to "开发环境请使用本地网络地址。",
    "API URL must end with /api/galnerel/v1" to "接口地址必须以 /api/galnerel/v1 结尾。",
    "Enter your email address." to "请输入邮箱地址。",
    "Enter a valid email address." to "请输入有效的邮箱地址。",
    "Invalid email" to "邮箱地址无效。",
    "Enter your name." to "请输入姓名。",
    "Name must have 2–120 characters." to "姓名长度须为 2–120 个字符。",
    "Use 2–120 characters: letters, numbers, spaces or common name punctuation." to "请输入 2–120 个字符，可使用字母、数字、空格和常见姓名标点。",
    "Enter a password." to "请输入密码。",
    "Enter your password." to "请输入密码。",
    "Password must not contain whitespace." to "密码不能包含空格或其他空白字符。",
    "Password must have 8–128 characters." to "密码长度须为 8–128 个字符。",
    "Use 8–128 characters with no whitespace." to "请使用 8–128 个字符，且不能包含空白字符。",
    "Confirm your password." to "请确认密码。",
    "Passwords do not match." to "两次输入的密码不一致。",
    "Enter your current password." to "请输入当前密码。",
    "Sign in again" to "请重新登录。",
    "Sign in to continue" to "请登录后继续。",
    "Sign in to review words" to "请登录后复习词汇。",
    "Sign in again to save preferences" to "请重新登录后保存偏好设置。",
    "Sign in again before deleting your account" to "请重新登录后删除账号。",
    "Session expired. Sign in again" to "登录已过期，请重新登录。",
    "Your session expired. Sign in again." to "登录已过期，请重新登录。",
    "Email or password is incorrect." to "邮箱或密码错误。",
    "This email already has an account. Sign in instead." to "该邮箱已注册，请直接登录。",
    "Choose a stronger password." to "请设置更安全的密码。",
    "Email and password sign-in is disabled for this service." to "此服务未启用邮箱密码登录。",
    "Too many attempts. Try again later." to "尝试次数过多，请稍后重试。",
    "If this address has an account, a reset email is on its way." to "如果该邮箱已注册，密码重置邮件会发送到该邮箱。",
    "Your account and study data were deleted." to "你的账号和学习数据已删除。",
    "Fill every blank with a different word" to "请为每个空格选择不同的词语。",
    "Firebase ID token required" to "请重新登录。",
    "Invalid Firebase ID token" to "登录已过期，请重新登录。",
    "Call /auth/bootstrap first" to "账号尚未初始化，请重新登录。",
    "Account is disabled" to "此账号已停用。",
    "Published story not found" to "未找到已发布的故事。",
    "Story not found" to "未找到故事。",
    "Story revision not found" to "未找到该版本的故事。",
    "Exercise not found" to "未找到练习。",
    "Exercise revision not found" to "未找到该版本的练习。",
    "Vocabulary sense not found" to "未找到词汇释义。",
    "Review vocabulary not found" to "未找到待复习词汇。",
    "Review state changed; refresh the due queue" to "复习状态已更新，请刷新待复习列表。",
    "Choose a valid option" to "请选择有效的选项。",
    "Every question must be answered exactly once with a distinct option" to "请为每道题选择一个不同的答案。",
    "Too many submissions; try again later" to "提交次数过多，请稍后重试。",
    "Invalid CEFR level" to "英语水平无效。",
    "Invalid study timezone" to "设备时区无效。",
    "Invalid IANA timezone" to "设备时区无效。",
    "Invalid display settings" to "显示设置无效。"
)
