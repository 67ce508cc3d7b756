/*
 * Shows a short toast with the given text in the given context.
 */
package it.dalneren.lineapp.UtilityClass

import android.content.Context
import android.widget.Toast

class CustomToast {
    fun show(context: Context, testo: String) {
        Toast.makeText(context, testo, Toast.LENGTH_SHORT).show()
    }
}
