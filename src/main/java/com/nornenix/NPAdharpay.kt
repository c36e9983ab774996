/*
 * Runs an Aadhaar-based payment screen. It loads a bank list from the server, checks the form,
 * talks to a fingerprint device app through RD service intents, and posts the finished transaction
 * back to the server. A first button press asks the device app for its status; on a ready reply it
 * reveals the bank section and swaps in a confirm button. A second press asks again and this time
 * launches a capture, because captureFirst has been cleared. The captured PID data passes a
 * confirmation dialog, is packed with session and form values into Base64-encoded JSON and posted
 * by submitAeps; each result dialog resets the form to the first step, and a receipt request ends
 * in a printed WebView page.
 */
package com.nornenix

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog

import com.nornenix.adapter.BankAdapter
import com.nornenix.adapter.ServiceTypeAdapter
import com.nornenix.callback.ResponseCallback
import com.nornenix.data.AgentBankItem
import com.nornenix.data.SessionStore

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity extends MainActivity and takes showMessage, callWebService, getResultMessage and
 * the session-aware back handling from it. It replaces the progress dialog methods with its own
 * custom layout. Its mutable fields carry the state of one transaction between the asynchronous
 * steps: the bank list, the device intents, the confirmation dialog and the server reply.
 */
class NPAdharpay : MainActivity() {
    /**
     * Stays null until loadBankList receives at least one bank. The bank list's item-click
     * listener dereferences it, so that listener only works once an adapter has been set.
     */
    var bankAdapter: BankAdapter? = null
    /**
     * The package name of the fingerprint device app that the INFO and CAPTURE intents are sent
     * to. It is filled from the device-type spinner through packageNameMap, or the spinner
     * selection is restored from the stored preference.
     */
    var fingerprintPackage: String = ""
    /**
     * The request codes let onActivityResult tell a device status reply (7006) apart from a
     * fingerprint capture reply (7000). Any other code falls through to the generic failure
     * message.
     */
    private val infoRequestCode = 7006
    private val captureRequestCode = 7000
    /**
     * Sent both as the Method query parameter and as the Method field inside the encoded JSON.
     * Some result dialogs set it back to "5".
     */
    var method: String = "5"
    /**
     * The IIN of the chosen bank, sent as BIN. It changes when a bank is picked from the list, and
     * the reset paths set it to 0.
     */
    var bankIin: Long = 608112
    var bankName: String = ""
    /**
     * The parsed amount sent as AMT. It is only updated when the confirm button is pressed with a
     * non-empty amount field, so an empty field sends whatever value was left from before, which
     * is 0 after a reset.
     */
    var amount = 0
    /**
     * Holds the raw PID_DATA from the capture app. After the success check it holds the
     * HTML-encoded copy that goes into RDCI.
     */
    var pidData: String = ""
    lateinit var amountField: EditText;
    lateinit var progressDialog: ProgressDialog
    /**
     * Selects which step handleDeviceInfo takes. While true, a ready device reply only reveals the
     * bank section. Once false, a ready reply launches the fingerprint capture. Every result
     * dialog sets it back to true.
     */
    var captureFirst:Boolean = true
    private var receiptView: WebView? = null
    /**
     * The device-type labels shown by the spinner. Position 0 is treated as "nothing selected" by
     * both buttons and by the spinner listener.
     */
    private var deviceTypes = ArrayList<String>()
    /**
     * Filled by loadBankList and never cleared, so a second load would append the same banks
     * again. The first-step button refuses to continue while it is empty.
     */
    val banks = ArrayList<AgentBankItem>()
    /**
     * Passes getResultMessage() and the session's service type back to the caller with RESULT_OK.
     * It is reached from onBackPressed only after the server has answered the session-close call.
     */
    private fun finishWithResult() {
        val returnIntent = Intent()
        returnIntent.putExtra("msg", getResultMessage())
        returnIntent.putExtra("Sertype", SessionStore.getServiceType())
        setResult(RESULT_OK, returnIntent)
        finish()
        super.onBackPressed()
    }
    /**
     * Turns the string into UTF-8 bytes and encodes them with Base64.DEFAULT, which wraps lines at
     * 76 characters and ends with a newline. For example, "ab" becomes "YWI=\n". submitAeps sends
     * the result as the CData form field.
     */
    fun encodeBase64(encodeMe: String): String {
        val data: ByteArray = encodeMe.toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(data, Base64.DEFAULT)
    }
    /**
     * Gets the PrintManager on KitKat and later and builds a print adapter from the already loaded
     * WebView on Lollipop and later. It then starts a print job named "Document" with default
     * attributes. It is called from onPageFinished, so the page content is complete when printing
     * starts.
     */
    private fun printReceipt(receiptWebView: WebView) {
        val printManager: PrintManager?
        var printAdapter: PrintDocumentAdapter? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager = this.getSystemService(Context.PRINT_SERVICE) as PrintManager
        } else {
            printManager = null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = receiptWebView.createPrintDocumentAdapter("Document")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager!!.print("Document", printAdapter!!, PrintAttributes.Builder().build())
        }
    }


    /**
     * Builds one HTML receipt from the thirteen values and loads it into a WebView that is created
     * here and never attached to the layout. The WebViewClient starts printing when the page
     * finishes loading, so the caller only has to supply the strings.
     */
    private fun showReceipt(
        Member: String,
        TransactionId: String,
        Transactiontype: String,
        Transactiondate: String,
        bankname: String,
        Customerno: String,
        Aadhaarno: String,
        bankrefno: String,
        Status: String,
        TAmount: String,
        SCharge: String,
        TotalAmount: String,
        AvailableBalance: String,
    ) {
        val receiptWebView= WebView(this)
        // Held until the page has loaded and gone to print.
        receiptView = receiptWebView
        @Suppress("DEPRECATION")
        receiptWebView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load any navigated URL itself instead of handing it
            // to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            // Printing happens here rather than right after loadDataWithBaseURL because the page
            // and its asset image must finish loading first. Clearing receiptView afterwards
            // releases the reference held during loading.
            override fun onPageFinished(view: WebView, url: String) {
                printReceipt(view)
                receiptView = null
            }
        }
        receiptWebView.loadDataWithBaseURL(null, "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>AEPS</title><style type=\"text/css\">body {font-family: 'Gill Sans', " +
                "'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}" +
                ".auto-style2 {text-align: justify;}" +
                ".auto-style4 {text-align: right;height: 2px;margin-top: 0px;}" +
                "tr {border-bottom: 1px solid black;border-collapse: collapse;}\u200B" +
                ".newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif;}" +
                ".newStyle2 {border-collapse: collapse;}</style></head><body >" +
                "<table style=\"width: 500px; margin: 0px auto auto auto; border: none; height: 100px;" +
                "\"><tr><td style=\"border-bottom: none\"><table >" +
                "<tr><td class=\"auto-style2\">&nbsp;</td><td class=\"auto-style2\" id=\"baLogo\" style=\"text-align:center;\">" +
                "<img alt=\"logo\" longdesc=\"logo comp\" src=\"file:///android_asset/images/aeps_logo.png\" style=\"height:70px;width:auto;\" /></td></tr></table></td></tr><tr><td>" +
                "<table style=\"width: 100%; padding: 3px 3px 3px 3px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;\"><tr>" +
                "<td colspan=\"4\"><hr style=\"height:-12px\"/></td></tr><tr>" +
                "<td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Member</td><td class=\"auto-style2\">:</td><td id=\"txtMember\" colspan=\"1\">" + Member + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction ID</td><td class=\"auto-style2\">:</td><td id=\"txtTrnID\" colspan=\"1\">" + TransactionId + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Type</td><td class=\"auto-style2\">:</td>" +
                "<td id=\"txtTrnType\">" + Transactiontype + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Date</td><td class=\"auto-style2\">:</td>" +
                "<td id=\"txtTrnDate\">" + Transactiondate + "</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Name</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtBankName\" colspan=\"1\">" + bankname + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer No</td><td class=\"auto-style2\">:</td >" +
                "<td id=\"txtMobileNo\" colspan=\"1\">" + Customerno + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr>" +
                "<td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Aadhaar No</td><td class=\"auto-style2\">:</td><td id=\"txtAadhaarNo\" colspan=\"1\">" + Aadhaarno + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Ref No</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">" + bankrefno + "</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Available Balance</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">" + AvailableBalance + "</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Status</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtStatus\">" + Status + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr>" +
                "<td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Amount</td><td class=\"auto-style2\">:</td><td id=\"txtAmount\">" + TAmount + "</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer Convenience Fees</td>" +
                "<td class=\"auto-style2\">:</td><td id=\"txtSCharge\">" + SCharge + "</td></tr>" +
                "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Total amount" +
                "</td><td class=\"auto-style2\">:</td><td id=\"txtTotalAmount\">" + TotalAmount + "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                "</table></td></tr><tr><td style=\"text-align: center\" id=\"txtFooter\"><font name=\"Times new Roman\"> <span class=\"newStyle1\">Thanks for your Business !" +
                "</span> </font></td></tr></table></body></html>", "text/HTML", "UTF-8", null)

    }


    /**
     * Wires the whole form. It applies the theme colour, builds the device-type to package mapping
     * and restores the last chosen device. It then attaches the bank, spinner, button and
     * quick-amount listeners and starts the bank list download.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.np_aeps)
        // The theme colour string from SessionStore goes through Color.parseColor, which throws on
        // a string it cannot parse. supportActionBar is forced non-null, so the activity theme
        // must provide an action bar.
        var color = Color.parseColor(SessionStore.getThemeColor());
        var colorDrawable = ColorDrawable(color)
        val actionBar = supportActionBar
        actionBar!!.setBackgroundDrawable(colorDrawable)

        var walletNumber: EditText = findViewById(IdIds.npet_walletmobile)
        amountField = findViewById(IdIds.npet_walletamount)
        var packageNameMap: MutableMap<String, String> = HashMap()

        // The two string arrays are parallel: entry i of the device-type array belongs to entry i
        // of the package array. For example, the label at index 2 maps to the package at index 2.
        // The package array must be at least as long as the label array, or the loop below throws.
        val deviceserviceTypesArray = resources.getStringArray(ArrayIds.NPRDserviceType)
        val servicePackageArray = resources.getStringArray(ArrayIds.NPRDservicePackage)
        deviceTypes = ArrayList(deviceserviceTypesArray.asList())
        val statusList = ArrayList(resources.getStringArray(ArrayIds.np_statusttOption).asList())
        statusList.remove("All Type")

        for (i in deviceserviceTypesArray.indices) {
            packageNameMap[deviceserviceTypesArray[i]] = servicePackageArray[i]
        }

        var deviceTypeAdapter =
            ServiceTypeAdapter(this@NPAdharpay, LayoutIds.np_listview_raw, IdIds.desc, deviceTypes)
        var serviceOptions: Spinner = findViewById(IdIds.npserviceOption)
        serviceOptions.adapter = deviceTypeAdapter
        // The transaction-type spinner and the second card table in the shared layout are hidden
        // on this screen.
        findViewById<Spinner>(IdIds.sp_trntype). visibility = View.GONE
        findViewById<TableLayout>(IdIds.cardTable2). visibility = View.GONE
        // Restores the previous choice: the preference holds the package name saved by the spinner
        // listener. The matching index in the package array is used as a spinner position, which
        // only lines up because the arrays are parallel. With no saved value, the empty string
        // matches nothing and the spinner stays at 0.
        for (index in servicePackageArray.indices) {
            val prefsgdata = getPreferences(Context.MODE_PRIVATE)
            val selected = prefsgdata.getString(getString(StringIds.np_selectedservies), "") == servicePackageArray[index].toString()
            if (selected) {
                findViewById<Spinner>(IdIds.npserviceOption).setSelection(index)
            }
        }

        // On a bank pick, the item's IIN and name go into bankIin and bankName and are echoed into
        // both the input and the txnbank label. If the adapter is empty or the item has no name,
        // both views are blanked and the previous bankIin and bankName stay as they were.
        findViewById<AutoCompleteTextView>(IdIds.bankList).onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (bankAdapter!!.count > 0) {
                    val obj = bankAdapter!!.getItem(position)
                    val spinnertxt = obj!!.bankName
                    if (spinnertxt != null) {
                        bankIin = obj.bankIin
                        bankName = spinnertxt
                        findViewById<AutoCompleteTextView>(IdIds.bankList).setText(bankName)
                        findViewById<TextView>(IdIds.txnbank).text = bankName
                    } else {
                        findViewById<AutoCompleteTextView>(IdIds.bankList).setText("")
                        findViewById<TextView>(IdIds.txnbank).text = ""
                    }
                } else {
                    findViewById<AutoCompleteTextView>(IdIds.bankList).setText("")
                    findViewById<TextView>(IdIds.txnbank).text = ""
                }
            }
        }

        findViewById<Spinner>(IdIds.npserviceOption).onItemSelectedListener = object:
            AdapterView.OnItemSelectedListener {

            // Position 0 is the placeholder, so only later positions look up a package and save it
            // in the activity's private preferences for the next launch. Choosing the placeholder
            // blanks the bank label but leaves fingerprintPackage unchanged. The !! throws if the
            // selected label is not a key of packageNameMap.
            override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View,position: Int, id: Long) {
                if (position > 0) {
                    val selectedservices =findViewById<Spinner>(IdIds.npserviceOption).selectedItem.toString()
                    fingerprintPackage = packageNameMap[selectedservices]!!

                    val sharedPref = getPreferences(Context.MODE_PRIVATE) ?: return
                    with(sharedPref.edit()) {
                        putString(getString(StringIds.np_selectedservies), fingerprintPackage)
                        apply()
                    }
                } else {
                    findViewById<TextView>(IdIds.txnbank).setText("")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        // The second step, reached once the bank section is visible. It checks, in order, the
        // Aadhaar field, the device type, a 10-character mobile number and both consent boxes.
        // Then it sends another INFO request, which this time leads to a capture because
        // captureFirst is already false.
        findViewById<Button>(IdIds.buttonConfirm).setOnClickListener {
            // The amount is parsed here, before the other checks. parseInt throws on text that is
            // not a whole number.
            val amountLength: Int = amountField.text.toString().length
            if (amountLength > 0) {
                amount = Integer.parseInt(amountField.text.toString())
            }
            val uid: String = findViewById<EditText>(IdIds.npet_uid).text.toString()
            if (uid.isEmpty()) {
                showMessage(this@NPAdharpay, resources.getString(StringIds.plsenteraaharno), DrawableIds.nperror)
                findViewById<EditText>(IdIds.npet_uid).requestFocus()
            } else {
                if (findViewById<Spinner>(IdIds.npserviceOption).selectedItemPosition == 0) {
                    showMessage(this@NPAdharpay, "Please Select Device Type", DrawableIds.nperror)
                    findViewById<Spinner>(IdIds.npserviceOption).requestFocus()
                } else {
                    val mobileNo = findViewById<EditText>(IdIds.npet_mobile).text.toString()
                    val mobileNumberlength = mobileNo.length
                    // The mobile number must have exactly 10 characters. For example, "98765"
                    // fails, and the focus moves to the Aadhaar field, not to the mobile field.
                    if (mobileNo.isEmpty() || mobileNumberlength != 10) {
                        showMessage(this@NPAdharpay, resources.getString(StringIds.plsentermobileno), DrawableIds.nperror)
                        findViewById<EditText>(IdIds.npet_uid).requestFocus()
                    } else {
                        if (!findViewById<AppCompatCheckBox>(IdIds.chkAgentConsent).isChecked) {
                            showMessage(this@NPAdharpay, "Please Accept Agent Consent.", DrawableIds.nperror)
                        } else if (!findViewById<AppCompatCheckBox>(IdIds.chkCustomerConsent).isChecked) {
                            showMessage(this@NPAdharpay, "Please Accept Customer Consent.", DrawableIds.nperror)
                        } else {
                            try {
                                // setPackage limits the chooser to the chosen device app. The
                                // chooser result is routed back through infoRequestCode to
                                // handleDeviceInfo.
                                val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                                intent.setPackage(fingerprintPackage)
                                startActivityForResult(Intent.createChooser(intent, "Select app for fingerprint capture"), infoRequestCode)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }
                }
            }
        }
        // The quick-amount labels fill the amount field from string resources. The value only
        // reaches the amount field when the confirm button is pressed.
        findViewById<TextView>(IdIds.fivehundred).setOnClickListener {
            amountField.setText(resources.getString(StringIds._500))
        }
        findViewById<TextView>(IdIds.thousand).setOnClickListener {
            amountField.setText(resources.getString(StringIds._1500))
        }
        findViewById<TextView>(IdIds.hundred).setOnClickListener {
            amountField.setText(resources.getString(StringIds._1000))
        }
        findViewById<TextView>(IdIds.txt_twothousand).setOnClickListener {
            amountField.setText(resources.getString(StringIds._2000))
        }
        findViewById<TextView>(IdIds.txt_threethousand).setOnClickListener {
            amountField.setText(resources.getString(StringIds._3000))
        }
        findViewById<TextView>(IdIds.txt_fivethousand).setOnClickListener {
            amountField.setText(resources.getString(StringIds._5000))
        }
        // Starts the bank download once per creation with Method=1 and an empty body. Until it
        // succeeds, banks stays empty and the first-step button stops at the bank-list message.
        loadBankList("&Method=1", "")
        // The first step. It checks the Aadhaar field, a 10-character mobile number, the device
        // type and a non-empty bank list, in that order. Then it asks the device app for its
        // status. A ready reply makes handleDeviceInfo reveal the bank section and switch to the
        // confirm button.
        findViewById<Button>(IdIds.npaepsaddmoney_btn).setOnClickListener {

            val uid = findViewById<EditText>(IdIds.npet_uid).text.toString()
            if (uid.isEmpty()) {
                showMessage(this@NPAdharpay, resources.getString(StringIds.plsenteraaharno), DrawableIds.nperror)
                findViewById<EditText>(IdIds.npet_uid).requestFocus()
            } else {
                val mobileNo = findViewById<EditText>(IdIds.npet_mobile).text.toString()
                val mobileNumberlength = mobileNo.length
                if (mobileNo.isEmpty() || mobileNumberlength != 10) {
                    showMessage(this@NPAdharpay, resources.getString(StringIds.plsentermobileno), DrawableIds.nperror)
                    findViewById<EditText>(IdIds.npet_uid).requestFocus()
                } else {
                    if (findViewById<Spinner>(IdIds.npserviceOption).selectedItemPosition == 0) {
                        showMessage(this@NPAdharpay, "Please Select Device Type", DrawableIds.nperror)
                        findViewById<Spinner>(IdIds.npserviceOption).requestFocus()
                    } else if (banks.size == 0) {
                        showMessage(this@NPAdharpay, "Bank List is Not Found Please Try After Some time", DrawableIds.nperror)
                        findViewById<Spinner>(IdIds.npserviceOption).requestFocus()
                    } else {
                        try {
                            val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                            intent.setPackage(fingerprintPackage)
                            startActivityForResult(Intent.createChooser(intent, "Select app for fingerprint capture"), infoRequestCode)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

    }
    override fun onBackPressed() {
        // With an open session and a known service type, the session is closed on the server
        // first, and the screen stays until the server responds, so the result reaches the caller.
        // Otherwise the app goes back to the home page.
        if (SessionStore.isSessionActive() && SessionStore.getServiceType() != "" ) {
            callWebService("<REQTYPE>NPWASC</REQTYPE>", "NPWA_SessionClose", "AppService.asmx", this@NPAdharpay, object: ResponseCallback {
                override fun onResponse(jsonObject: JSONObject) {
                    super.onResponse(jsonObject)
                    finishWithResult()
                }
            })
        } else {
            super.onBackPressed()
            startActivity(Intent(this@NPAdharpay, NPHomePage::class.java))
            overridePendingTransition(AnimIds.pull_in_left, AnimIds.push_out_right)
        }

    }

    /**
     * Each call creates a new dialog and stores it in progressDialog. If an earlier one is still
     * showing, hideProgressDialog can no longer reach it, so calls have to pair with
     * hideProgressDialog one at a time.
     */
    override fun showProgressDialog(context: Context) {
        try {
            progressDialog = ProgressDialog(context)
            // The dialog is shown before its window background is made transparent and its content
            // is replaced with the custom progress layout. The dialog cannot be cancelled by the
            // back key or by an outside touch, so it stays until a request callback hides it.
            progressDialog.show()

            if (progressDialog.window != null) {
                progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            progressDialog.setContentView(LayoutIds.npprogress_dialog)
            progressDialog.isIndeterminate = true
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            showMessage(context, context.getResources().getString(StringIds.nperror_occured), DrawableIds.nperror)
        }
    }

    override fun hideProgressDialog() {
        // Assumes showProgressDialog has already run; progressDialog is lateinit.
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Shows the progress dialog and posts userData as a string body to the bank endpoint, with
     * queryStr appended to the URL. It turns a JSON array reply into AgentBankItem entries for
     * banks and the bank list adapter.
     */
    private fun loadBankList(
        queryStr: String,
        userData: String
    ) {
        showProgressDialog(this@NPAdharpay)
        val pr = AndroidNetworking.post("https://api.novitypay.com/NPWAPI/AEPS1Service.ashx?$queryStr")
        pr.setPriority(Priority.MEDIUM)
        pr.addStringBody(userData)
        pr.build().getAsString(object : StringRequestListener {
            override fun onError(error: ANError) {
                hideProgressDialog()
                showMessage(this@NPAdharpay, error.toString(), DrawableIds.nperror)
            }

            override fun onResponse(sRresponse: String) {
                // A reply that starts with "[" is read as an array of objects with a numeric IIN
                // and a BankName. For example, [{"IIN":1,"BankName":"X"}] adds one bank with IIN
                // 1. Any other reply text is shown as an error message.
                if (sRresponse.startsWith("[")) {//Handling Json Array
                    val jsonObjArray = JSONArray(sRresponse)
                    val size = jsonObjArray.length()
                    for (i in 0 until size) {
                        val jsonObj = jsonObjArray.getJSONObject(i)
                        val bnk = AgentBankItem()
                        bnk.bankIin = jsonObj.getLong("IIN")
                        bnk.bankName = jsonObj.getString("BankName")
                        banks.add(bnk)
                    }
                    // The adapter is only created when at least one bank was parsed, so an empty
                    // array leaves bankAdapter null and the bank list without entries.
                    if (banks.size > 0) {
                        bankAdapter = BankAdapter(this@NPAdharpay, LayoutIds.np_listview_raw, banks)
                        findViewById<AutoCompleteTextView>(IdIds.bankList).setAdapter(bankAdapter)
                    }
                } else {
                    showMessage(this@NPAdharpay, sRresponse, DrawableIds.nperror)
                }
                hideProgressDialog()
            }
        })
    }

    /**
     * Routes replies by request code. A successful reply with data goes to handleFingerprintResult
     * for a capture or to handleDeviceInfo for a status check. A cancelled or failed reply shows a
     * message chosen by the same code. A successful reply without data does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == captureRequestCode) {
                if (data != null) {
                    handleFingerprintResult(data)
                }
            } else if (requestCode == infoRequestCode) {
                if (data != null) {
                    handleDeviceInfo(data)
                }
            }
        } else if (requestCode == captureRequestCode) {
            showMessage(this@NPAdharpay, "Fingerprint capture failed! , please try again", DrawableIds.nperror)
        } else if (requestCode == infoRequestCode) {
            showMessage(this@NPAdharpay, "Service Discovery Failed! , please try again", DrawableIds.nperror)
        } else {
            showMessage(this@NPAdharpay, "Something went wrong! , please try again", DrawableIds.nperror)
        }
    }

    /**
     * Reads PID_DATA from the capture reply. An empty value shows a message and stops. Only a
     * reply that reports error code 0 reaches the confirmation dialog, whose OK button builds and
     * submits the transaction.
     */
    private fun handleFingerprintResult(intent: Intent) {
        val b = intent.extras
        if (b != null) {
            pidData = b.getString("PID_DATA", "")
            if (pidData == "" || pidData.isEmpty()) {
                showMessage(this@NPAdharpay, "Empty data capture , please try again", DrawableIds.nperror)
            } else {
                val lowercasePid = pidData.lowercase()
                // The check runs on a lowercase copy, so a reply containing <Resp errCode="0"
                // matches as resp errcode="0". Any other code, such as errCode="700", shows
                // "Capture Failed".
                if (lowercasePid.contains("resp errcode=\"0\"")
                ) {
                    var confirmation = ""
                    try {
                        confirmation = "Please Confirm Transaction \n" +
                                "                Amount : " + amountField.text +
                                "\n" +
                                "                Bank : " + bankName + "\n" +
                                "                 "
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        showMessage(this@NPAdharpay, resources.getString(StringIds.nperror_occured), DrawableIds.nperror)
                    }
                    // TextUtils.htmlEncode escapes <, >, &, quotes and apostrophes in the PID XML
                    // before it is placed in the RDCI field.
                    pidData = TextUtils.htmlEncode(pidData)
                    val confirmDialogBuilder = AwesomeInfoDialog(this@NPAdharpay)
                    confirmDialogBuilder.setTitle(SessionStore.getDialogTitle())
                    confirmDialogBuilder.setMessage(confirmation)
                    confirmDialogBuilder.setColoredCircle(ColorIds.dialogInfoBackgroundColor)
                    confirmDialogBuilder.setDialogIconAndColor(DrawableIds.ic_dialog_info, ColorIds.white)
                    confirmDialogBuilder.setCancelable(true)
                    confirmDialogBuilder.setPositiveButtonText(getString(StringIds.dialog_ok_button))
                    confirmDialogBuilder.setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                    confirmDialogBuilder.setPositiveButtonTextColor(ColorIds.white)
                    // The JSON is built when OK is pressed, so it takes the current field values,
                    // bankIin, bankName and amount at that moment. It also carries session id,
                    // auth key and location from SessionStore, and a fixed TMD of "31".
                    confirmDialogBuilder.setPositiveButtonClick {
                        val dataObj1 = JSONObject()
                        try {
                            dataObj1.put("SSNID", SessionStore.getSessionId())
                            dataObj1.put("ASKEY", SessionStore.getAuthKey())
                            dataObj1.put("Method", method)
                            dataObj1.put("UID", findViewById<EditText>(IdIds.npet_uid).text)
                            dataObj1.put("CNO", findViewById<EditText>(IdIds.npet_mobile).text)
                            dataObj1.put("BIN", bankIin)
                            dataObj1.put("BNM", bankName)
                            dataObj1.put("AMT", amount)
                            dataObj1.put("TMD", "31")
                            dataObj1.put("LAT", SessionStore.getNplatitude())
                            dataObj1.put("LNG", SessionStore.getNplongitue())
                            dataObj1.put("RDCI", pidData.trim())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The JSON text is Base64-encoded whole and sent with method as the query,
                        // for example "&Method=5".
                        val data = dataObj1.toString()
                        val cData = encodeBase64(data)
                        val queryStr = "&Method=$method"
                        submitAeps(queryStr, cData)
                    }
                    confirmDialogBuilder.show()
                } else {
                    showMessage(this@NPAdharpay, "Capture Failed", DrawableIds.nperror)
                }
            }
        }
    }

    /**
     * Reads RD_SERVICE_INFO from the device app's reply. A value containing NOTREADY and an empty
     * value each show their own status message, and a reply without extras shows a toast. A ready
     * reply either reveals the bank section on the first pass or starts a capture on the second
     * pass.
     */
    private fun handleDeviceInfo(intent: Intent) {
        val b = intent.extras
        if (b != null) {
            val packageInfo = b.getString("RD_SERVICE_INFO", "")
            if (packageInfo != null) {
                if (!packageInfo!!.contains("NOTREADY")) {
                    val packageInfo = b.getString("RD_SERVICE_INFO", "")
                    if (packageInfo != null) {
                        if (packageInfo != "" && !packageInfo.isEmpty()) {
                            if(captureFirst){
                                // The bank section is revealed only if it is still hidden and
                                // banks is non-empty. Otherwise this pass does nothing, and
                                // captureFirst stays true.
                                if (findViewById<LinearLayout>(IdIds.llbank).visibility == View.GONE && banks.size > 0) {
                                    findViewById<Button>(IdIds.npaepsaddmoney_btn).visibility = View.GONE
                                    findViewById<Button>(IdIds.buttonConfirm).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(IdIds.llbank).visibility = View.VISIBLE
                                    captureFirst =false
                                }
                            }else{
                                try {
                                    val captureIntent = Intent("in.gov.uidai.rdservice.fp.CAPTURE")
                                    captureIntent.setPackage(fingerprintPackage)
                                    // Text between <additional_info> tags, passed on as custom options
                                    var deviceInfo = ""
                                    try {
                                        val fullDeviceInfo = b.getString("DEVICE_INFO", "")
                                        if (fullDeviceInfo.contains("<additional_info>")) {
                                            try {
                                                // The added 17 is the length of "<additional_info>",
                                                // so the substring starts right after the opening
                                                // tag. For example,
                                                // "<a><additional_info>XYZ</additional_info></a>"
                                                // becomes "XYZ</additional_info></a>", and the next
                                                // step cuts it to "XYZ".
                                                deviceInfo = fullDeviceInfo.substring(fullDeviceInfo.indexOf("<additional_info>") + 17)
                                                try {
                                                    // If the closing tag is missing, indexOf returns -1
                                                    // and substring throws. The catch then leaves
                                                    // deviceInfo as everything after the opening tag.
                                                    deviceInfo = deviceInfo.substring(0, deviceInfo.indexOf("</additional_info>"))
                                                } catch (e: java.lang.Exception) {
                                                    e.printStackTrace()
                                                }
                                            } catch (e: java.lang.Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }
                                    // PID_OPTIONS carries fixed capture options, with the
                                    // extracted text placed inside CustOpts. CustOpts is empty
                                    // when DEVICE_INFO has no additional_info.
                                    captureIntent.putExtra(
                                        "PID_OPTIONS",
                                        "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"20000\" otp=\"\" wadh=\"\" posh=\"UNKNOWN\"/><CustOpts>$deviceInfo</CustOpts></PidOptions>"
                                    )
                                    startActivityForResult(
                                        Intent.createChooser(captureIntent, "Select app for fingerprint capture"),
                                        captureRequestCode
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            showMessage(this@NPAdharpay, getString(StringIds.nprdservicestatusother), DrawableIds.nperror)
                        }
                    } else {
                        showMessage(this@NPAdharpay, getString(StringIds.nprdservicestatusother), DrawableIds.nperror)
                    }
                } else {
                    showMessage(this@NPAdharpay, getString(StringIds.nprdservicestatus), DrawableIds.nperror)
                }
            }
        } else {
            Toast.makeText(this@NPAdharpay, "b null ", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Shows the progress dialog and posts cData as the CData form field, with queryStr appended to
     * the URL. It turns the reply into one of several dialogs, and each dialog's button returns
     * the form to its first step with captureFirst set to true.
     */
    private fun submitAeps(queryStr: String, cData: String) {
        showProgressDialog(this@NPAdharpay)
        val pr = AndroidNetworking.post("https://api.novitypay.com/NPWAPIWH/AEPS1Service.ashx?$queryStr")
        pr.setPriority(Priority.MEDIUM)
        pr.setContentType("application/text")
        pr.addBodyParameter("CData", cData)
        pr.build().getAsString(object : StringRequestListener {
            override fun onError(error: ANError) {
                hideProgressDialog()
                showMessage(this@NPAdharpay, "Anerror" + error.getErrorDetail(), DrawableIds.nperror)
            }

            override fun onResponse(sRresponse: String) {
                // Only replies that start with "{" are parsed as JSON. Any other text is shown
                // as-is in an info dialog. The progress dialog is hidden before parsing in both
                // branches.
                if (sRresponse.startsWith("{")) {
                    hideProgressDialog()
                    val responseJsonObj = JSONObject(sRresponse)
                    if (responseJsonObj.has("Success")) {

                        val successMsg = responseJsonObj.getString("Success")
                        // org.json returns the text "null" from getString for a JSON null, so this
                        // separates a real success message from a null one. For example,
                        // {"Success":null,"Error":"Low balance"} falls through and shows the Error
                        // text.
                        if (successMsg != "null") {

                            val selectedFeaturesDialog = AwesomeInfoDialog(this@NPAdharpay)


                            selectedFeaturesDialog.setTitle(SessionStore.getDialogTitle())
                            selectedFeaturesDialog.setMessage("$successMsg\n DO you want reciept ?")
                            selectedFeaturesDialog.setColoredCircle(ColorIds.dialogSuccessBackgroundColor)
                            selectedFeaturesDialog.setDialogIconAndColor(DrawableIds.ic_success, ColorIds.white)
                            selectedFeaturesDialog.setCancelable(true)
                            selectedFeaturesDialog.setPositiveButtonText(getString(StringIds.dialog_yes_button))
                            selectedFeaturesDialog.setNegativeButtonText(getString(StringIds.dialog_no_button))
                            selectedFeaturesDialog.setNegativeButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                            selectedFeaturesDialog.setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                            selectedFeaturesDialog.setPositiveButtonTextColor(ColorIds.white)
                            selectedFeaturesDialog.setNegativeButtonTextColor(ColorIds.white)
                            // Yes starts the receipt request when TrnID is present. The request is
                            // asynchronous, so the form reset below runs right away, before the
                            // receipt arrives.
                            selectedFeaturesDialog.setPositiveButtonClick {
                                if (responseJsonObj.has("TrnID")) {

                                    val trnId = responseJsonObj.getString("TrnID")
                                    fetchReceipt(trnId)
                                }
                                // The success dialog's reset also ticks both consent boxes again.
                                // The error and raw-text dialogs do not touch them.
                                method = "5"
                                amountField.setText("")
                                findViewById<Button>(IdIds.npaepsaddmoney_btn).visibility = View.VISIBLE
                                findViewById<Button>(IdIds.buttonConfirm).visibility = View.GONE
                                findViewById<EditText>(IdIds.npet_uid).setText("")
                                findViewById<AutoCompleteTextView>(IdIds.bankList).setText("")
                                bankName = ""
                                bankIin = 0
                                amount = 0
                                pidData = ""
                                findViewById<AppCompatCheckBox>(IdIds.chkAgentConsent).isChecked = true
                                findViewById<AppCompatCheckBox>(IdIds.chkCustomerConsent).isChecked = true
                                findViewById<EditText>(IdIds.npet_mobile).setText("")
                                findViewById<Spinner>(IdIds.npserviceOption).setSelection(0)
                                findViewById<LinearLayout>(IdIds.llbank).visibility = View.GONE
                                findViewById<EditText>(IdIds.npet_uid).requestFocus()
                                captureFirst =true
                            }
                            // No skips the receipt but performs the same reset as Yes.
                            selectedFeaturesDialog.setNegativeButtonClick {
                                amountField.setText("")
                                findViewById<Button>(IdIds.npaepsaddmoney_btn).visibility = View.VISIBLE
                                findViewById<Button>(IdIds.buttonConfirm).visibility = View.GONE
                                findViewById<EditText>(IdIds.npet_uid).setText("")
                                findViewById<AutoCompleteTextView>(IdIds.bankList).setText("")
                                bankName = ""
                                bankIin = 0
                                amount = 0
                                pidData = ""
                                findViewById<AppCompatCheckBox>(IdIds.chkAgentConsent).isChecked = true
                                findViewById<AppCompatCheckBox>(IdIds.chkCustomerConsent).isChecked = true
                                findViewById<EditText>(IdIds.npet_mobile).setText("")
                                findViewById<Spinner>(IdIds.npserviceOption).setSelection(0)
                                findViewById<LinearLayout>(IdIds.llbank).visibility = View.GONE
                                findViewById<EditText>(IdIds.npet_uid).requestFocus()
                                captureFirst =true
                            }
                            selectedFeaturesDialog.show()
                        } else { // dialog
                            // When Success is null and Error is missing or also null, no dialog
                            // appears and the form is not reset.
                            if (responseJsonObj.has("Error")) {
                                val errorMsg = responseJsonObj.getString("Error")
                                if (errorMsg == "null") {
                                } else {
                                    val statusdialog = AwesomeInfoDialog(this@NPAdharpay)
                                    statusdialog.setTitle(SessionStore.getDialogTitle())
                                    statusdialog.setMessage(errorMsg)
                                    statusdialog.setColoredCircle(ColorIds.dialogErrorBackgroundColor)
                                    statusdialog.setDialogIconAndColor(DrawableIds.ic_dialog_error, ColorIds.white)
                                    statusdialog.setCancelable(true)
                                    statusdialog.setPositiveButtonText(getString(StringIds.dialog_ok_button))
                                    statusdialog.setPositiveButtonbackgroundColor(ColorIds.dialogErrorBackgroundColor)
                                    statusdialog.setPositiveButtonTextColor(ColorIds.white)
                                    statusdialog.setPositiveButtonClick {
                                        method = "5"
                                        amountField.setText("")
                                        findViewById<Button>(IdIds.npaepsaddmoney_btn).visibility = View.VISIBLE
                                        findViewById<Button>(IdIds.buttonConfirm).visibility = View.GONE
                                        findViewById<EditText>(IdIds.npet_uid).setText("")
                                        findViewById<EditText>(IdIds.npet_mobile).setText("")
                                        findViewById<AutoCompleteTextView>(IdIds.bankList).setText("")
                                        bankName = ""
                                        bankIin = 0
                                        amount = 0
                                        pidData = ""
                                        findViewById<EditText>(IdIds.npet_mobile).setText("")
                                        findViewById<Spinner>(IdIds.npserviceOption).setSelection(0)
                                        findViewById<LinearLayout>(IdIds.llbank).visibility = View.GONE
                                        findViewById<EditText>(IdIds.npet_uid).requestFocus()
                                        captureFirst =true
                                    }
                                    statusdialog.show()
                                }
                            }
                        }
                    } else { // dialog
                        // A JSON reply without a Success key shows its Error text if it has a
                        // non-null one.
                        if (responseJsonObj.has("Error")) {
                            val errorMsg = responseJsonObj.getString("Error")
                            if (errorMsg == "null") {
                            } else {
                                val statusdialog = AwesomeInfoDialog(this@NPAdharpay)
                                statusdialog.setTitle(SessionStore.getDialogTitle())
                                statusdialog.setMessage(errorMsg)
                                statusdialog.setColoredCircle(ColorIds.dialogErrorBackgroundColor)
                                statusdialog.setDialogIconAndColor(DrawableIds.ic_dialog_error, ColorIds.white)
                                statusdialog.setCancelable(true)
                                statusdialog.setPositiveButtonText(getString(StringIds.dialog_ok_button))
                                statusdialog.setPositiveButtonbackgroundColor(ColorIds.dialogErrorBackgroundColor)
                                statusdialog.setPositiveButtonTextColor(ColorIds.white)
                                statusdialog.setPositiveButtonClick {
                                    amountField.setText("")
                                    findViewById<Button>(IdIds.npaepsaddmoney_btn).visibility = View.VISIBLE
                                    findViewById<Button>(IdIds.buttonConfirm).visibility = View.GONE
                                    findViewById<EditText>(IdIds.npet_uid).setText("")
                                    findViewById<EditText>(IdIds.npet_mobile).setText("")
                                    findViewById<AutoCompleteTextView>(IdIds.bankList).setText("")
                                    bankName = ""
                                    bankIin = 0
                                    amount = 0
                                    pidData = ""
                                    findViewById<EditText>(IdIds.npet_mobile).setText("")
                                    findViewById<Spinner>(IdIds.npserviceOption).setSelection(0)
                                    findViewById<LinearLayout>(IdIds.llbank).visibility = View.GONE
                                    findViewById<EditText>(IdIds.npet_uid).requestFocus()
                                    captureFirst =true
                                }
                                statusdialog.show()
                            }
                        } else { // dialog
                            // A JSON reply with neither key is shown as text with its braces
                            // removed. For example, {"a":1} is displayed as "a":1.
                            var result = sRresponse
                            result = result.replace("{", "")
                            result = result.replace("}", "")
                            val statusdialog = AwesomeInfoDialog(this@NPAdharpay)
                            statusdialog.setTitle(SessionStore.getDialogTitle())
                            statusdialog.setMessage(result)
                            statusdialog.setColoredCircle(ColorIds.dialogInfoBackgroundColor)
                            statusdialog.setDialogIconAndColor(DrawableIds.ic_dialog_info, ColorIds.white)
                            statusdialog.setCancelable(true)
                            statusdialog.setPositiveButtonText(getString(StringIds.dialog_ok_button))
                            statusdialog.setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                            statusdialog.setPositiveButtonTextColor(ColorIds.white)
                            statusdialog.setPositiveButtonClick {
                                amountField.setText("")
                                findViewById<Button>(IdIds.npaepsaddmoney_btn).visibility = View.VISIBLE
                                findViewById<Button>(IdIds.buttonConfirm).visibility = View.GONE
                                findViewById<EditText>(IdIds.npet_uid).setText("")
                                findViewById<EditText>(IdIds.npet_mobile).setText("")
                                findViewById<AutoCompleteTextView>(IdIds.bankList).setText("")
                                bankName = ""
                                bankIin = 0
                                amount = 0
                                pidData = ""
                                findViewById<EditText>(IdIds.npet_mobile).setText("")
                                findViewById<Spinner>(IdIds.npserviceOption).setSelection(0)
                                findViewById<LinearLayout>(IdIds.llbank).visibility = View.GONE
                                findViewById<EditText>(IdIds.npet_uid).requestFocus()
                                captureFirst =true
                            }
                            statusdialog.show()
                        }
                    }
                } else { // dialog
                    hideProgressDialog()
                    var result = sRresponse
                    val statusdialog = AwesomeInfoDialog(this@NPAdharpay)
                    statusdialog.setTitle(SessionStore.getDialogTitle())
                    statusdialog.setMessage(result)
                    statusdialog.setColoredCircle(ColorIds.dialogInfoBackgroundColor)
                    statusdialog.setDialogIconAndColor(DrawableIds.ic_dialog_info, ColorIds.white)
                    statusdialog.setCancelable(true)
                    statusdialog.setPositiveButtonText(getString(StringIds.dialog_ok_button))
                    statusdialog.setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                    statusdialog.setPositiveButtonTextColor(ColorIds.white)
                    statusdialog.setPositiveButtonClick {
                        amountField.setText("")
                        findViewById<Button>(IdIds.npaepsaddmoney_btn).visibility = View.VISIBLE
                        findViewById<Button>(IdIds.buttonConfirm).visibility = View.GONE
                        findViewById<EditText>(IdIds.npet_uid).setText("")
                        findViewById<EditText>(IdIds.npet_mobile).setText("")
                        findViewById<AutoCompleteTextView>(IdIds.bankList).setText("")
                        bankName = ""
                        bankIin = 0
                        amount = 0
                        pidData = ""
                        findViewById<EditText>(IdIds.npet_mobile).setText("")
                        findViewById<Spinner>(IdIds.npserviceOption).setSelection(0)
                        findViewById<LinearLayout>(IdIds.llbank).visibility = View.GONE
                        findViewById<EditText>(IdIds.npet_uid).requestFocus()
                        captureFirst =true

                    }
                    statusdialog.show()
                }
            }
        })
    }
    /**
     * Turns the receipt record into receipt fields. STCODE 0 with an object STMSG goes to
     * showReceipt. STCODE 0 with a string STMSG, or any other STCODE, shows STMSG as an error. A
     * missing key or a non-numeric amount ends in the catch, and nothing is shown.
     */
    private fun showStatusResponse(responseJsonObj: JSONObject) {
        try {
            val STCODE = responseJsonObj.getInt("STCODE")
            if (STCODE == 0) {
                if (responseJsonObj["STMSG"] is JSONObject) {
                    val STMSG = responseJsonObj.getJSONObject("STMSG")
                    val TAmount = STMSG.getString("AMT").toDouble()
                    val sCharge = STMSG.getString("CCF").toDouble()
                    // The total is the sum of AMT and CCF as doubles and is shown in Kotlin's
                    // Double form. For example, AMT "500" and CCF "10" give "510.0", while the
                    // Amount row keeps the original "500".
                    val TotalAmount = TAmount + sCharge
                    val Member = STMSG.getString("FRNM").trim()
                    // The receipt's Transaction ID row joins TRNID and ARNO with " | ". For
                    // example, "T1" and "A9" give "T1 | A9".
                    val TransactionId = (STMSG.getString("TRNID").trim() + " | "
                            + STMSG.getString("ARNO").trim())
                    val TransactionType = STMSG.getString("TRNTYP").trim()
                    val TransactionDate = STMSG.getString("TRNDATE").trim()
                    val BankName = STMSG.getString("BKNM").trim()
                    val MobileNo = STMSG.getString("CMOBNO").trim()
                    val AadharNo = STMSG.getString("UIDVID").trim()
                    val BankRefNo = STMSG.getString("BRNO").trim()
                    val Status = STMSG.getString("STATUS").trim()
                    val amount = STMSG.getString("AMT").trim()
                    val SCharge = STMSG.getString("CCF").trim()
                    val TotalAmountx = "" + TotalAmount
                    val AvailableBalance = STMSG.getString("ABL").trim()

                    showReceipt(
                        Member,
                        TransactionId,
                        TransactionType,
                        TransactionDate,
                        BankName,
                        MobileNo,
                        AadharNo,
                        BankRefNo,
                        Status,
                        amount,
                        SCharge,
                        TotalAmountx,
                        AvailableBalance
                    )
                } else {
                    val STMSG = responseJsonObj.getString("STMSG")

                    showMessage(this@NPAdharpay, STMSG, DrawableIds.nperror)
                }

            } else {
                val STMSG = responseJsonObj.getString("STMSG")
                showMessage(this@NPAdharpay, STMSG, DrawableIds.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Sends a NPWAAEPSTRD request carrying the transaction id as TID through MainActivity's
     * callWebService. It passes the JSON reply to showStatusResponse, which builds and prints the
     * receipt.
     */
    private fun fetchReceipt(trnId: String) {
        val request = "<REQTYPE>NPWAAEPSTRD</REQTYPE><TID>$trnId</TID>"
        callWebService(request, "NPWA_AEPSTrnRecData", "AppService.asmx", this@NPAdharpay, object: ResponseCallback {
            override fun onResponse(jsonObject: JSONObject) {
                super.onResponse(jsonObject)
                showStatusResponse(jsonObject)
            }
        })
    }

}
