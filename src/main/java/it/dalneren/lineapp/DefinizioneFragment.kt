/*
 * Holds a Fragment together with a string tag in one mutable data class.
 */
package it.dalneren.lineapp

import androidx.fragment.app.Fragment

data class DefinizioneFragment(var fragment: Fragment, var TAG: String) {
}
