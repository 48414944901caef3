/*
 * Returns the activity's ViewModelStore each time it is invoked, for code that takes a store
 * producer.
 */
package app.lorsaza.calendar.display

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityViewModelStore(
    private val activity: ComponentActivity
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore =
        activity.viewModelStore
}
