/*
 * Collects a credit card number, holder name, mobile number and amount, and checks them in a fixed
 * order. After a confirmation dialog, it sends them with stored coordinates as one tagged request
 * string through callWebService. Coordinates reach the request only through SessionStore:
 * startLocationUpdates and onLocationChanged write latitude and longitude there, and submitPayment
 * reads them back, so a payment sent before any fix carries whatever the session already holds.
 * Location work starts from onCreate, either directly when permissions are held or through
 * onRequestPermissionsResult once the user grants them. On a response with STCODE 0 the four
 * fields are cleared.
 */
package com.nornenix

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog
import com.nornenix.callback.ResponseCallback
import com.nornenix.data.SessionStore
import org.json.JSONObject

/**
 * The class passes itself as the listener to LocationManager, so onLocationChanged receives
 * updates until onDestroy removes it.
 */
class NPIPCreditCardActivity : MainActivity(), LocationListener {
    var cardNoField: EditText? = null
    var mobileField: EditText? = null
    var cardNameField: EditText? = null
    var amountField: EditText? =null
    private var submitButton: Button? = null

    /**
     * Set from the amount field on each submit click and used only for the positive-amount check;
     * the request itself sends the field text.
     */
    private var amount: Int = 0
    // Location updates: minimum interval in ms and minimum distance in metres
    private val minTime: Long = 1000*60*1
    private val minDistance: Long = 10

    private var locationManager: LocationManager?= null
    /**
     * Both are read at the start of startLocationUpdates; a disabled GPS provider ends that method
     * before either provider is registered.
     */
    private var gpsEnabled: Boolean = false
    private var networkEnabled: Boolean = false
    /**
     * Besides holding the last fix, its being null after the network step is what makes
     * startLocationUpdates also register the GPS provider.
     */
    private var lastLocation: Location? = null
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var accuracy: Double = 0.0

    /**
     * Replaces the default back behaviour: opens NPHomePage with the extra backpage set to home,
     * finishes this screen and plays a slide-in-from-left transition; super is not called.
     */
    override fun onBackPressed() {
        val intent = Intent(this, NPHomePage::class.java)
        intent.putExtra("backpage", "home")
        startActivity(intent)
        finish()
        overridePendingTransition(AnimIds.pull_in_left, AnimIds.push_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_npip_credit_card)

        // The theme colour is stored as a string and parsed with Color.parseColor, which accepts
        // forms such as #RRGGBB.
        val color = Color.parseColor(SessionStore.getThemeColor())
        val colorDrawable = ColorDrawable(color)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)

        submitButton = findViewById(IdIds.npcreditsubmit_btn)
        cardNoField = findViewById(IdIds.np_etcreditcardno)
        mobileField = findViewById(IdIds.np_etmobno)
        cardNameField = findViewById(IdIds.np_etcredithname)
        amountField = findViewById(IdIds.np_etamount)

