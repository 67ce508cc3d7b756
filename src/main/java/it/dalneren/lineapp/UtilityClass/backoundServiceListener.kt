/*
 * An IntentService named after its class, which hands each received intent to onHandleIntent.
 */
package it.dalneren.lineapp.UtilityClass

import android.app.IntentService
import android.content.Intent

class backoundServiceListener: IntentService(backoundServiceListener::class.simpleName) {
    override fun onHandleIntent(intent: Intent?) {
        intent!!.dataString
    }
}
