package it.dalneren.lineapp.Fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import it.dalneren.lineapp.R

/**
 * A web page inside the app: the title on top, a back button, and the url loaded in a WebView.
 * Opened by Apri.web and by the profile, spot, school and dashboard screens.
 */
class Fragment_profilo_info(var titolo: String, var url: String) : Fragment() {

    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_profilo_info, container, false)

        rootView.findViewById<TextView>(R.id.text_view_titolo_info).text = titolo
        rootView.findViewById<ImageButton>(R.id.image_button_indietro_info).setOnClickListener {
            context.supportFragmentManager.popBackStack()
        }

        val progressBar = rootView.findViewById<ProgressBar>(R.id.progress_bar_info)
        val webView = rootView.findViewById<WebView>(R.id.web_view_info)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links stay inside this screen instead of opening the browser.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }
        }
        webView.loadUrl(url)

        return rootView
    }
}
