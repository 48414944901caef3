/*
 * Produces CreationExtras for creating a ViewModel. The given producer's result wins; if there is
 * no producer or it returns null, the activity's default extras are used.
 */
package app.lorsaza.calendar.display

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class MainActivityViewModelExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
