/*
 * Holds fixed composable slot contents for media and draft dialogs: button labels, one plain label
 * and two loading spinners. Each object keeps one lambda that captures nothing in a val, built
 * once on first access and returned as the same instance on every later read. A caller passing one
 * as a slot therefore hands Compose an unchanged argument across recompositions. Every label
 * passes its literal through calendarText before Text displays it.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCalendarMediaPlaybackLambda_1074776203 {
    /**
     * The RowScope receiver means this lambda runs only inside a row scope, matching slots typed
     * RowScope.() -> Unit such as Material3 button content; the label becomes a row child.
     */
    val `lambda_1074776203`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Keep draft and close"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda_1095147644 {
    val `lambda_1095147644`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Save changes"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda_1329007289 {
    val `lambda_1329007289`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Keep reading"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda_1335751370 {
    val `lambda_1335751370`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Cancel"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda_1671802563 {
    /**
     * With no receiver this spinner fits any plain composable slot; CircularProgressIndicator
     * without a progress argument spins indefinitely instead of showing a fraction.
     */
    val `lambda_1671802563`: @Composable () -> Unit = {
        CircularProgressIndicator()
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda_280216520 {
    val `lambda_280216520`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Use video"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda_967939588 {
    /**
     * Unlike the labels around it, this text has no RowScope receiver, so it fits a plain
     * composable slot rather than a button's row content.
     */
    val `lambda_967939588`: @Composable () -> Unit = {
        Text(calendarText("Not now"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda1089669826 {
    /**
     * Same literal as the earlier Cancel label, but in a separate object, so the two are distinct
     * instances and editing one leaves the other unchanged.
     */
    val `lambda1089669826`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Cancel"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda1294065958 {
    val `lambda1294065958`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Save"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda1725411567 {
    val `lambda1725411567`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Use original format"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda1756641963 {
    val `lambda1756641963`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Continue"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda2053312445 {
    val `lambda2053312445`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Remove photo"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda2092823068 {
    val `lambda2092823068`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Keep draft"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda2127254894 {
    val `lambda2127254894`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Switch folder"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda2147313503 {
    val `lambda2147313503`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Discard draft"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda500814931 {
    val `lambda500814931`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Add to folder"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda525415788 {
    val `lambda525415788`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Use photo"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda684220818 {
    val `lambda684220818`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Add photo or video"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda726430221 {
    /**
     * A second indeterminate spinner in its own object, again receiver-free so it fits plain
     * composable slots.
     */
    val `lambda726430221`: @Composable () -> Unit = {
        CircularProgressIndicator()
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda846000630 {
    val `lambda846000630`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Save and exit"))
    }
}

object ComposableSingletonsCalendarMediaPlaybackLambda892550739 {
    val `lambda892550739`: @Composable RowScope.() -> Unit = {
        Text(calendarText("Close"))
    }
}
