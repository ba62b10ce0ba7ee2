/*
 * Builds the entry flow in Compose: a splash screen, a server picker, a combined
 * sign-in/sign-up/password-reset form, a preparing screen and three onboarding steps. Each screen
 * reads StudyUiState and forwards user actions to StudyViewModel, keeping only transient form
 * input in remembered local state. The authentication form picks its fields, checks and submit
 * call from state.screen. The onboarding steps share one page frame and one choice card, whose
 * selection is matched against codes stored in state.preferences. The language and CEFR option
 * lists defined here feed those choice screens.
 */
package com.cyvilio.galnerel.study

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvilio.galnerel.data.ConnectionSettings
import com.cyvilio.galnerel.data.ServerEnvironment
import com.cyvilio.galnerel.data.emailValidationError
import com.cyvilio.galnerel.data.signUpValidationErrors
import com.cyvilio.galnerel.study.generated.resources.Res
import com.cyvilio.galnerel.study.generated.resources.galnerel_app_icon

import org.jetbrains.compose.resources.painterResource

/**
 * Draws the app icon with no content description of its own; callers that want it announced add
 * one through the modifier, as the splash screen does.
 */
@Composable
fun GalneRelMark(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(Res.drawable.galnerel_app_icon),
        contentDescription = null,
        modifier = modifier,
    )
}

/**
 * Shows the centered logo, app name and tagline. The logo's gestures depend on
 * viewModel.debugMode, and a status line appears while state.loading is true.
 */
