package it.dalneren.lineapp

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Stand-in for the map renderer of Play services (not on these machines, so MapView.getMapAsync never calls back):
 * a real GoogleMap over a renderer side made here with java.lang.reflect.Proxy. It keeps the camera (moved by
 * the app's CameraUpdates, with a Web Mercator projection of a 1080x1920 screen), the markers added, the UI
 * settings and the listeners the app sets, so a test hands `mappa` to the app's onMapReady and then taps a marker,
 * reads or taps its info window, or moves the camera and lets it stop. Written against play-services-maps 19.0.0,
 * whose renderer interfaces have obfuscated method names (noted where used).
 */
class MappaFinta {

    /** What a factory of CameraUpdateFactory or BitmapDescriptorFactory made: the method and its arguments. */
    data class Descrittore(val metodo: String, val argomenti: List<Any?>)

    /** A marker on the map: its options and state; `delegato` is the renderer-side object the app's Marker wraps. */
    inner class Segnaposto(val id: String, val opzioni: MarkerOptions) {
        var posizione: LatLng = opzioni.position
        var titolo: String? = opzioni.title
        var testo: String? = opzioni.snippet
        var visibile = opzioni.isVisible
        var icona: Descrittore? = opzioni.icon?.zza()?.let { ObjectWrapper.unwrap<Descrittore>(it) }
        var etichetta: Any? = null
        var finestraAperta = false
        val delegato: Any = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(com.google.android.gms.internal.maps.zzah::class.java)) { _, m, a ->
            marcatore(this, m, a ?: emptyArray())
        }
    }

    val segnaposti = mutableListOf<Segnaposto>()
    var camera: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
    /** The listeners and adapters the GoogleMap handed over, by the setter's name (e.g. "setOnCameraIdleListener"). */
    val ascoltatori = mutableMapOf<String, Any?>()
    val impostazioni = mutableMapOf<String, Boolean>()
    private var contatore = 0

    val mappa: GoogleMap

    init {
        CameraUpdateFactory.zza(fabbrica(ICameraUpdateFactoryDelegate::class.java) { it })
        // BitmapDescriptorFactory's renderer side (zzi): zzd/zze defaultMarker, zzg fromBitmap, zzk fromResource ...
        val nomi = mapOf("zzd" to "defaultMarker", "zze" to "defaultMarker", "zzf" to "fromAsset", "zzg" to "fromBitmap",
            "zzh" to "fromFile", "zzi" to "fromPath", "zzj" to "fromPinConfig", "zzk" to "fromResource")
        BitmapDescriptorFactory.zza(fabbrica(com.google.android.gms.internal.maps.zzi::class.java) { nomi[it] ?: it })
        mappa = GoogleMap(proxy(IGoogleMapDelegate::class.java) { m, a -> mappa(m, a) })
    }

    /** The markers shown now. */
    fun visibili(): List<Segnaposto> = segnaposti.filter { it.visibile }

    /** Taps the marker: the app's marker-click listener, then (when it doesn't consume the tap) the info window opens. */
    fun tocca(s: Segnaposto): Boolean {
        val consumato = ascoltatori["setOnMarkerClickListener"]?.let { chiama(it, "zzb", s.delegato) as Boolean } ?: false
        if (!consumato) s.finestraAperta = true
        return consumato
    }

    /** The info window the app's adapter draws for the marker (null when there is no adapter: the default window). */
    fun finestra(s: Segnaposto): View? {
        val adattatore = ascoltatori["setInfoWindowAdapter"] ?: return null
        val w = chiama(adattatore, "zzb", s.delegato) as IObjectWrapper?   // getInfoWindow
        return w?.let { ObjectWrapper.unwrap<View>(it) }
            ?: (chiama(adattatore, "zzc", s.delegato) as IObjectWrapper?)?.let { ObjectWrapper.unwrap<View>(it) }   // getInfoContents
    }

    /** Taps the marker's open info window. */
    fun toccaFinestra(s: Segnaposto) {
        ascoltatori["setOnInfoWindowClickListener"]?.let { chiama(it, "zzb", s.delegato) }
    }

    /** The user pans/zooms the map to the position; the camera then stops (camera-idle listener). */
    fun sposta(target: LatLng, zoom: Float = camera.zoom) {
        camera = CameraPosition(target, zoom, 0f, 0f)
        ferma()
    }

    /** The camera stops moving. */
    fun ferma() {
        ascoltatori["setOnCameraIdleListener"]?.let { chiama(it, "zzb") }
    }

    // --- the renderer side ---

    private fun mappa(m: Method, a: Array<Any?>): Any? = when (m.name) {
        "getCameraPosition" -> camera
        "moveCamera", "animateCamera", "animateCameraWithCallback", "animateCameraWithDurationAndCallback" -> {
            applica(ObjectWrapper.unwrap(a[0] as IObjectWrapper))
            // as a real map does, the camera-idle listener hears of it once the move is over
            Handler(Looper.getMainLooper()).post { ferma() }
            null
        }
        "addMarker" -> Segnaposto("m" + contatore++, a[0] as MarkerOptions).also { segnaposti.add(it) }.delegato
        "clear" -> { segnaposti.clear(); null }
        "getUiSettings" -> proxy(IUiSettingsDelegate::class.java) { um, ua ->
            if (um.name.startsWith("set")) { impostazioni[um.name.removePrefix("set")] = ua[0] as Boolean; null }
            else impostazioni[um.name.removePrefix("is")] ?: false
        }
        "getProjection" -> proiezione()
        "getMaxZoomLevel" -> 21f
        "getMinZoomLevel" -> 2f
        "getMapType" -> GoogleMap.MAP_TYPE_NORMAL
        else -> {
            if (m.name.startsWith("set") && m.parameterTypes.size == 1 && !m.parameterTypes[0].isPrimitive) ascoltatori[m.name] = a[0]
            predefinito(m)
        }
    }

    private fun applica(d: Descrittore) {
        val z = camera.zoom
        camera = when (d.metodo) {
            "newLatLngZoom" -> CameraPosition(d.argomenti[0] as LatLng, d.argomenti[1] as Float, 0f, 0f)
            "newLatLng" -> CameraPosition(d.argomenti[0] as LatLng, z, 0f, 0f)
            "newCameraPosition" -> d.argomenti[0] as CameraPosition
            "zoomIn" -> CameraPosition(camera.target, z + 1, 0f, 0f)
            "zoomOut" -> CameraPosition(camera.target, z - 1, 0f, 0f)
            "zoomTo" -> CameraPosition(camera.target, d.argomenti[0] as Float, 0f, 0f)
            "zoomBy", "zoomByWithFocus" -> CameraPosition(camera.target, z + d.argomenti[0] as Float, 0f, 0f)
            else -> camera
        }
    }

    // Marker delegate (internal.maps.zzah), names as Marker calls them in 19.0.0.
    private fun marcatore(s: Segnaposto, m: Method, a: Array<Any?>): Any? = when (m.name) {
        "zzj" -> s.posizione
        "zzw" -> { s.posizione = a[0] as LatLng; null }
        "zzk" -> s.id
        "zzm" -> s.titolo
        "zzA" -> { s.titolo = a[0] as String?; null }
        "zzl" -> s.testo
        "zzy" -> { s.testo = a[0] as String?; null }
        "zzi" -> ObjectWrapper::class.java.getMethod("wrap", Any::class.java).invoke(null, s.etichetta)   // may be null
        "zzz" -> { s.etichetta = ObjectWrapper.unwrap(a[0] as IObjectWrapper); null }
        "zzt" -> { s.icona = ObjectWrapper.unwrap(a[0] as IObjectWrapper); null }
        "zzB" -> { s.visibile = a[0] as Boolean; null }
        "zzI" -> s.visibile
        "zzo" -> { segnaposti.remove(s); null }
        "zzD" -> { s.finestraAperta = true; null }
        "zzn" -> { s.finestraAperta = false; null }
        "zzH" -> s.finestraAperta
        "zzg", "hashCode" -> s.id.hashCode()
        "zzE" -> a[0] === s.delegato
        "equals" -> a[0] === s.delegato
        "toString" -> "Segnaposto(" + s.id + ")"
        else -> predefinito(m)
    }

    private fun proiezione(): IProjectionDelegate {
        val scala = 256.0 * 2.0.pow(camera.zoom.toDouble())
        val cx = mx(camera.target.longitude)
        val cy = my(camera.target.latitude)
        fun punto(p: LatLng) = Point(((mx(p.longitude) - cx) * scala + 540).toInt(), ((my(p.latitude) - cy) * scala + 960).toInt())
        fun luogo(x: Double, y: Double): LatLng {
            val lng = ((cx + (x - 540) / scala) * 360 - 180).coerceIn(-180.0, 180.0)
            val lat = Math.toDegrees(2 * atan(exp((0.5 - (cy + (y - 960) / scala)) * 2 * PI)) - PI / 2).coerceIn(-85.0, 85.0)
            return LatLng(lat, lng)
        }
        return proxy(IProjectionDelegate::class.java) { m, a ->
            when (m.name) {
                "toScreenLocation", "toScreenLocationWithAltitude" -> ObjectWrapper.wrap(punto(a[0] as LatLng))
                "fromScreenLocation" -> ObjectWrapper.unwrap<Point>(a[0] as IObjectWrapper).let { luogo(it.x.toDouble(), it.y.toDouble()) }
                "getVisibleRegion" -> {
                    val nl = luogo(0.0, 1920.0); val nr = luogo(1080.0, 1920.0); val fl = luogo(0.0, 0.0); val fr = luogo(1080.0, 0.0)
                    VisibleRegion(nl, nr, fl, fr, LatLngBounds(nl, fr))
                }
                else -> predefinito(m)
            }
        }
    }

    private fun mx(lng: Double) = (lng + 180) / 360
    private fun my(lat: Double) = 0.5 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / (2 * PI)

    private fun <T> fabbrica(tipo: Class<T>, nome: (String) -> String): T =
        proxy(tipo) { m, a -> ObjectWrapper.wrap(Descrittore(nome(m.name), a.toList())) }

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(tipo: Class<T>, gestore: (Method, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(tipo)) { p, m, a ->
            when (m.name) {
                "asBinder" -> null
                "equals" -> if (m.declaringClass == Any::class.java) p === a!![0] else gestore(m, a ?: emptyArray())
                "hashCode" -> if (m.declaringClass == Any::class.java) System.identityHashCode(p) else gestore(m, a ?: emptyArray())
                "toString" -> tipo.simpleName + "(finto)"
                else -> gestore(m, a ?: emptyArray())
            }
        } as T

    private fun predefinito(m: Method): Any? = when (m.returnType) {
        java.lang.Boolean.TYPE -> false
        java.lang.Integer.TYPE -> 0
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        java.lang.Long.TYPE -> 0L
        else -> null
    }

    /** Calls a method of a listener wrapper the GoogleMap handed over (obfuscated names, e.g. zzb). */
    private fun chiama(oggetto: Any, nome: String, vararg argomenti: Any?): Any? {
        val m = generateSequence<Class<*>>(oggetto.javaClass) { it.superclass }.flatMap { it.declaredMethods.asSequence() }
            .first { it.name == nome && it.parameterCount == argomenti.size }
        m.isAccessible = true
        return m.invoke(oggetto, *argomenti)
    }
}
