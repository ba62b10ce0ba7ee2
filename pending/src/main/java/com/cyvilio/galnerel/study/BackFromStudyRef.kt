/*
 * Exposes StudyViewModel.back as a no-argument function value bound to one view model instance.
 */
package com.cyvilio.galnerel.study

/**
 * The superclass arguments give arity, bound receiver, owner class, method name, JVM signature and
 * flags.
 */
internal class BackFromStudyRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    StudyViewModel::class.java,
    "back",
    "back()V",
    0,
),
    Function0<Unit> {
    /**
     * A receiver that is not a StudyViewModel fails here with ClassCastException, not at
     * construction.
     */
    override fun invoke() {
        (this.receiver as StudyViewModel).back()
    }
}
