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

object DialogKeepDraftAndCloseLambda {
    /**
     * The RowScope receiver means this lambda runs only inside a row scope, matching slots typed
     * RowScope.() -> Unit such as Material3 button content; the label becomes a row child.
     */
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Keep draft and close"))
    }
}

object SaveChangesLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Save changes"))
    }
}

object KeepReadingLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Keep reading"))
    }
}

object DialogCancelLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Cancel"))
    }
}

object LoadingSpinnerLambda {
    /**
     * With no receiver this spinner fits any plain composable slot; CircularProgressIndicator
     * without a progress argument spins indefinitely instead of showing a fraction.
     */
    val spinner: @Composable () -> Unit = {
        CircularProgressIndicator()
    }
}

object UseVideoLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Use video"))
    }
}

object NotNowLambda {
    /**
     * Unlike the labels around it, this text has no RowScope receiver, so it fits a plain
     * composable slot rather than a button's row content.
     */
    val label: @Composable () -> Unit = {
        Text(calendarText("Not now"))
    }
}

object SecondDialogCancelLambda {
    /**
     * Same literal as the earlier Cancel label, but in a separate object, so the two are distinct
     * instances and editing one leaves the other unchanged.
     */
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Cancel"))
    }
}

object SaveLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Save"))
    }
}

object UseOriginalFormatLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Use original format"))
    }
}

object ContinueLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Continue"))
    }
}

object RemovePhotoLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Remove photo"))
    }
}

object KeepDraftLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Keep draft"))
    }
}

object SwitchFolderLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Switch folder"))
    }
}

object DiscardDraftLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Discard draft"))
    }
}

object AddToFolderLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Add to folder"))
    }
}

object UsePhotoLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Use photo"))
    }
}

object AddPhotoOrVideoLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Add photo or video"))
    }
}

object SecondLoadingSpinnerLambda {
    /**
     * A second indeterminate spinner in its own object, again receiver-free so it fits plain
     * composable slots.
     */
    val spinner: @Composable () -> Unit = {
        CircularProgressIndicator()
    }
}

object SaveAndExitLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Save and exit"))
    }
}

object CloseLambda {
    val label: @Composable RowScope.() -> Unit = {
        Text(calendarText("Close"))
    }
}
