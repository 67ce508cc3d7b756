/*
 * Shows an AlertDialog that lets the user publish as themselves or, when a school id is stored, as
 * their school. openDialog fills the choices, inflates the layout, shows the dialog and then binds
 * the list adapter. A tapped row goes through doClick to the callback, and the cancel text calls
 * closeDialog.
 */
package it.dalneren.lineapp.UtilityClass

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import it.dalneren.lineapp.Adapter.PubblicaComeAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerSelezioneTipoPubblicazione
import it.dalneren.lineapp.R

class CustomDialog(private val context: Context, var callBack: CallBackListenerSelezioneTipoPubblicazione) {
    private lateinit var alertDialog: AlertDialog.Builder
    private lateinit var listView: ListView
    private lateinit var dialog: AlertDialog
    private lateinit var adapterDialog: PubblicaComeAdapter
    private val items = ArrayList<PubblicaCome>()
    var pubblicaCome_id_scuola: String = "0"
    var avatar = AppPreferences.avatar


    /**
     * The list is built only while it is empty, so reopening the same instance adds no duplicate
     * rows, and values read from AppPreferences on the first open stay fixed afterwards.
     */
    private fun setItems() {
        if (items.size == 0) {
            items.add(PubblicaCome("0", "user", AppPreferences.nome_utente, AppPreferences.avatar))
            if (AppPreferences.id_scuola != "") {
                items.add(PubblicaCome(AppPreferences.id_scuola, "scuola", AppPreferences.nome_scuola, AppPreferences.logo_scuola))
            }
        }
    }

    /**
     * Passes the tapped choice on, and closing the dialog is not done here.
     */
    private fun doClick(item: PubblicaCome) {
        callBack.doClikc(item)
    }

    fun openDialog() {

        setItems()
        alertDialog = AlertDialog.Builder(context)
        pubblicaCome_id_scuola = "0"

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.pubblica_come, null)


        val annulla = dialogView.findViewById<TextView>(R.id.annulla_pubblica_come)

        annulla.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                closeDialog()
            }
        })

        listView = dialogView.findViewById(R.id.list_view_pubblica_come)


        alertDialog.setView(dialogView)

        dialog = alertDialog.create()
        dialog.show()


        adapterDialog = PubblicaComeAdapter(context, items, { pubblica_come: PubblicaCome -> doClick(pubblica_come) })
        listView.adapter = adapterDialog

    }

    /**
     * dialog is set only by openDialog, so calling this first throws because the lateinit property
     * is still uninitialised.
     */
    fun closeDialog() {
        dialog.dismiss()
    }
}
