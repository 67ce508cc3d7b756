/*
 * Turns an endpoint choice, given as a TipoUrl constant, into the relative path of a server call.
 * A caller builds Url with a constant, may reassign url later, and calls getPercorso to get the
 * path string. Nothing is cached, so the lookup runs again on every call. Every path targets the
 * same script, index.php, and picks the endpoint through its r query parameter, so endpoints
 * differ only in that parameter's value.
 */
package it.dalneren.lineapp.UtilityClass

/**
 * Maps each TipoUrl to a server route. url is a var, so getPercorso returns the route for whatever
 * value url holds when it is called.
 */
class Url(var url: TipoUrl) {

    /**
     * The returned string has no scheme or host, so callers must join it to a server base address.
     * It already contains a query part, so any further parameters appended to it must start with &
     * rather than ?.
     */
    fun getPercorso(): String {

        // The when is an expression over an enum with no else branch, so Kotlin requires a branch
        // for every TipoUrl constant. Adding a constant without a route here stops the build
        // instead of failing at run time.
        return when (url) {
            TipoUrl.QUERYSPOT -> "index.php?r=api/rest/queryspot"
            TipoUrl.RICERCASPOT -> "index.php?r=api/rest/ricercaspot"
            TipoUrl.SETPREFERITO -> "index.php?r=api/rest/setpreferito"
            // The route is getmeteobyspotid, while the constant named GETMETEOBYSPOTID further
            // down maps to a different route, getdettaglimeteobyspotid. Choose a constant by its
            // route, not by its name.
            TipoUrl.GETMETEOSPOT -> "index.php?r=api/rest/getmeteobyspotid"
            TipoUrl.GETGALLERYSPOT -> "index.php?r=api/rest/getgalleryspot"
            TipoUrl.SETUTENTE -> "index.php?r=api/rest/setutente"
            TipoUrl.GETUTENTEPROFILO -> "index.php?r=api/rest/getutenteprofilo"
            TipoUrl.SETUTENTEPROFILOGDPR -> "index.php?r=api/rest/setutenteprofilogdpr"
            TipoUrl.GETCOUNTRIES -> "index.php?r=api/rest/getcountries"
            // GETQUERYSCUOLE and QUERYSCUOLE both return this same route, so either constant
            // reaches the same server action.
            TipoUrl.GETQUERYSCUOLE -> "index.php?r=api/rest/queryscuole"
            TipoUrl.SENDMESSAGGIO -> "index.php?r=api/rest/sendmessaggio"
            TipoUrl.GETFOLLOWERSUTENTE -> "index.php?r=api/rest/getfollowersutente"
            TipoUrl.GETFOLLOWINGUTENTE -> "index.php?r=api/rest/getfollowingutente"
            TipoUrl.GETFOLLOWERS -> "index.php?r=api/rest/getfollowers"
            TipoUrl.GETSURFBOOK -> "index.php?r=api/rest/getsurfbook"
            TipoUrl.CERCAUTENTE -> "index.php?r=api/rest/cercautente"
            TipoUrl.GETSEGNALAZIONISPOT -> "index.php?r=api/rest/getsegnalazionispot"
            TipoUrl.GETBACHECASPOT -> "index.php?r=api/rest/getbachecaspot"
            TipoUrl.SETLIKESEGNALAZIONE -> "index.php?r=api/rest/setlikesegnalazione"
            TipoUrl.SETLIKEPOSTBACHECA -> "index.php?r=api/rest/setlikepostbacheca"
            // The route words are in a different order from the constant name: the route is
            // getbachecaspotcommenti.
            TipoUrl.GETCOMMENTIPOSTBACHECASPOT -> "index.php?r=api/rest/getbachecaspotcommenti"
            TipoUrl.GETCOMMENTISEGNALAZIONE -> "index.php?r=api/rest/getcommentisegnalazione"
            TipoUrl.GETLIKEPOSTBACHECA -> "index.php?r=api/rest/getlikepostbacheca"
            TipoUrl.GETLIKESEGNALAZIONE -> "index.php?r=api/rest/getlikesegnalazione"
            TipoUrl.SETCOMMENTOPOSTBACHECA -> "index.php?r=api/rest/setcommentopostbacheca"
            TipoUrl.SETALERTSPOT -> "index.php?r=api/rest/setalertspot"
            TipoUrl.GETALERTSPOT -> "index.php?r=api/rest/getalertspot"
            // These MODIFICA and CANCELLA post constants map to the comment routes
            // modcommentopostbacheca and delcommentopostbacheca. The routes that change or delete
            // the post itself belong to MODPOSTBACHECA and DELPOSTBACHECA.
            TipoUrl.MODIFICAPOSTBACHECA -> "index.php?r=api/rest/modcommentopostbacheca"
            TipoUrl.CANCELLAPOSTBACHECA -> "index.php?r=api/rest/delcommentopostbacheca"
            TipoUrl.SETCOMMENTOSEGNALAZIONE -> "index.php?r=api/rest/setcommentosegnalazione"
            TipoUrl.CANCELLACOMMENTOSEGNALAZIONE -> "index.php?r=api/rest/delcommentosegnalazione"
            TipoUrl.MODIFICACOMMENTOSEGNALAZIONE -> "index.php?r=api/rest/modcommentosegnalazione"
            TipoUrl.GETCOMMUNITY -> "index.php?r=api/rest/getcommunity"
            TipoUrl.GETNOTIFICHE -> "index.php?r=api/rest/getnotifiche"
            TipoUrl.GETVETRINA -> "index.php?r=api/rest/getvetrina"
            TipoUrl.QUERYSCUOLE -> "index.php?r=api/rest/queryscuole"
            TipoUrl.RICERCASCUOLE -> "index.php?r=api/rest/ricercascuole"
            TipoUrl.SETLIKEPREVISIONE -> "index.php?r=api/rest/setlikeprevisione"
            TipoUrl.GETCOMMENTIPREVISIONE -> "index.php?r=api/rest/getcommentiprevisione"
            TipoUrl.SETCOMMENTOPREVISIONE -> "index.php?r=api/rest/setcommentoprevisione"
            TipoUrl.MODIFICACOMMENTOPREVISIONE -> "index.php?r=api/rest/modcommentoprevisione"
            TipoUrl.CANCELLACOMMENTOPREVISIONE -> "index.php?r=api/rest/delcommentoprevisione"
            TipoUrl.GETLIKEPREVISIONE -> "index.php?r=api/rest/getlikeprevisione"
            TipoUrl.SETPOSTBACHECA -> "index.php?r=api/rest/setpostbacheca"
            TipoUrl.DELPOSTBACHECA -> "index.php?r=api/rest/delpostbacheca"
            // The route says spot where the constant says post: getbachecaspotdettaglio.
            TipoUrl.GETBACHECAPOSTDETTAGLIO -> "index.php?r=api/rest/getbachecaspotdettaglio"
            TipoUrl.DELIMMAGINEPOSTBACHECA -> "index.php?r=api/rest/delimmaginepostbacheca"
            TipoUrl.MODPOSTBACHECA -> "index.php?r=api/rest/modpostbacheca"
            TipoUrl.SETSEGNALAZIONESPOT -> "index.php?r=api/rest/setsegnalazionespot"
            // The route carries a spot suffix that the constant name lacks.
            TipoUrl.DELSEGNALAZIONE -> "index.php?r=api/rest/delsegnalazionespot"
            TipoUrl.SETSPOT -> "index.php?r=api/rest/setspot"
            TipoUrl.DELSPOT -> "index.php?r=api/rest/delspot"
            TipoUrl.GETDATIMODSPOT -> "index.php?r=api/rest/getdatimodspot"
            TipoUrl.MODSPOT -> "index.php?r=api/rest/modspot"
            TipoUrl.SETSCUOLA -> "index.php?r=api/rest/setscuola"
            TipoUrl.MODSCUOLA -> "index.php?r=api/rest/modscuola"
            TipoUrl.DELSCUOLA -> "index.php?r=api/rest/delscuola"
            TipoUrl.MODUTENTE -> "index.php?r=api/rest/modutente"
            TipoUrl.MODUTENTESTATUSCOACH -> "index.php?r=api/rest/modutentestatuscoach"
            TipoUrl.DELUTENTE -> "index.php?r=api/rest/delutente"
            TipoUrl.SETUTENTEIMMAGINE -> "index.php?r=api/rest/setutenteimmagine"
            TipoUrl.SETSCUOLAIMMAGINE -> "index.php?r=api/rest/setscuolaimmagine"
            TipoUrl.SETPREVISIONE -> "index.php?r=api/rest/setprevisione"
            TipoUrl.DELPREVISIONE -> "index.php?r=api/rest/delprevisione"
            TipoUrl.SETMEMBROSCUOLA -> "index.php?r=api/rest/setmembroscuola"
            // The route name, requestasmembro, does not echo the constant name.
            TipoUrl.RICHIEDIASSOCIAZIONE -> "index.php?r=api/rest/requestasmembro"
            TipoUrl.SETBREVETTO -> "index.php?r=api/rest/setbrevetto"
            TipoUrl.GETBREVETTI -> "index.php?r=api/rest/getbrevetti"
            TipoUrl.MODBREVETTO -> "index.php?r=api/rest/modbrevetto"
            // The constant is plural, but the route, delbrevetto, is singular.
            TipoUrl.DELBREVETTI -> "index.php?r=api/rest/delbrevetto"
            TipoUrl.SETMEMBROSECRETSPOT -> "index.php?r=api/rest/setmembrosecretspot"
            TipoUrl.SETHOMESPOTSCUOLA -> "index.php?r=api/rest/sethomespotscuola"
            TipoUrl.DELMEMBROSCUOLA -> "index.php?r=api/rest/delmembroscuola"
            TipoUrl.MODMEMBROSCUOLA -> "index.php?r=api/rest/modmembroscuola"
            TipoUrl.GETMETEOBYSPOTID -> "index.php?r=api/rest/getdettaglimeteobyspotid"
            TipoUrl.GETDASHBOARD -> "index.php?r=api/rest/getdashboard"
            // Both dashboard settings constants map to routes ending in setup, not settings.
            TipoUrl.GETDASHBOARDSETTINGS -> "index.php?r=api/rest/getdashboardsetup"
            TipoUrl.SETDASHBOARDSETTINGS -> "index.php?r=api/rest/setdashboardsetup"
            TipoUrl.GETRISORSEVICINE -> "index.php?r=api/rest/getrisorsevicine"
            TipoUrl.GETSEGNALAZIONEDETTAGLIO -> "index.php?r=api/rest/getsegnalazionedettaglio"
            TipoUrl.SETFOLLOWUTENTE -> "index.php?r=api/rest/setfollowutente"
            TipoUrl.GETMEMBRISCUOLA -> "index.php?r=api/rest/getmembriscuola"
            TipoUrl.GETDASHBOARDCOMUNICAZIONI -> "index.php?r=api/rest/getdashboardcomunicazioni"
            // The constant is plural (PREFERENZE), but the route is singular:
            // setpreferenzadashboardcomunicazione.
            TipoUrl.SETPREFERENZEDASHBOARDCOMUNICAZIONE -> "index.php?r=api/rest/setpreferenzadashboardcomunicazione"
            TipoUrl.GETUTENTECONFIG -> "index.php?r=api/rest/getutenteconfig"
            TipoUrl.SETNOTIFICALETTA -> "index.php?r=api/rest/setnotificaletta"
            TipoUrl.SETDASHBOARDCAMPANELLA -> "index.php?r=api/rest/setdashboardcampanella"

        }
    }

}
