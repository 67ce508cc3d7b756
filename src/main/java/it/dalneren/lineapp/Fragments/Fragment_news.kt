package it.dalneren.lineapp.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.tabs.TabLayout

import it.dalneren.lineapp.Interfacce.CallBackNotificheLette
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.News
import it.dalneren.lineapp.Model.NotificheCommunity
import it.dalneren.lineapp.R
import it.dalneren.lineapp.SplashScreenActivity
import it.dalneren.lineapp.UtilityClass.AppPreferences

class Fragment_news (var callback: CallBackNotificheLette) : Fragment() {

    lateinit var context: AppCompatActivity
    var fragment: Fragment? = null
    var fragmentCorrente: Fragment? = null
    lateinit var badge : BadgeDrawable

    /**
     * Shared by every instance of this fragment and kept for the life of the process.
     */
    companion object {
        var elencoNews: MutableList<News> = ArrayList()
        var datiNotifiche: NotificheCommunity?=null
    }


    override fun onAttach(mContext: Context) {
        super.onAttach(mContext)
        // The host must be an AppCompatActivity, or this cast throws.
        this.context = mContext as AppCompatActivity
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, IntentFilter("NuovaNotifica"))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver)
    }

    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // registered from onStart to onStop only, while the view is there
            if(view?.findViewById<TabLayout>(R.id.tab_news_fragment)!=null) {

                // orCreateBadge reuses the tab's existing badge, so this only refreshes its look
                // and count.
                badge = requireView().findViewById<TabLayout>(R.id.tab_news_fragment).getTabAt(1)?.orCreateBadge!!
                badge.isVisible = true
                badge.badgeTextColor = Color.WHITE
                badge.backgroundColor = Color.parseColor("#F06161")
                badge.number = MainActivity.count

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view= inflater.inflate(R.layout.fragment_news, container, false)


        val window: Window = context.getWindow()
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = ContextCompat.getColor(context, R.color.colorPrimaryLight)

        // Index 1 is the notifications tab. If that tab is missing, the !! throws.
        badge=view.findViewById<TabLayout>(R.id.tab_news_fragment).getTabAt(1)?.orCreateBadge!!
        badge.badgeTextColor = Color.WHITE
        badge.backgroundColor = Color.parseColor("#F06161")
        badge.isVisible = false

        if(MainActivity.count>0) {
            badge.isVisible = true

            // When the number is hidden, the badge shows without a count.
            if (!SplashScreenActivity.nascondiNumeroBadge)
            badge.number = MainActivity.count
        }

        // Opening the app from a notification forces the notifications tab once. Clearing the flag
        // lets later openings follow the stored preset.
        if(SplashScreenActivity.entroDanotifica){
            MainActivity.presetNewsFeed="notifiche"
            SplashScreenActivity.entroDanotifica=false
        }

        view.findViewById<TabLayout>(R.id.tab_news_fragment).addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab?) {

                // Reselecting tab 0 builds a fresh community fragment. Reselecting tab 1 commits
                // again with the references unchanged.
                if(tab?.position==0){
                    MainActivity.presetNewsFeed="community"
                    fragmentCorrente=Fragment_news_notifiche()
                    fragment= Fragment_news_community()
                }
                commitFragment()
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {

                    0 -> {
                        MainActivity.presetNewsFeed="community"
                        fragmentCorrente=fragment
                        fragment = Fragment_news_community()

                    }
                    1 -> {
                        MainActivity.presetNewsFeed="notifiche"
                        fragmentCorrente=fragment
                        fragment = Fragment_news_notifiche()
                        tab.removeBadge()
                        // Opening the notifications tab counts as reading them. The in-memory
                        // count and the stored counter, kept as the string "0", are both reset,
                        // and the callback is told.
                        MainActivity.count = 0
                        AppPreferences.notifiche_non_lette="0"
                        SplashScreenActivity.nascondiNumeroBadge=false
                        callback.elimina()
                    }

                }
                commitFragment()

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })

        fragmentCorrente=Fragment_news_notifiche()


        // The listener is already registered, so these selections run it and commit the matching
        // child fragment. Selecting a tab that is already selected goes to onTabReselected
        // instead.
        if(MainActivity.presetNewsFeed=="community" ){
            val tab = view.findViewById<TabLayout>(R.id.tab_news_fragment).getTabAt(0)
            view.findViewById<TabLayout>(R.id.tab_news_fragment).selectTab(tab)
        }

        if(MainActivity.presetNewsFeed=="notifiche" ){

            val tab = view.findViewById<TabLayout>(R.id.tab_news_fragment).getTabAt(1)
            view.findViewById<TabLayout>(R.id.tab_news_fragment).selectTab(tab)
        }



        return view
    }



    private fun commitFragment() {

        val fragmentTransaction = context.supportFragmentManager.beginTransaction()
        // When both references hold the same instance, detaching and reattaching rebuilds its view
        // in place. Otherwise the new fragment replaces whatever the container holds.
        if(fragmentCorrente==fragment) {
            fragmentTransaction.detach(fragment!!).attach(fragment!!).commit()
        }
        else{
            fragmentTransaction.replace(R.id.fragment_container_news, fragment!!).commit()
        }

    }
}
