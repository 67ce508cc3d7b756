/*
 * Shows a screen that only inflates the activity_version_check layout when the activity is
 * created, with no further behaviour.
 */
package it.dalneren.lineapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ActivityVersionCheck : AppCompatActivity () {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_version_check)

    }

}
