package it.dalneren.lineapp.Fragments

/**
 * The forecast is stored: the screen that opened the dialog is told (it shows its forecasts) and
 * the dialog closes.
 */
class SalvaPrevisioneResponseRunnable(private val callback: SalvaPrevisioneCallback) : Runnable {
    override fun run() {
        callback.fragment.callBack.onDataReceived(true)
        callback.fragment.dismiss()
    }
}