        // Location lookup runs only when both stored coordinates are empty; if either one holds a
        // value, no provider is registered and submitPayment uses the stored pair.
        if(SessionStore.getNplatitude().isEmpty() && SessionStore.getNplongitue().isEmpty()){
            val permission: Array<String> = arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
            if (!checkPermissions(permission)){
                // The result arrives in onRequestPermissionsResult, which ignores the request code
                // 1 and starts updates only if every permission was granted.
                ActivityCompat.requestPermissions(this, permission, 1)
            }else{
                startLocationUpdates()
            }
        }
        submitButton!!.setOnClickListener {

            // An empty field leaves amount at its value from an earlier click; that stale value
            // never decides the outcome because the empty-field check comes before the amount
            // check.
            if (amountField!!.text.toString().length!=0){
                amount = amountField!!.text.toString().toInt()
            }
            when {
                // Only the first failing rule shows a message. Example: card number 4111 is not
                // empty but has 4 < 15 characters, so the length message appears and the name,
                // mobile and amount are not checked yet. A two-letter name gets the same message
                // as an empty name.
                cardNoField!!.text.toString().isEmpty() ->{
                    showMessage(this, resources.getString(StringIds.npplsentercradno), DrawableIds.nperror)
                }
                cardNoField!!.text.toString().length<15 ->{
                    showMessage(this, resources.getString(StringIds.npplsentercradnolength), DrawableIds.nperror)
                }
                cardNameField!!.text.toString().isEmpty() ->{
                    showMessage(this, resources.getString(StringIds.np_plsentercradholdername), DrawableIds.nperror)
                }
                cardNameField!!.text.toString().length<3 ->{
                    showMessage(this, resources.getString(StringIds.np_plsentercradholdername), DrawableIds.nperror)
                }
                mobileField!!.text.toString().isEmpty() ->{
                    showMessage(this, resources.getString(StringIds.plsentermobileno), DrawableIds.nperror)
                }
                amountField!!.text.toString().isEmpty() ->{
                    showMessage(this, resources.getString(StringIds.nppls_amt), DrawableIds.nperror)
                }
                // Reached only with a non-empty field, so amount here is the value parsed on this
                // click; 0 or a negative entry stops here.
                amount <=0 ->{
                    showMessage(this, resources.getString(StringIds.np_plsentercrectamnt), DrawableIds.nperror)
                }
                else ->{
                    // Shows the entered values for confirmation; only the positive button calls
                    // submitPayment, and the negative handler does nothing.
                    val dialog = AwesomeInfoDialog(this)
                        .setTitle(SessionStore.getDialogTitle())
                        .setMessage("Card No : "+cardNoField!!.text.toString()+"\nName : "+cardNameField!!.text.toString()+"\nMobile No : "+mobileField!!.text.toString()+"\nAmount : "+amountField!!.text)
                        .setColoredCircle(ColorIds.dialogInfoBackgroundColor)
                        .setDialogIconAndColor(DrawableIds.ic_dialog_info, ColorIds.white)
                        .setCancelable(true)
                        .setPositiveButtonText(getString(StringIds.dialog_yes_button))
                        .setNegativeButtonText(getString(StringIds.dialog_no_button))
                        .setNegativeButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                        .setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                        .setPositiveButtonTextColor(ColorIds.white)
                        .setNegativeButtonTextColor(ColorIds.white)
                        .setPositiveButtonClick { submitPayment() }
                        .setNegativeButtonClick {  }
                    dialog.show()
                }
            }
        }
    }

    private fun submitPayment() {
        // Values are concatenated as typed; AMT takes the field text, so an entry of 0050 is sent
        // as 0050 while amount holds 50. LAT and LNG are the session strings, which stay empty if
        // no fix was ever stored.
        val param = "<REQTYPE>NPWAIPCCBP</REQTYPE>"+
                "<CCN>"+cardNoField!!.text.toString()+"</CCN>"+
                "<CCNM>"+cardNameField!!.text.toString()+"</CCNM>"+
                "<CMOBNO>"+mobileField!!.text.toString()+"</CMOBNO>"+
                "<AMT>"+amountField!!.text+"</AMT>"+
                "<LAT>"+SessionStore.getNplatitude()+"</LAT>"+
                "<LNG>"+SessionStore.getNplongitue()+"</LNG>"

        callWebService(param, "NPWA_IPCCBillPayment", "AppService.asmx",this, object:
            ResponseCallback {
            override fun onResponse(jsonObject: JSONObject) {
                super.onResponse(jsonObject)
                // STCODE 0 is the success case: the progress dialog is closed, STMSG is shown with
                // the success icon and the form is reset. Any other code closes the dialog and
                // shows STMSG as an error, leaving the fields filled for correction.
                if (jsonObject.getInt("STCODE")==0){
                    closeProgressDialog()
                    showMessage(this@NPIPCreditCardActivity, jsonObject.getString("STMSG"), DrawableIds.npsuccess)
                    cardNoField!!.setText("")
                    cardNameField!!.setText("")
                    amountField!!.setText("")
                    mobileField!!.setText("")
                }else{
                    closeProgressDialog()
                    showMessage(this@NPIPCreditCardActivity, jsonObject.getString("STMSG"), DrawableIds.nperror)
                }
            }
        })
    }

    private fun checkPermissions(permission: Array<String>):Boolean{
        // Below Lollipop no check is made and true is returned; otherwise the first permission not
        // granted returns false, so both coarse and fine location must be held.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            for(single in permission){
                val result = ContextCompat.checkSelfPermission(this,single)
                if(result!= PackageManager.PERMISSION_GRANTED){
                    return false
                }
            }
        }
        return true
    }
    fun startLocationUpdates() {
        try {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            gpsEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            networkEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            // When GPS is off the user is offered the settings screen and the method returns, even
            // if the network provider is on.
            if (!gpsEnabled) {
                // Notify users and show settings if they want to enable GPS
                showGpsDisabledDialog()
                return
            }else{
                // The network provider goes first; its last known fix, if any, is written at once
                // to the fields and to SessionStore, so a submit need not wait for the first
                // update.
                if(networkEnabled){
                    locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,minTime,minDistance.toFloat(), this)
                    Log.d("Network", "Network")
                    if (locationManager != null) {
                        lastLocation = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                        if (lastLocation != null) {
                            latitude = lastLocation!!.getLatitude()
                            longitude = lastLocation!!.getLongitude()
                            accuracy = lastLocation!!.getAccuracy().toDouble()
                            SessionStore.setNplongitue(longitude.toString())
                            SessionStore.setNplatitude(latitude.toString())
                            SessionStore.setNpaccuracy(accuracy.toString())
                        }
                    }
                }
                if(gpsEnabled) {
                    // GPS is registered only when the network step produced no fix, either because
                    // the network provider is off or because it had no last known location.
                    if (lastLocation == null) {
                        locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER,minTime,minDistance.toFloat(),this)
                        Log.d("GPS Enabled", "GPS Enabled")
                        if (locationManager != null) {
                            lastLocation= locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            if (lastLocation != null) {
                                latitude = lastLocation!!.latitude
                                longitude = lastLocation!!.longitude
                                accuracy = lastLocation!!.getAccuracy().toDouble()
                                SessionStore.setNplongitue(longitude.toString())
                                SessionStore.setNplatitude(latitude.toString())
                                SessionStore.setNpaccuracy(accuracy.toString())
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including a SecurityException if permissions were withdrawn, is
            // printed and otherwise ignored, leaving the session coordinates unchanged.
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Updates start once the user grants the permissions asked for in onCreate.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            // The isNotEmpty test matters because all returns true on an empty array, which the
            // platform delivers when the permission request is interrupted.
            startLocationUpdates()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Otherwise the location manager keeps this finished screen as its listener.
        locationManager?.removeUpdates(this)
    }

    /**
     * These overrides only call the default implementations; the list form of onLocationChanged,
     * by the platform default, hands each location in turn to the single-location handler.
     */
    override fun onFlushComplete(requestCode: Int) {
        super.onFlushComplete(requestCode)
    }

    /**
     * Both coordinates are written to the session here; the stored accuracy keeps its last-known
     * value.
     */
    override fun onLocationChanged(location: Location) {
        longitude = location.longitude
        latitude = location.latitude
        SessionStore.setNplatitude(latitude.toString())
        SessionStore.setNplongitue(longitude.toString())
    }

    override fun onLocationChanged(locations: List<Location>) {
        super.onLocationChanged(locations)
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {
        super.onPointerCaptureChanged(hasCapture)
    }

    override fun onProviderDisabled(provider: String) {
        super.onProviderDisabled(provider)
    }

    override fun onProviderEnabled(provider: String) {
        super.onProviderEnabled(provider)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        super.onStatusChanged(provider, status, extras)
    }

    /**
     * The positive button opens the system location source settings; Cancel cancels the dialog.
     */
    fun showGpsDisabledDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("GPS settings")
        alertDialogBuilder
            .setMessage("GPS is not enabled. Do you want to go to settings menu?")
            .setPositiveButton("Settings"
            ) { _, _ ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton("Cancel"
            ) { dialog, _ -> dialog?.cancel() }
        alertDialogBuilder.show()
    }
}