@Composable
fun SplashScreen(state: StudyUiState, viewModel: StudyViewModel) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (viewModel.debugMode) {
                // In debug mode a long press on the logo opens the server picker.
                GalneRelMark(
                    modifier = Modifier
                        .size(116.dp)
                        .semantics {
                            contentDescription = t(
                                state,
                                "iReadly logo. Long press to choose server.",
                                "i悦读图标，长按可选择服务器。",
                            )
                        }
                        .pointerInput(Unit) {
                            // Keyed on Unit, the gesture detector is set up once for this
                            // composable rather than restarted on every recomposition.
                            detectTapGestures(onLongPress = { viewModel.showDevelopment() })
                        },
                )
            } else {
                // Outside debug mode the logo gets a description but no gesture handler, so the
                // server picker cannot be reached from the splash.
                GalneRelMark(
                    modifier = Modifier
                        .size(116.dp)
                        .semantics {
                            contentDescription = t(state, "iReadly logo", "i悦读图标")
                        },
                )
            }
            Text(
                appName(state),
                color = Ink.deepForest,
                fontSize = 38.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
            )
            Text(
                t(state, "Words come alive in stories.", "让词汇在故事中鲜活起来。"),
                color = Ink.muted,
                fontSize = 15.sp,
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Appears below the fixed 20 dp gap only while state.loading is true.
            if (state.loading) {
                Text(
                    t(state, "Connecting…", "正在连接…"),
                    color = Ink.muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Lets the user pick the development or production server and edit the development URL. Nothing is
 * applied until the primary action passes a new ConnectionSettings to saveConnection.
 */
@Composable
fun DevelopmentScreen(state: StudyUiState, viewModel: StudyViewModel) {
    val defaults = viewModel.connection
    // Keyed on the saved environment, so the local selection survives recompositions but resets
    // whenever the stored connection's environment changes.
    var selectedEnvironment by remember(defaults.environment) {
        mutableStateOf(defaults.environment)
    }
    // Prefills the URL field: a saved development connection shows its saved URL, otherwise
    // viewModel.developmentApiBaseUrl is used. For example, saved production settings start the
    // field at the development default, not the production address. Keyed on the saved URL, so a
    // newly saved URL discards unsaved edits.
    var apiUrl by remember(defaults.apiBaseUrl) {
        mutableStateOf(
            if (defaults.environment == ServerEnvironment.DEVELOPMENT) defaults.apiBaseUrl
            else viewModel.developmentApiBaseUrl,
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
    ) {
        TextButton(onClick = viewModel::back) { Text(t(state, "←  Back to splash", "←  返回启动页")) }
        Eyebrow(t(state, "DEVELOPMENT", "开发环境"))
        Heading(t(state, "Server environment", "服务器环境"))
        Text(
            t(
                state,
                "Choose a server, then tap Use selected server. Switching signs you out.",
                "选择服务器后点击“使用所选服务器”。切换服务器会退出登录。",
            ),
            color = Ink.muted,
        )
        PaperCard {
            TextButton(onClick = { selectedEnvironment = ServerEnvironment.DEVELOPMENT }) {
                Text(
                    (if (selectedEnvironment == ServerEnvironment.DEVELOPMENT) "●  " else "○  ") +
                        t(state, "Development", "开发环境"),
                )
            }
            Text(
                t(state, "Uses the combined Worker on your computer.", "使用电脑上的本地 Worker。"),
                color = Ink.muted,
                fontSize = 13.sp,
            )
            // The URL field is composed only while development is selected, but apiUrl is held
            // outside this branch, so switching to production and back keeps what was typed.
            if (selectedEnvironment == ServerEnvironment.DEVELOPMENT) {
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = apiUrl,
                    onValueChange = { apiUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(t(state, "Local API URL", "本地接口地址")) },
                    singleLine = true,
                )
                Text(
                    t(
                        state,
                        "Android emulator: 10.0.2.2:8788 · iOS simulator: 127.0.0.1:8788",
                        "Android 模拟器：10.0.2.2:8788 · iOS 模拟器：127.0.0.1:8788",
                    ),
                    color = Ink.muted,
                    fontSize = 12.sp,
                )
            }
        }
        PaperCard {
            TextButton(onClick = { selectedEnvironment = ServerEnvironment.PRODUCTION }) {
                Text(
                    (if (selectedEnvironment == ServerEnvironment.PRODUCTION) "●  " else "○  ") +
                        t(state, "Production", "正式环境"),
                )
            }
            // The address shown on this card and the one saved by the primary action are separate
            // literals, so both must change together for the card to match what is saved.
            Text("https://api.vocab-host.example/api/galnerel/v1", color = Ink.muted, fontSize = 12.sp)
        }
        // Any error held in state is rendered here through message, directly above the save
        // button.
        state.error?.let { Text(message(state, it), color = Ink.red) }
        PrimaryAction(
            t(state, "Use selected server", "使用所选服务器"),
            onClick = {
                viewModel.saveConnection(
                    ConnectionSettings(
                        apiBaseUrl = if (selectedEnvironment == ServerEnvironment.PRODUCTION) {
                            "https://api.vocab-host.example/api/galnerel/v1"
                        } else {
                            // The development URL is saved exactly as typed; this screen applies
                            // no trimming or format check before calling saveConnection.
                            apiUrl
                        },
                        environment = selectedEnvironment,
                    ),
                )
            },
        )
    }
}

/**
 * Serves three modes chosen by state.screen (sign-in, sign-up and password reset), varying the
 * fields, texts and submit call within one shared form.
 */
@Composable
fun AuthenticationScreen(state: StudyUiState, viewModel: StudyViewModel) {
    val mode = state.screen
    // Every field is remembered with mode as its key, so moving between sign-in, sign-up and reset
    // clears all input, the terms box and the submitted flag.
    var name by remember(mode) { mutableStateOf("") }
    var email by remember(mode) { mutableStateOf("") }
    var password by remember(mode) { mutableStateOf("") }
    var confirmPassword by remember(mode) { mutableStateOf("") }
    var termsAccepted by remember(mode) { mutableStateOf(false) }
    // Gates the error display: field errors stay hidden until the first press of the primary
    // action in the current mode.
    var submitted by remember(mode) { mutableStateOf(false) }
    val signUp = mode == StudyScreen.SIGN_UP
    val resetPassword = mode == StudyScreen.RESET_PASSWORD
    // Recomputed from the current input on every recomposition and used only for sign-up; an empty
    // map means all sign-up checks pass. Errors are looked up under the keys name, password and
    // confirmPassword.
    val validation = if (signUp) signUpValidationErrors(name, email, password, confirmPassword) else emptyMap()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        GalneRelMark(modifier = Modifier.size(58.dp))
        Eyebrow(t(state, "IREADLY ACCOUNT", "i悦读账号"))
        Heading(
            when {
                resetPassword -> t(state, "Reset your password", "重置密码")
                signUp -> t(state, "Begin your story", "开启你的故事")
                else -> t(state, "Welcome back", "欢迎回来")
            },
        )
        Text(
            if (resetPassword) {
                t(state, "We’ll email a reset link if this address has an account.", "如果该邮箱已注册，我们会发送重置链接。")
            } else if (signUp) {
                t(state, "Create an account to save your progress and review words.", "创建账号以保存学习进度并复习词汇。")
            } else {
                t(state, "Sign in to keep your stories and vocabulary in sync.", "登录以同步故事和词汇。")
            },
            color = Ink.muted,
        )
        if (signUp) {
            OutlinedTextField(
                name,
                { name = it },
                Modifier.fillMaxWidth(),
                label = { Text(t(state, "Name *", "姓名 *")) },
            supportingText = {
                Text(
                    message(
                        state,
                        if (submitted) {
                            // After a submit, a validation message replaces the hint only when one
                            // exists for name; otherwise the hint text is shown again, so the slot
                            // is never blank.
                            validation["name"] ?: "Use 2–120 characters: letters, numbers, spaces or common name punctuation."
                        } else {
                            "Use 2–120 characters: letters, numbers, spaces or common name punctuation."
                        },
                    ),
                )
            },
                isError = submitted && validation["name"] != null,
                singleLine = true,
            )
        }
        // In every mode the email field is checked with emailValidationError, separately from the
        // sign-up validation map.
        OutlinedTextField(
            email,
            { email = it },
            Modifier.fillMaxWidth(),
            label = { Text(t(state, "Email address *", "邮箱地址 *")) },
            isError = submitted && emailValidationError(email) != null,
            supportingText = {
                if (submitted) emailValidationError(email)?.let { Text(message(state, it)) }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        // Reset mode needs only an email, so the password field is left out there.
        if (!resetPassword) {
            OutlinedTextField(
                password,
                { password = it },
                Modifier.fillMaxWidth(),
                label = { Text(t(state, "Password *", "密码 *")) },
            supportingText = {
                if (signUp) Text(
                    message(
                        state,
                        if (submitted) {
                            // In sign-up the hint and errors follow the validation map. In sign-in
                            // no supporting text is shown, and the field is flagged only when it
                            // is empty after a submit.
                            validation["password"] ?: "Use 8–128 characters with no whitespace."
                        } else {
                            "Use 8–128 characters with no whitespace."
                        },
                    ),
                )
            },
                isError = submitted && if (signUp) validation["password"] != null else password.isEmpty(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
        }
        if (signUp) {
            OutlinedTextField(
                confirmPassword,
                { confirmPassword = it },
                Modifier.fillMaxWidth(),
                label = { Text(t(state, "Confirm password *", "确认密码 *")) },
                isError = submitted && validation["confirmPassword"] != null,
                supportingText = {
                    if (submitted) validation["confirmPassword"]?.let { Text(message(state, it)) }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // Terms acceptance is tracked apart from the validation map and is checked only when
            // creating an account.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = termsAccepted, onCheckedChange = { termsAccepted = it })
                Text(
                    t(state, "I agree to the Terms of Service and Privacy Policy.", "我同意服务条款和隐私政策。"),
                    color = Ink.muted,
                    fontSize = 12.sp,
                )
            }
        }
        // The reset-password link is offered only in sign-in mode.
        if (!resetPassword && !signUp) {
            TextButton(onClick = viewModel::showResetPassword) { Text(t(state, "Forgot password?", "忘记密码？")) }
        }
        // Setting submitted first makes errors appear even when no request is sent. Because the
        // when has no else branch, invalid input in any mode stops here silently. For example, a
        // sign-up with valid fields but the box unticked sends nothing and shows the terms message
        // below. Disabling the button while loading blocks repeat submits.
        PrimaryAction(
            when {
                resetPassword -> t(state, "Send reset link", "发送重置链接")
                signUp -> t(state, "Create account  →", "创建账号  →")
                else -> t(state, "Sign in  →", "登录  →")
            },
            onClick = {
                submitted = true
                when {
                    // Reset checks only the email. Sign-in needs a valid email and any non-empty
                    // password, leaving the password length and whitespace rules to sign-up.
                    resetPassword && emailValidationError(email) == null -> viewModel.resetPassword(email)
                    signUp && validation.isEmpty() && termsAccepted ->
                        viewModel.signUp(name, email, password, confirmPassword)
                    !signUp && !resetPassword &&
                        emailValidationError(email) == null &&
                        password.isNotEmpty() -> viewModel.signIn(email, password)
                }
            },
            enabled = !state.loading,
        )
        // Shown only after a submit attempt, matching the condition that keeps signUp from being
        // called while the box is unticked.
        if (signUp && submitted && !termsAccepted) {
            Text(
                t(state, "Accept the terms to create an account.", "请先同意条款再创建账号。"),
                color = Ink.red,
                fontSize = 12.sp,
            )
        }
        if (!resetPassword) {
            // In sign-in and sign-up this link swaps to the other mode; from reset the only way
            // out is back to sign-in.
            TextButton(onClick = if (signUp) viewModel::showSignIn else viewModel::showSignUp) {
                Text(
                    if (signUp) {
                        t(state, "Already have an account? Sign in", "已有账号？登录")
                    } else {
                        t(state, "New to iReadly? Sign up", "还没有账号？注册")
                    },
                )
            }
        } else {
            TextButton(onClick = viewModel::showSignIn) { Text(t(state, "Back to sign in", "返回登录")) }
        }
    }
}

/** The two languages the app and its translations offer. */
internal val languageOptions = listOf(
    LanguageOption("en", "English", "English", "英语", "English", "EN"),
    LanguageOption("zh-CN", "Simplified Chinese", "简体中文", "简体中文", "简体中文", "中"),
)

/** The six CEFR levels, from beginner to proficient. */
internal val levelOptions = listOf(
    LevelOption("A1", "Beginner", "入门", "Everyday words and simple phrases.", "日常词汇和简单短语。", "hello, family, breakfast"),
    LevelOption("A2", "Elementary", "初级", "Short talks about familiar topics.", "关于熟悉话题的简短对话。", "weekend, ticket, neighbour"),
    LevelOption("B1", "Intermediate", "中级", "Stories about work, travel and plans.", "关于工作、旅行和计划的故事。", "budget, delayed, haggle"),
    LevelOption("B2", "Upper intermediate", "中高级", "Opinions, news and longer conversations.", "观点、新闻和较长的对话。", "reluctant, thorough, outcome"),
    LevelOption("C1", "Advanced", "高级", "Nuanced, idiomatic language.", "细腻、地道的表达。", "nuance, scrutinise, albeit"),
    LevelOption("C2", "Proficient", "精通", "Near-native range and precision.", "接近母语的广度与精度。", "quintessential, equivocal"),
)

/**
 * Without an error it shows a waiting message; with one it shows the error, a retry button that
 * calls viewModel.start again and, in debug mode, a link to the server picker.
 */
@Composable
fun PreparingScreen(state: StudyUiState, viewModel: StudyViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GalneRelMark(modifier = Modifier.size(84.dp))
        val error = state.error
        if (error == null) {
            Text(t(state, "Preparing your study space…", "正在准备学习空间…"), color = Ink.muted)
        } else {
            Text(message(state, error), color = Ink.red)
            PrimaryAction(t(state, "Try again", "重试"), viewModel::start)
            // The server picker is offered here only in debug builds, as showDevelopment allows.
            if (viewModel.debugMode) {
                TextButton(onClick = viewModel::showDevelopment) { Text(t(state, "Choose server", "选择服务器")) }
            }
        }
    }
}

/**
 * Shared frame for the onboarding steps, in order: back link, step counter, title, the caller's
 * content, any state error, then the action button, which is disabled while loading. The total of
 * three is written into the counter text, so adding a step means changing it here.
 */
@Composable
private fun OnboardingPage(
    state: StudyUiState,
    viewModel: StudyViewModel,
    step: Int,
    title: String,
    action: String,
    onAction: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
    ) {
        TextButton(onClick = viewModel::back) { Text(t(state, "←  Back", "←  返回")) }
        Eyebrow(t(state, "STEP $step OF 3", "第 $step 步，共 3 步"))
        Heading(title)
        content()
        state.error?.let { Text(message(state, it), color = Ink.red) }
        PrimaryAction(action, onAction, enabled = !state.loading)
    }
}

/**
 * The whole card is clickable and holds no state of its own. Selection is shown twice: by the
 * background color and by a filled or hollow bullet before the title.
 */
@Composable
private fun ChoiceCard(selected: Boolean, title: String, detail: String, onClick: () -> Unit) {
    PaperCard(
        modifier = Modifier.clickable(onClick = onClick),
        color = if (selected) Ink.mist else Ink.paper,
    ) {
        Text((if (selected) "●  " else "○  ") + title, color = Ink.navy, fontWeight = FontWeight.SemiBold)
        Text(detail, color = Ink.muted, fontSize = 13.sp)
    }
}

/**
 * Marks the option whose code equals selected and reports that code on tap; for example, tapping
 * the second card passes zh-CN. A selected value that matches no code leaves every card
 * unselected. Steps one and three both use it, each with its own preference.
 */
@Composable
private fun LanguageChoices(state: StudyUiState, selected: String, onSelect: (String) -> Unit) {
    languageOptions.forEach { option ->
        ChoiceCard(
            selected == option.code,
            "${option.badge}  " + t(state, option.name, option.chineseName),
            option.native,
        ) { onSelect(option.code) }
    }
}

/**
 * Step one: a tap writes the choice through selectAppLanguage at once, and Continue only advances
 * to the next step.
 */
@Composable
fun AppLanguageScreen(state: StudyUiState, viewModel: StudyViewModel) {
    OnboardingPage(state, viewModel, 1, t(state, "Choose the app language", "选择应用语言"), t(state, "Continue", "继续"), viewModel::nextOnboardingStep) {
        LanguageChoices(state, state.preferences.appLanguage, viewModel::selectAppLanguage)
    }
}

/**
 * Each card's title is the level code followed by text picked from title and chineseTitle. The
 * detail line joins the description text to the example words, which are not passed through t.
 */
@Composable
fun CefrLevelScreen(state: StudyUiState, viewModel: StudyViewModel) {
    OnboardingPage(state, viewModel, 2, t(state, "Choose your English level", "选择你的英语水平"), t(state, "Continue", "继续"), viewModel::nextOnboardingStep) {
        levelOptions.forEach { level ->
            ChoiceCard(
                state.preferences.cefrLevel == level.code,
                "${level.code}  " + t(state, level.title, level.chineseTitle),
                t(state, level.description, level.chineseDescription) + "  ·  " + level.examples,
            ) { viewModel.selectCefrLevel(level.code) }
        }
    }
}

/**
 * Final step: its action calls completeOnboarding rather than nextOnboardingStep. Besides the
 * language, it shows two switches whose change handlers are selector objects built from the view
 * model.
 */
@Composable
fun TranslationLanguageScreen(state: StudyUiState, viewModel: StudyViewModel) {
    OnboardingPage(state, viewModel, 3, t(state, "Choose the translation language", "选择释义语言"), t(state, "Start learning", "开始学习"), viewModel::completeOnboarding) {
        LanguageChoices(state, state.preferences.translationLanguage, viewModel::selectTranslationLanguage)
        PaperCard {
            PreferenceSwitch(t(state, "Bilingual glosses", "双语释义"), state.preferences.bilingualGlosses, BilingualGlossesSelector(viewModel))
            PreferenceSwitch(t(state, "Phonetics audio", "音标发音"), state.preferences.phoneticsAudio, PhoneticsAudioSelector(viewModel))
        }
    }
}

/**
 * Holds no state: the switch shows the checked value passed in, so it moves only once onChange
 * leads the caller to pass back a new value.
 */
@Composable
internal fun PreferenceSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Ink.navy)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
