/*
 * Holds a fixed set of composable lambdas as properties of one Kotlin object, so each is built
 * once, on first access to the object, and the same instance is handed out on every later read.
 * Some are written inline as RowScope content that shows a single Text whose string comes from
 * calendarText applied to a literal label. The rest wrap a block from a separately named class
 * through composableLambdaInstance and cast it to a plain function type. The Function3 form takes
 * a RowScope receiver, the Composer and an Int carrying the caller's change flags, while the
 * Function2 form has no receiver. Callers only read these properties, and nothing here holds
 * changing state.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable lambdas shared by the calendar tasks UI. */
@Suppress("ktlint:standard:backing-property-naming", "UNCHECKED_CAST")
internal object `ComposableSingletons$CalendarTasksUIKt` {
    /**
     * composableLambdaInstance takes a key, a tracked flag and the block. Here the key is the same
     * integer that appears in the property name, and false leaves the instance untracked. The
     * result is cast to Function3 so it fits a RowScope content slot. That generic cast cannot be
     * checked at runtime, which is why UNCHECKED_CAST is suppressed on the object.
     */
    internal val `lambda$263090219`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(263090219, false, `ComposableSingletons$CalendarTasksUIKt$lambda$263090219$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    /**
     * The label goes through calendarText before display, so Text shows whatever string that call
     * returns, not necessarily the literal.
     */
    internal val `lambda$459682699`: @Composable RowScope.() -> Unit = {
        Text(text = calendarText("Create family template"))
    }
    internal val `lambda$530430803`: @Composable RowScope.() -> Unit = {
        Text(text = calendarText("Edit this occurrence"))
    }
    /**
     * Storing the string in a local first renders the same as passing the call straight to Text,
     * as the neighbouring lambdas do.
     */
    internal val `lambda$-592020645`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("Duplicate as editable")
        Text(text = text)
    }
    internal val `lambda$-657291855`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("Master")
        Text(text = text)
    }
    internal val `lambda$-687252508`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("Reflection")
        Text(text = text)
    }
    internal val `lambda$-725517195`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("Source")
        Text(text = text)
    }
    /**
     * Only the label differs between these short lambdas. Each is a separate property, so a call
     * site picks one by name.
     */
    internal val `lambda$743030831`: @Composable RowScope.() -> Unit = {
        Text(text = calendarText("Remove"))
    }
    internal val `lambda$-753434002`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("Edit template")
        Text(text = text)
    }
    internal val `lambda$872386836`: @Composable RowScope.() -> Unit = {
        Text(text = calendarText("Close"))
    }
    internal val `lambda$-881707262`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("State")
        Text(text = text)
    }
    /**
     * The wording differs from the two plain "Restore" lambdas below, so this one cannot stand in
     * for them without changing the visible text.
     */
    internal val `lambda$-1846989664`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("Restore all")
        Text(text = text)
    }
    /**
     * This and the next lambda both show "Restore", yet they are distinct instances. Swapping one
     * for the other at a call site keeps the text but changes which object is passed.
     */
    internal val `lambda$-1869948586`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("Restore")
        Text(text = text)
    }
    internal val `lambda$-1990036496`: @Composable RowScope.() -> Unit = {
        val text: String = calendarText("Restore")
        Text(text = text)
    }

    /**
     * Same wrapping as above, with its own key and its own block reached through that class's
     * INSTANCE field.
     */
    internal val `lambda$1060760043`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1060760043, false, `ComposableSingletons$CalendarTasksUIKt$lambda$1060760043$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1336603436`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1336603436, false, `ComposableSingletons$CalendarTasksUIKt$3`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    /**
     * Function2 wrappers have no receiver and are invoked with only the Composer and the
     * change-flag Int, so they fit content slots that are not RowScope-scoped.
     */
    internal val `lambda$1024419114`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1024419114, false, `ComposableSingletons$CalendarTasksUIKt$lambda$1024419114$1`.INSTANCE)
            as Function2<Composer, Int, Unit>
    internal val `lambda$-1382137375`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1382137375, false, `ComposableSingletons$CalendarTasksUIKt$4`.INSTANCE)
            as Function2<Composer, Int, Unit>
    internal val `lambda$324553354`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(324553354, false, `ComposableSingletons$CalendarTasksUIKt$lambda$324553354$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1250111727`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1250111727, false, `ComposableSingletons$CalendarTasksUIKt$2`.INSTANCE)
            as Function2<Composer, Int, Unit>
    internal val `lambda$-980777286`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-980777286, false, `ComposableSingletons$CalendarTasksUIKt$22`.INSTANCE)
            as Function2<Composer, Int, Unit>
    internal val `lambda$-99651868`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-99651868, false, `ComposableSingletons$CalendarTasksUIKt$23`.INSTANCE)
            as Function2<Composer, Int, Unit>
    /**
     * Function3 and Function2 properties are interleaved. The declared type, not the position,
     * tells which kind of slot each one fits.
     */
    internal val `lambda$2061057020`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2061057020, false, `ComposableSingletons$CalendarTasksUIKt$lambda$2061057020$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-889711186`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-889711186, false, `ComposableSingletons$CalendarTasksUIKt$19`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1242492652`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1242492652, false, `ComposableSingletons$CalendarTasksUIKt$lambda$1242492652$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-397630195`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-397630195, false, `ComposableSingletons$CalendarTasksUIKt$11`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1461200666`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1461200666, false, `ComposableSingletons$CalendarTasksUIKt$lambda$1461200666$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$2119388628`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2119388628, false, `ComposableSingletons$CalendarTasksUIKt$lambda$2119388628$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1470646098`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1470646098, false, `ComposableSingletons$CalendarTasksUIKt$lambda$1470646098$1`.INSTANCE)
            as Function2<Composer, Int, Unit>
    /**
     * Object properties initialize in declaration order when the object is first touched. So every
     * composableLambdaInstance call in this object runs once at that moment, not on each
     * composition.
     */
    internal val `lambda$-278338433`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-278338433, false, `ComposableSingletons$CalendarTasksUIKt$10`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1159421522`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1159421522, false, `ComposableSingletons$CalendarTasksUIKt$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1684597065`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1684597065, false, `ComposableSingletons$CalendarTasksUIKt$lambda$1684597065$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-930722332`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-930722332, false, `ComposableSingletons$CalendarTasksUIKt$21`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-563531422`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-563531422, false, `ComposableSingletons$CalendarTasksUIKt$12`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1498943344`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1498943344, false, `ComposableSingletons$CalendarTasksUIKt$lambda$1498943344$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1474909755`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1474909755, false, `ComposableSingletons$CalendarTasksUIKt$5`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1744075133`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1744075133, false, `ComposableSingletons$CalendarTasksUIKt$6`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
    /**
     * Like every wrapper here, this Function2 property is read-only and shared by every caller
     * that references it.
     */
    internal val `lambda$-922750498`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-922750498, false, `ComposableSingletons$CalendarTasksUIKt$20`.INSTANCE)
            as Function2<Composer, Int, Unit>
}
