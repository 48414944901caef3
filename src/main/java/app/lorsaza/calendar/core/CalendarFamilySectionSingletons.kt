/*
 * Builds each composable row body once, as a field of an object, so every later use gets the same
 * lambda instance rather than a new one. Each field wraps a singleton INSTANCE with
 * composableLambdaInstance under its own int key, then casts the result to the function shape its
 * caller invokes. Fields are set up in the order they are declared, the first time the object is
 * touched. The object holds no mutable state, so callers need no particular order.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts below turn the ComposableLambda that composableLambdaInstance returns into a generic
 * Function type. Because of erasure, those type arguments cannot be checked at runtime, so the
 * unchecked warning is silenced for the whole object.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$CalendarFamilySectionKt` {
    /**
     * The first argument is the group key, and false turns off tracking for this instance.
     * Function3 here means a RowScope receiver, then the Composer, then the Int change flags,
     * ending in Unit.
     */
    internal val `lambda$1375293804` = composableLambdaInstance(1375293804, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$1375293804$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A negative key is written with an underscore in the field name, for example key -1292066470
     * is held in lambda$_1292066470. Keys must stay distinct from one another.
     */
    internal val `lambda$_1292066470` = composableLambdaInstance(-1292066470, false,
        `ComposableSingletons$CalendarFamilySectionKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_934458915` = composableLambdaInstance(-934458915, false,
        `ComposableSingletons$CalendarFamilySectionKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1809384517` = composableLambdaInstance(1809384517, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$1809384517$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1488717200` = composableLambdaInstance(1488717200, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$1488717200$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1874908885` = composableLambdaInstance(-1874908885, false,
        `ComposableSingletons$CalendarFamilySectionKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1362546766` = composableLambdaInstance(-1362546766, false,
        `ComposableSingletons$CalendarFamilySectionKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1349565926` = composableLambdaInstance(-1349565926, false,
        `ComposableSingletons$CalendarFamilySectionKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$911442705` = composableLambdaInstance(911442705, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$911442705$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$940788206` = composableLambdaInstance(940788206, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$940788206$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$856283318` = composableLambdaInstance(856283318, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$856283318$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1750059583` = composableLambdaInstance(1750059583, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$1750059583$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$869347958` = composableLambdaInstance(869347958, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$869347958$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the only field cast to Function2, taking just the Composer and the change flags with
     * no RowScope receiver.
     */
    internal val `lambda$_1629127417` = composableLambdaInstance(-1629127417, false,
        `ComposableSingletons$CalendarFamilySectionKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$1555604999` = composableLambdaInstance(1555604999, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$1555604999$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$254663843` = composableLambdaInstance(254663843, false,
        `ComposableSingletons$CalendarFamilySectionKt$lambda$254663843$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
