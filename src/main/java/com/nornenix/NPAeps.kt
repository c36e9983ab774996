/*
 * Runs a fingerprint-authenticated banking screen: it loads a bank list, takes the agent through a
 * two-pass RD service flow, posts the transaction and prints the result. onCreate wires the
 * spinners and buttons and starts fetchBankList. onAddMoneyClick launches an INFO discovery, and
 * while firstStep is true handleDeviceInfo uses that result only to reveal the transaction form.
 * onConfirmClick launches discovery again; this time handleDeviceInfo starts a CAPTURE, and
 * handlePidData turns its PID_DATA into a confirmation dialog that calls sendTransaction.
 * sendTransaction packs the shared fields (transactionMethod, bankId, bankName, amount, pidData)
 * into Base64 JSON for postTransaction, whose reply can lead through fetchTrnRecord and
 * handleStatusResponse to a receipt printed by loadReceiptHtml. Several handlers repeat the same
 * form reset, and each must set firstStep back to true so the next discovery reveals the form
 * again.
 */
package com.nornenix

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import android.widget.TableRow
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

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Extends MainActivity and overrides its showProgressDialog and hideProgressDialog. It calls the
 * inherited showMessage, callWebService and getResultMessage, so their behaviour comes from the
 * parent class.
 */
class NPAeps : MainActivity() {
    /**
     * Bound in onCreate to npet_walletamount. onConfirmClick reads it, the quick-amount handlers
     * fill it, and the form resets clear it.
     */
    lateinit var amountEditText: EditText
    /**
     * Stays null until fetchBankList receives a non-empty list. onBankSelected reads items from it
     * by the position the AutoCompleteTextView reports, so it must hold the same items the
     * suggestions show.
     */
    var bankAdapter: BankAdapter? = null
    /**
     * showProgressDialog replaces this with a new dialog on each call, so hideProgressDialog can
     * dismiss only the most recent one.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Whole-unit amount parsed with toInt in onConfirmClick. sendTransaction sends it as AMT on
     * every request, but the confirmation message shows it only for cash withdrawal; the resets
     * set it back to 0.
     */
    var amount: Int = 0

    /**
     * Spinner positions of the three transaction types in sp_trntype: 0 is cash withdrawal,
     * balanceEnquiryType (1) is balance enquiry and miniStatementType (2) is mini statement. They
     * are compared against np_statusttOption after onCreate removes "All Type".
     */
    private var cashWithdrawType: Int = 0

    /**
     * Holds the off-screen WebView built for a receipt or message until its onPageFinished has
     * passed it to printWebView, then drops back to null.
     */
    private var webview: WebView? = null
    /**
     * Package of the chosen RD service app, looked up from the device-type spinner's label. Every
     * INFO and CAPTURE intent is limited to it with setPackage, and it is saved in preferences so
     * onCreate can preselect it next time.
     */
    var servicePackage = ""
    private val discoveryRequestCode = 7006
    private val captureRequestCode = 7000
    /**
     * Method code sent both in the JSON body and in the query string. onTransactionTypeSelected
     * sets "2" for cash withdrawal, "3" for balance enquiry and "4" for mini statement, and the
     * resets return it to "2"; postTransaction branches on "4" and "2".
     */
    var transactionMethod: String = ""
    /**
     * IIN of the chosen bank, sent as BIN and copied from AgentBankItem.bankIin in onBankSelected.
     * The resets set it to 0, which onConfirmClick treats as no bank chosen for cash withdrawal.
     */
    var bankId: Long = 608112
    /**
     * Name of the chosen bank, sent as BNM and shown in the confirmation dialog. An empty value
     * also counts as no bank chosen.
     */
    var bankName: String = ""
    /**
     * PID XML from the capture app's PID_DATA extra. sendTransaction sends it trimmed, and the
     * resets clear it.
     */
    var pidData: String = ""
    private var balanceEnquiryType: Int = 1
    private var miniStatementType: Int = 2
    /**
     * Stays true until the first usable discovery result reveals the form. While it is true
     * handleDeviceInfo only shows the form; once it is false, a usable discovery result launches a
     * CAPTURE instead.
     */
    var firstStep: Boolean = true
    /**
     * Device-type labels from R.array.NPRDserviceType. The validators treat spinner position 0 as
     * nothing chosen.
     */
    private var serviceTypes = ArrayList<String>()
    /**
     * Banks parsed by fetchBankList. While it is empty, onAddMoneyClick refuses to start and
     * handleDeviceInfo does not reveal the form.
     */
    val bankList = ArrayList<AgentBankItem>()

    /**
     * Hands RESULT_OK back to the caller with the getResultMessage text under "msg" and the
     * session service type under "Sertype", then closes the screen. Only the session-close
     * callback in onBackPressed calls it.
     */
    private fun finishWithResult() {
        val returnIntent = Intent()
        returnIntent.putExtra("msg", getResultMessage())
        returnIntent.putExtra("Sertype", SessionStore.getServiceType())
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
        super.onBackPressed()
    }
    /**
     * Fetches the print service on API 19 and later and asks the WebView for a print adapter on
     * API 21 and later. The job is titled "Document" with default PrintAttributes, so the system
     * print dialog picks the printer and paper.
     */
    private fun printWebView(webview: WebView) {
        var printManager: PrintManager? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager = this.getSystemService(Context.PRINT_SERVICE) as PrintManager
        }
        var printAdapter: PrintDocumentAdapter? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webview.createPrintDocumentAdapter("Document")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager!!.print("Document", printAdapter!!, PrintAttributes.Builder().build())
        }
    }
    /**
     * Wraps server-supplied HTML, such as a mini-statement reply starting with "<", in a page with
     * the shared styles. It loads that page into a WebView that is never attached to a layout, and
     * printing starts once loading finishes.
     */
    private fun loadMessageHtml(messageHtml: String) {
        val webview = WebView(this)
        this.webview = webview
        // Printing is started from onPageFinished so the print adapter sees the fully loaded page.
        // Returning false from shouldOverrideUrlLoading lets the WebView load any navigation
        // itself.
        webview.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                printWebView(view)
                this@NPAeps.webview = null
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        })
        val aepshtml = ("""<!DOCTYPE html><html xmlns="http://www.w3.org/1999/xhtml"><head><title></title><style type="text/css">
 body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif 
 }
.auto-style2 { text-align: justify; }
.auto-style4 {text-align: right;height: 2px;margin-top: 0px; }
tr { border-bottom: 1px solid black;border-collapse: collapse; }
${"\u200b"}.newStyle1 {font-family: Georgia, "Times New Roman", Times, serif 
}
.newStyle2 {
border-collapse: collapse;
 }
</style><script type="text/javascript"></script>
</head>
<body onload="gotoHtml()">
""" + messageHtml
                + "</body>\n"
                + "</html>")
        // Loading is asynchronous, so this method returns before printing starts; the print job
        // comes later from onPageFinished.
        webview.loadDataWithBaseURL(null, aepshtml, "text/HTML", "UTF-8", null)
    }
    /**
     * Builds a fixed receipt table from strings that are already formatted and prints it the same
     * way as loadMessageHtml. Rows appear in this order: Member, Transaction ID, Type, Date, Bank
     * Name, Customer No, Aadhaar No, Bank Ref No, Available Balance, Status, Amount, Customer
     * Convenience Fees, Total amount. That differs from the parameter order, where
     * availableBalance comes last.
     */
    private fun loadReceiptHtml(member: String, transactionId: String, transactionType: String, transactionDate: String, bankName: String, customerNo: String, aadhaarNo: String, bankRefNo: String, status: String, amount: String, convenienceFee: String, totalAmount: String, availableBalance: String) {
        val webview = WebView(this)
        this.webview = webview
        webview.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                printWebView(view)
                this@NPAeps.webview = null
            }
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        })
        val aepshtml = ("""<!DOCTYPE html><html xmlns="http://www.w3.org/1999/xhtml"><head><title>AEPS</title><style type="text/css">body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}.auto-style2 {text-align: justify;}.auto-style4 {text-align: right;height: 2px;margin-top: 0px;}tr {border-bottom: 1px solid black;border-collapse: collapse;}${"\u200b"}.newStyle1 {font-family: Georgia, "Times New Roman", Times, serif;}.newStyle2 {border-collapse: collapse;}</style></head><body ><table style="width: 500px; margin: 0px auto auto auto; border: none; height: 100px;"><tr><td style="border-bottom: none"><table ><tr><td class="auto-style2">&nbsp;</td><td class="auto-style2" id="baLogo" style="text-align:center;"><img alt="logo" longdesc="logo comp" src="file:///android_asset/images/aeps_logo.png" style="height:70px;width:auto;" /></td></tr></table></td></tr><tr><td><table style="width: 100%; padding: 3px 3px 3px 3px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;"><tr><td colspan="4"><hr style="height:-12px"/></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Member</td><td class="auto-style2">:</td><td id="txtMember" colspan="1">""" + member
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Transaction ID</td><td class="auto-style2">:</td><td id="txtTrnID" colspan="1">""" + transactionId
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Transaction Type</td><td class="auto-style2">:</td><td id="txtTrnType">""" + transactionType
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Transaction Date</td><td class="auto-style2">:</td><td id="txtTrnDate">""" + transactionDate
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Bank Name</td><td class="auto-style2">:</td><td id="txtBankName" colspan="1">""" + bankName
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Customer No</td><td class="auto-style2">:</td ><td id="txtMobileNo" colspan="1">""" + customerNo
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Aadhaar No</td><td class="auto-style2">:</td><td id="txtAadhaarNo" colspan="1">""" + aadhaarNo
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Bank Ref No</td><td class="auto-style2">:</td><td id="txtBankRefNo" colspan="1">""" + bankRefNo
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Available Balance</td><td class="auto-style2">:</td><td id="txtBankRefNo" colspan="1">""" + availableBalance
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Status</td><td class="auto-style2">:</td><td id="txtStatus">""" + status
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Amount</td><td class="auto-style2">:</td><td id="txtAmount">""" + amount
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Customer Convenience Fees</td><td class="auto-style2">:</td><td id="txtSCharge">""" + convenienceFee
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Total amount</td><td class="auto-style2">:</td><td id="txtTotalAmount">""" + totalAmount
                + """</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr></table></td></tr><tr><td style="text-align: center" id="txtFooter"><font name="Times new Roman"> <span class="newStyle1">Thanks for your Business !</span> </font></td></tr></table></body></html>""")
        // Same load-then-print path as loadMessageHtml: the WebViewClient above prints once the
        // page has loaded.
        webview.loadDataWithBaseURL(null, aepshtml, "text/HTML", "UTF-8", null)
    }

    /**
     * Runs when a bank suggestion is tapped. It copies the item's bankIin and bankName into the
     * fields that sendTransaction reads, and echoes the name into the bank field and the txnbank
     * label.
     */
    private fun onBankSelected(parent: AdapterView<*>?,
                               selectedView: View?, position: Int, id: Long) {
        if (bankAdapter!!.getCount() > 0) {
            val agentBankItem: AgentBankItem = bankAdapter!!.getItem(position)!!
            // An item without a name clears both views but leaves bankId and bankName holding
            // their earlier values.
            if (agentBankItem.bankName != null) {
                bankId = agentBankItem.bankIin
                bankName = agentBankItem.bankName
                findViewById<AutoCompleteTextView>(R.id.bankList).setText(bankName)
                findViewById<TextView>(R.id.txnbank).setText(bankName)
            } else {

                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                findViewById<TextView>(R.id.txnbank).setText("")
            }
        } else {
            // An empty adapter likewise clears only the two views.
            findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
            findViewById<TextView>(R.id.txnbank).setText("")
        }

    }

    /**
     * Checks the form in a fixed order and shows a message for the first failure only. The order
     * is: Aadhaar number present, device type chosen, a 10-character mobile number, a transaction
     * type, both consents, and for cash withdrawal a non-empty positive amount and a chosen bank.
     * When every check passes it launches discovery again, and because firstStep is false by then,
     * the result moves on to fingerprint capture.
     */
    private fun onConfirmClick(view: View) {
        val amountLength: Int = amountEditText.getText().toString().length

        // The amount is parsed before any check. An empty field leaves amount at its earlier
        // value, which the resets keep at 0.
        if (amountLength > 0) {
            amount = amountEditText.getText().toString().toInt()
        }
        val uidLength: Int = findViewById<EditText>(R.id.npet_uid).getText().toString().length
        if (uidLength == 0) {
            showMessage(this@NPAeps,
                resources.getString(R.string.plsenteraaharno),
                R.drawable.nperror)
            findViewById<EditText>(R.id.npet_uid).requestFocus()
        } else if (findViewById<Spinner>(R.id.npserviceOption).getSelectedItemPosition() == 0) {
            showMessage(this@NPAeps,
                "Please Select Device Type", R.drawable.nperror)
            findViewById<Spinner>(R.id.npserviceOption).requestFocus()
        }else {
            val mobileNumber: String = findViewById<EditText>(R.id.npet_mobile).getText().toString()
            val mobileNumberLength: Int = mobileNumber.length
            // Only exactly 10 characters pass; a 9-character entry, for example, ends in the
            // plsentermobileno message.
            if (mobileNumberLength != 0 && mobileNumberLength == 10) {
                if (findViewById<Spinner>(R.id.sp_trntype).getSelectedItemPosition() < 0) {
                    showMessage(this@NPAeps, "Please Select Action", R.drawable.nperror)
                } else if (findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked() == false) {
                    showMessage(this@NPAeps, "Please Accept Agent Consent.", R.drawable.nperror)
                } else if (findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked() == false) {
                    showMessage(
                        this@NPAeps,
                        "Please Accept Customer Consent.",
                        R.drawable.nperror
                    )
                } else {
                    // Only cash withdrawal needs an amount and a bank. Balance enquiry and mini
                    // statement go straight to discovery with whatever bank fields are currently
                    // set.
                    if (findViewById<Spinner>(R.id.sp_trntype).getSelectedItemPosition() == cashWithdrawType) {
                        if (amountLength == 0) {
                            showMessage(
                                this@NPAeps,
                                resources.getString(R.string.npplsenteramnt),
                                R.drawable.nperror
                            )
                            amountEditText.requestFocus()
                        } else {
                            // A zero or negative value, such as "0" or "-5", shows
                            // npplsentercrectamnt instead of launching discovery.
                            if (amount > 0) {
                                // Either an empty name or an IIN of 0 counts as no bank, and that
                                // is the state the resets leave behind.
                                if (bankName == "" || bankId == 0L) {
                                    showMessage(
                                        this@NPAeps,
                                        "Please Select Bank",
                                        R.drawable.nperror
                                    )
                                    findViewById<AutoCompleteTextView>(R.id.bankList).requestFocus()
                                } else {
                                    try {
                                        // Discovery asks the selected RD app for its status.
                                        // setPackage limits the chooser to servicePackage, and
                                        // discoveryRequestCode sends the result to
                                        // handleDeviceInfo.
                                        val intent =
                                            Intent("in.gov.uidai.rdservice.fp.INFO").apply {
                                                setPackage(servicePackage)
                                            }
                                        startActivityForResult(
                                            Intent.createChooser(
                                                intent,
                                                "Select app for fingerprint capture"
                                            ),
                                            discoveryRequestCode
                                        )
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                showMessage(
                                    this@NPAeps,
                                    resources.getString(R.string.npplsentercrectamnt),
                                    R.drawable.nperror
                                )
                                amountEditText.requestFocus()
                            }
                        }
                    } else {
                        // Types other than cash withdrawal skip the amount and bank checks and
                        // start discovery directly.
                        try {
                            val intent = Intent("in.gov.uidai.rdservice.fp.INFO").apply {
                                this.setPackage(servicePackage)
                            }
                            startActivityForResult(
                                Intent.createChooser(
                                    intent,
                                    "Select app for fingerprint capture"
                                ),
                                discoveryRequestCode
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                showMessage(
                    this@NPAeps,
                    resources.getString(R.string.plsentermobileno),
                    R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            }
        }
    }

    /**
     * Returns the screen to its first stage. It clears the fields, selects the first transaction
     * type and device type, shows the add-money button, hides the confirm button and bank section,
     * and re-ticks both consents. It also sets firstStep so the next discovery reveals the form
     * again.
     */
    private fun onResetClick(view: View) {
        transactionMethod = "2"
        amountEditText.setText("")
        findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
        findViewById<Button>(R.id.npaepsaddmoney_btn).setVisibility(View.VISIBLE)
        findViewById<Button>(R.id.buttonConfirm).setVisibility(View.GONE)
        findViewById<EditText>(R.id.npet_uid).setText("")
        findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
        bankName = ""
        bankId = 0
        amount = 0
        pidData = ""
        findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).setChecked(true)
        findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).setChecked(true)
        findViewById<EditText>(R.id.npet_mobile).setText("")
        findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
        findViewById<LinearLayout>(R.id.llbank).setVisibility(View.GONE)
        findViewById<EditText>(R.id.npet_uid).requestFocus()
        firstStep = true
    }

    /**
     * Each quick-amount handler only writes its string resource into the amount field.
     * onConfirmClick later parses the field with toInt, so these resources must be plain digits.
     */
    private fun onFiveHundredClick(view: View) {
        amountEditText.setText(resources.getString(R.string._500))
    }

    /**
     * Bound to the thousand view in onCreate; it fills the amount field from R.string._1500.
     */
    private fun onThousandClick(view: View) {
        amountEditText.setText(resources.getString(R.string._1500))
    }

    /**
     * Bound to the hundred view in onCreate; it fills the amount field from R.string._1000.
     */
    private fun onHundredClick(view: View) {
        amountEditText.setText(resources.getString(R.string._1000))
    }

    private fun onTwoThousandClick(view: View) {
        amountEditText.setText(resources.getString(R.string._2000))
    }

    private fun onThreeThousandClick(view: View) {
        amountEditText.setText(resources.getString(R.string._3000))
    }

    private fun onFiveThousandClick(view: View) {
        amountEditText.setText(resources.getString(R.string._5000))
    }

    /**
     * First step of the flow, run from the add-money button. It requires an Aadhaar number, a
     * 10-character mobile number and a device type, checked in that order (mobile before device
     * type, unlike onConfirmClick), plus a loaded bank list. It then starts discovery so that
     * handleDeviceInfo can reveal the transaction form.
     */
    private fun onAddMoneyClick(view: View) {
        val uidLength = findViewById<EditText>(R.id.npet_uid).getText().toString().length
        if (uidLength == 0) {
            showMessage(this@NPAeps,
                resources.getString(R.string.plsenteraaharno),
                R.drawable.nperror)
            findViewById<EditText>(R.id.npet_uid).requestFocus()
        } else {
            val mobileNumber = findViewById<EditText>(R.id.npet_mobile).getText().toString()
            if (mobileNumber.length == 0 || mobileNumber.length != 10) {
                showMessage(this@NPAeps,
                    resources.getString(R.string.plsentermobileno),
                    R.drawable.nperror)
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            } else if (findViewById<Spinner>(R.id.npserviceOption).getSelectedItemPosition() == 0) {
                showMessage(this@NPAeps,
                    "Please Select Device Type", R.drawable.nperror)
                findViewById<Spinner>(R.id.npserviceOption).requestFocus()
            } else {
                // The bank list arrives asynchronously from the fetchBankList call in onCreate, so
                // a tap before it arrives, or after the request failed, stops here.
                if (bankList.size == 0){
                    showMessage(this@NPAeps,
                        "Bank List is Not Found Please Try After Some time", R.drawable.nperror)
                    findViewById<Spinner>(R.id.npserviceOption).requestFocus()
                } else {
                    try {
                        val intent = Intent("in.gov.uidai.rdservice.fp.INFO").apply {
                            setPackage(servicePackage)
                        }
                        startActivityForResult(
                            Intent.createChooser(intent, "Select app for fingerprint capture"),
                            discoveryRequestCode
                        )
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Handles the CAPTURE result. A non-empty PID_DATA is stored in pidData, and a dialog
     * summarises the type, the bank and, for cash withdrawal, the amount. Only the dialog's OK
     * button calls sendTransaction, so closing it with back sends nothing and leaves pidData set.
     * An empty capture shows an error, and a result without extras is ignored.
     */
    private fun handlePidData(data: Intent) {
        val extras = data.extras
        if (extras != null) {
            pidData = extras.getString("PID_DATA", "")
            if (pidData != "" && pidData.length != 0) {
                var message = ""
                try {
                    // For a cash withdrawal of 500, the text ends in "Amount : 500" after the
                    // indented Type and Bank lines. Other types end with the trailing spaces only.
                    message = "Please Confirm Transaction \n" +
                            "                Type : " + findViewById<TextView>(R.id.txnaction).getText() + "\n" +
                            "                Bank : " + bankName + "\n" +
                            "                 "
                    if (findViewById<Spinner>(R.id.sp_trntype).getSelectedItemPosition() == cashWithdrawType) {
                        message += "Amount : $amount"
                    }
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                    showMessage(this@NPAeps,
                        resources.getString(R.string.nperror_occured),
                        R.drawable.nperror)
                }
                // The PID XML is HTML-escaped before it goes into RDCI, so "<" is sent as "&lt;".
                pidData = TextUtils.htmlEncode(pidData)
                // The dialog is cancelable, so back closes it without calling sendTransaction.
                AwesomeInfoDialog(this)
                    .setTitle(SessionStore.getDialogTitle())
                    .setMessage(message)
                    .setColoredCircle(R.color.dialogInfoBackgroundColor)
                    .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                    .setCancelable(true)
                    .setPositiveButtonText(getString(R.string.dialog_ok_button))
                    .setPositiveButtonbackgroundColor(R.color.dialogInfoBackgroundColor)
                    .setPositiveButtonTextColor(R.color.white)
                    .setPositiveButtonClick { sendTransaction() }
                    .show()
            } else {
                showMessage(this@NPAeps,
                    "Empty data capture , please try again", R.drawable.nperror)
            }
        }
    }

    /**
     * Builds the request JSON from the session keys, the form and the capture, then encodes it
     * with encodeBase64 and posts it with the method code repeated in the query string. A failure
     * while filling the object is only logged, and whatever was already put is still sent.
     */
    private fun sendTransaction() {
        val DataObject = JSONObject()
        try {
            DataObject.put("SSNID", SessionStore.getSessionId())
            DataObject.put("ASKEY", SessionStore.getAuthKey())
            DataObject.put("Method", transactionMethod)
            // UID and CNO are put as the views' Editable objects rather than Strings; when the
            // object is serialised they are written out as their text.
            DataObject.put("UID", findViewById<EditText>(R.id.npet_uid).getText())
            DataObject.put("CNO", findViewById<EditText>(R.id.npet_mobile).getText())
            DataObject.put("BIN", bankId)
            DataObject.put("BNM", bankName)
            DataObject.put("AMT", amount)
            // TMD is a fixed "31" on every request from this screen.
            DataObject.put("TMD", "31")
            DataObject.put("LAT", SessionStore.getNplatitude())
            DataObject.put("LNG", SessionStore.getNplongitue())
            DataObject.put("RDCI", pidData.trim())
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
        val mssg: String = DataObject.toString()
        // For example, a body of {} is sent as e30= followed by a newline.
        val cData = encodeBase64(mssg)
        // The query string starts with "&", so for a cash withdrawal it reads ?&Method=2.
        val parameters = "&Method=$transactionMethod"
        postTransaction(parameters, cData)
    }

    /**
     * Handles the INFO discovery result. If RD_SERVICE_INFO contains NOTREADY, it shows a status
     * message and stops. Otherwise, while firstStep is true it reveals the bank section, the
     * confirm button and the transaction spinner preset to cash withdrawal. Later passes build a
     * CAPTURE intent and launch it with captureRequestCode, so the resulting PID reaches
     * handlePidData.
     */
    private fun handleDeviceInfo(data: Intent) {
        val extras = data.extras
        if (extras != null) {
            if (extras.getString("RD_SERVICE_INFO","").contains("NOTREADY")) {
                showMessage(this@NPAeps,
                    getString(R.string.nprdservicestatus),
                    R.drawable.nperror)
                return
            } else {
                val serviceInfo = extras.getString("RD_SERVICE_INFO", "")
                if (serviceInfo != null && serviceInfo != "") {
                    if (serviceInfo.length == 0) {
                        showMessage(
                            this@NPAeps,
                            getString(R.string.nprdservicestatusother),
                            R.drawable.nperror
                        )
                    } else {
                        // The first discovery only reveals the transaction form; later ones start the capture
                        if (firstStep) {
                            // The form is revealed only if the bank section is still hidden and
                            // banks have loaded. Otherwise firstStep stays true and this discovery
                            // result changes nothing on screen.
                            if (findViewById<LinearLayout>(R.id.llbank).getVisibility() ==
                                View.GONE && bankList.size > 0
                            ) {
                                findViewById<Button>(R.id.npaepsaddmoney_btn)
                                    .setVisibility(View.GONE)
                                findViewById<Button>(R.id.buttonConfirm).setVisibility(View.VISIBLE)
                                findViewById<Spinner>(R.id.sp_trntype).setVisibility(View.VISIBLE)
                                findViewById<LinearLayout>(R.id.llbank)
                                    .setVisibility(View.VISIBLE)

                                // After preselecting cash withdrawal, the lines below set the
                                // matching label, amount views and method "2" directly, without
                                // waiting for the spinner listener.
                                findViewById<Spinner>(R.id.sp_trntype)
                                    .setSelection(cashWithdrawType)
                                if (findViewById<Spinner>(R.id.sp_trntype)
                                        .getSelectedItemPosition() == cashWithdrawType
                                ) {
                                    findViewById<TextView>(R.id.txnaction).setText("Cash Withdraw")
                                    amountEditText.setVisibility(View.VISIBLE)
                                    findViewById<LinearLayout>(R.id.lltvamtref1)
                                        .setVisibility(View.VISIBLE)
                                    findViewById<LinearLayout>(R.id.lltvamtref2)
                                        .setVisibility(View.VISIBLE)
                                    transactionMethod = "2"
                                }
                                firstStep = false
                            }
                        } else {
                            // prids collects the device's custom options for the CustOpts element.
                            // It stays empty when DEVICE_INFO has no additional_info element.
                            var prids = ""
                            try {
                                val rdIntent =
                                    Intent("in.gov.uidai.rdservice.fp.CAPTURE").apply {
                                        setPackage(servicePackage)
                                    }
                                // The device's additional info is passed on as custom PID options
                                try {
                                    val deviceInfo = extras.getString("DEVICE_INFO", "")
                                    // Takes the text between the additional_info tags. For
                                    // example, <additional_info><Param name="a"
                                    // value="b"/></additional_info> gives <Param name="a"
                                    // value="b"/>. Without a closing tag, indexOf returns -1, the
                                    // second substring throws, and prids keeps everything after
                                    // the opening tag.
                                    if (deviceInfo.contains("<additional_info>")) {
                                        try {
                                            prids = deviceInfo.substring(
                                                deviceInfo.indexOf("<additional_info>") + "<additional_info>".length
                                            )
                                            try {
                                                prids = prids.substring(
                                                    0,
                                                    prids.indexOf("</additional_info>")
                                                )
                                            } catch (e: java.lang.Exception) {
                                                e.printStackTrace()
                                            }
                                        } catch (ex: java.lang.Exception) {
                                            prids = deviceInfo
                                            ex.printStackTrace()
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // The PidOptions XML is fixed apart from CustOpts, which wraps
                                // prids. With no additional info the result ends in an empty
                                // <CustOpts></CustOpts>.
                                rdIntent.putExtra(
                                    "PID_OPTIONS", "" +
                                            "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"20000\" otp=\"\" wadh=\"\" posh=\"UNKNOWN\"/><CustOpts>" + prids + "</CustOpts></PidOptions>"
                                )
                                startActivityForResult(
                                    Intent.createChooser(
                                        rdIntent,
                                        "Select app for fingerprint capture"
                                    ), captureRequestCode
                                )
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                } else {
                    showMessage(
                        this@NPAeps,
                        getString(R.string.nprdservicestatusother),
                        R.drawable.nperror
                    )
                }
            }
        } else {
            // A discovery result with no extras bundle only shows a short toast.
            Toast.makeText(this@NPAeps, "b null ", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Brings the form in line with the chosen transaction type: the txnaction label, whether the
     * amount field and the amount shortcut rows lltvamtref1 and lltvamtref2 are shown, and
     * transactionMethod ("2", "3" or "4"). Balance enquiry and mini statement also clear the
     * amount text. For these three types, focus then moves to the bank field.
     */
    private fun onTransactionTypeSelected(position: Int) {
        if (position == cashWithdrawType) {
            findViewById<TextView>(R.id.txnaction).setText("Cash Withdraw")
            amountEditText.setVisibility(View.VISIBLE)
            findViewById<TableRow>(R.id.trbankdetails).setVisibility(View.VISIBLE)
            findViewById<AutoCompleteTextView>(R.id.bankList).setVisibility(View.VISIBLE)
            transactionMethod = "2"
            findViewById<LinearLayout>(R.id.lltvamtref1).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.lltvamtref2).setVisibility(View.VISIBLE)
        } else if (position == balanceEnquiryType) {
            findViewById<TextView>(R.id.txnaction).setText("Balance Enquiry")
            amountEditText.setVisibility(View.GONE)
            findViewById<TableRow>(R.id.trbankdetails).setVisibility(View.VISIBLE)
            findViewById<AutoCompleteTextView>(R.id.bankList).setVisibility(View.VISIBLE)
            transactionMethod = "3"
            findViewById<LinearLayout>(R.id.lltvamtref1).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.lltvamtref2).setVisibility(View.GONE)
            amountEditText.setText("")
        } else if (position == miniStatementType) {
            findViewById<TextView>(R.id.txnaction).setText("Mini Statement")
            amountEditText.setVisibility(View.GONE)
            findViewById<TableRow>(R.id.trbankdetails).setVisibility(View.VISIBLE)
            findViewById<AutoCompleteTextView>(R.id.bankList).setVisibility(View.VISIBLE)
            transactionMethod = "4"
            findViewById<LinearLayout>(R.id.lltvamtref1).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.lltvamtref2).setVisibility(View.GONE)
            amountEditText.setText("")
        } else {
            if (position == 0) {
                transactionMethod = "2"
                amountEditText.setText("")
                findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
                findViewById<Button>(R.id.npaepsaddmoney_btn).setVisibility(View.VISIBLE)
                findViewById<Button>(R.id.buttonConfirm).setVisibility(View.GONE)
                findViewById<EditText>(R.id.npet_uid).setText("")
                findViewById<EditText>(R.id.npet_mobile).setText("")
                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                bankName = ""
                bankId = 0
                amount = 0
                pidData = ""
                findViewById<EditText>(R.id.npet_mobile).setText("")
                findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                findViewById<LinearLayout>(R.id.llbank).setVisibility(View.GONE)
                findViewById<EditText>(R.id.npet_uid).requestFocus()
                firstStep = true
            }
            // Any position outside the three known types returns here, so focus does not move to
            // the bank field.
            return
        }
        findViewById<AutoCompleteTextView>(R.id.bankList).requestFocus()
    }

    /**
     * Requests the stored record for a transaction ID through the inherited callWebService; TID is
     * placed between the TID tags as given. handleStatusResponse handles the reply and prints the
     * receipt.
     */
    private fun fetchTrnRecord(TID: String) {
        val param =
            "<REQTYPE>NPWAAEPSTRD</REQTYPE><TID>" + TID + "</TID>"
        callWebService(
            param, "NPWA_AEPSTrnRecData",
            "AppService.asmx", this,
            object : ResponseCallback {
                override fun onResponse(jsonObject: JSONObject) {
                    super.onResponse(jsonObject)
                    handleStatusResponse(jsonObject)
                }
            }
        )
    }

    /**
     * A receipt is printed only when STCODE is 0 and STMSG is a JSON object. Any other reply shows
     * STMSG as error text. A missing key or unparsable number throws into the catch below, which
     * only logs, so nothing is shown.
     */
    private fun handleStatusResponse(`object`: JSONObject) {
        try {
            if (`object`.getInt("STCODE") == 0) {
                if (`object`.get("STMSG") is JSONObject) {
                    val strcontent: JSONObject = `object`.getJSONObject("STMSG")
                    // The total is AMT plus CCF as doubles: "500" and "10" give 510.0, which
                    // prints as "510.0" because the Double is concatenated into a string. The
                    // Amount and fee rows keep the server's original strings.
                    val Amount = strcontent.getString("AMT").toDouble()
                    val CCharges = strcontent.getString("CCF").toDouble()
                    val TAmnt = Amount + CCharges
                    val Member = strcontent.getString("FRNM").trim()
                    val TrnID = strcontent.getString("TRNID").trim()
                    val Arno = strcontent.getString("ARNO").trim()
                    val TrnType = strcontent.getString("TRNTYP").trim()
                    val TrnDate = strcontent.getString("TRNDATE").trim()
                    val BankName = strcontent.getString("BKNM").trim()
                    val Mobile = strcontent.getString("CMOBNO").trim()
                    val UIDVID = strcontent.getString("UIDVID").trim()
                    val BankRefNo = strcontent.getString("BRNO").trim()
                    val Status = strcontent.getString("STATUS").trim()
                    val AMount = strcontent.getString("AMT").trim()
                    val CCF = strcontent.getString("CCF").trim()
                    val Balance = strcontent.getString("ABL").trim()
                    // The ID cell combines TRNID and ARNO as "TRNID | ARNO". Arguments follow
                    // loadReceiptHtml's parameter order, not the printed row order.
                    loadReceiptHtml(Member, "$TrnID | $Arno", TrnType, TrnDate, BankName, Mobile, UIDVID, BankRefNo, Status, AMount, CCF, "" + TAmnt, Balance)
                } else {
                    showMessage(this@NPAeps,
                        `object`.getString("STMSG"),R.drawable.nperror)
                }
            } else {
                showMessage(this@NPAeps,
                    `object`.getString("STMSG"),R.drawable.nperror)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Loads the bank list, called once from onCreate with Method=1 and an empty body. A reply
     * starting with "[" is read as an array of objects with IIN and BankName, added to bankList
     * and bound to the bank field through a new BankAdapter. Any other reply, or an ANError, is
     * shown as error text.
     */
    private fun fetchBankList(parameters: String, cData: String) {
        showProgressDialog(this)
        val requestBuilder = AndroidNetworking.post("https://api.aepsgateway.example/NPWAPI/AEPS1Service.ashx?$parameters")
        requestBuilder.setPriority(Priority.MEDIUM)
        requestBuilder.addStringBody(cData)
        requestBuilder.build().getAsString(object : StringRequestListener {
            override fun onError(networkError: ANError) {
                hideProgressDialog()
                val error = networkError.toString()
                showMessage(this@NPAeps, error, R.drawable.nperror)
            }

            override fun onResponse(response: String) {
                if (response.startsWith("[")) {
                    val jsonArray = JSONArray(response)
                    val jsonSize = jsonArray.length()
                    for (a in 0 until jsonSize) {
                        val jsonObject = jsonArray.getJSONObject(a)
                        val record = AgentBankItem()
                        record.bankIin = jsonObject.getLong("IIN")
                        record.bankName = jsonObject.getString("BankName")
                        // Entries are appended to bankList without clearing it first.
                        bankList.add(record)
                    }
                    // An empty array creates no adapter, so bankAdapter stays null and
                    // onAddMoneyClick keeps refusing to start.
                    if (bankList.size > 0) {
                        bankAdapter = BankAdapter(this@NPAeps,
                            R.layout.np_listview_raw, bankList
                        )
                        findViewById<AutoCompleteTextView>(R.id.bankList).setAdapter(bankAdapter)
                    }
                } else {
                    showMessage(this@NPAeps,
                        response, R.drawable.nperror)
                }
                hideProgressDialog()
            }
        })
    }

    /**
     * Sends the Base64 JSON as the CData form field with Method in the query string, then
     * interprets the reply. A JSON reply is branched on its Success and Error keys, and anything
     * else is shown as-is in an info dialog. The progress dialog is hidden on each path before any
     * dialog appears.
     */
    private fun postTransaction(parameters: String, cData: String) {
        showProgressDialog(this)
        val requestBuilder = AndroidNetworking.post("https://api.aepsgateway.example/NPWAPIWH/AEPS1Service.ashx?$parameters")
        requestBuilder.setPriority(Priority.MEDIUM)
        requestBuilder.addBodyParameter("CData", cData)
        requestBuilder.setContentType("application/text")
        requestBuilder.build().getAsString(object : StringRequestListener {
            override fun onError(networkError: ANError) {
                hideProgressDialog()
                val error = "Anerror" + networkError.getErrorDetail()
                showMessage(this@NPAeps, error, R.drawable.nperror)
            }

            override fun onResponse(response: String) {
                var response: String = response
                if (response.startsWith("{")) {
                    hideProgressDialog()
                    val jsonResponse = JSONObject(response)
                    if (jsonResponse.has("Success")) {
                        // A mini statement (method "4") whose Success text starts with "<" is
                        // HTML. It is printed with loadMessageHtml and the form is reset right
                        // away, with no receipt prompt.
                        if (transactionMethod.equals("4")) {
                            val mesg = jsonResponse.getString("Success")
                            if (mesg.startsWith("<")) {
                                loadMessageHtml(mesg)
                                transactionMethod = "2"
                                amountEditText.setText("")
                                findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
                                findViewById<Button>(R.id.npaepsaddmoney_btn)
                                    .setVisibility(View.VISIBLE)
                                findViewById<Button>(R.id.buttonConfirm).setVisibility(View.GONE)
                                findViewById<EditText>(R.id.npet_uid).setText("")
                                findViewById<EditText>(R.id.npet_mobile).setText("")
                                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                bankName = ""
                                bankId = 0
                                amount = 0
                                pidData = ""
                                findViewById<EditText>(R.id.npet_mobile).setText("")
                                findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                findViewById<LinearLayout>(R.id.llbank).setVisibility(View.GONE)
                                findViewById<EditText>(R.id.npet_uid).requestFocus()
                                firstStep = true
                                return
                            }
                        }
                        // getString returns the text "null" for a JSON null, so a null Success
                        // counts as no message and falls through to the Error check.
                        if (jsonResponse.getString("Success") != "null") {
                            // Asks whether a receipt is wanted. Yes fetches the record when TrnID
                            // is present and, for cash withdrawal, also resets the form. No only
                            // closes the dialog and leaves the form filled.
                            AwesomeInfoDialog(this@NPAeps)
                                .setTitle(SessionStore.getDialogTitle())
                                .setMessage(jsonResponse.getString("Success") + "\n DO you want reciept ?")
                                .setColoredCircle(R.color.dialogSuccessBackgroundColor)
                                .setDialogIconAndColor(R.drawable.ic_success, R.color.white)
                                .setCancelable(true)
                                .setPositiveButtonText(getString(R.string.dialog_yes_button))
                                .setNegativeButtonText(getString(R.string.dialog_no_button))
                                .setNegativeButtonbackgroundColor(R.color.dialogInfoBackgroundColor)
                                .setPositiveButtonbackgroundColor(R.color.dialogInfoBackgroundColor)
                                .setPositiveButtonTextColor(R.color.white)
                                .setNegativeButtonTextColor(R.color.white)
                                .setPositiveButtonClick {
                                    if (jsonResponse.has("TrnID")) {
                                        val TrnID = jsonResponse.getString("TrnID")
                                        fetchTrnRecord(TrnID)
                                    }
                                    // Only cash withdrawal resets after Yes; balance enquiry and
                                    // non-HTML mini-statement results keep the entered data.
                                    if (transactionMethod.equals("2")) {
                                        transactionMethod = "2"
                                        amountEditText.setText("")
                                        findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
                                        findViewById<Button>(R.id.npaepsaddmoney_btn)
                                            .setVisibility(View.VISIBLE)
                                        findViewById<Button>(R.id.buttonConfirm)
                                            .setVisibility(View.GONE)
                                        findViewById<EditText>(R.id.npet_uid).setText("")
                                        findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                        bankName = ""
                                        bankId = 0
                                        amount = 0
                                        pidData = ""
                                        findViewById<AppCompatCheckBox>(R.id.chkAgentConsent)
                                            .setChecked(true)
                                        findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent)
                                            .setChecked(true)
                                        findViewById<EditText>(R.id.npet_mobile).setText("")
                                        findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                        findViewById<LinearLayout>(R.id.llbank)
                                            .setVisibility(View.GONE)
                                        findViewById<EditText>(R.id.npet_uid).requestFocus()
                                        firstStep = true
                                    }
                                }
                                .setNegativeButtonClick { }
                                .show()
                        } else {
                            // If Success is "null" and Error is missing or also "null", no dialog
                            // appears at all.
                            if (jsonResponse.has("Error")) {
                                if (jsonResponse.getString("Error") != "null") {
                                    AwesomeInfoDialog(this@NPAeps)
                                        .setTitle(SessionStore.getDialogTitle())
                                        .setMessage(jsonResponse.getString("Error"))
                                        .setColoredCircle(R.color.dialogErrorBackgroundColor)
                                        .setDialogIconAndColor(R.drawable.ic_dialog_error, R.color.white)
                                        .setCancelable(true)
                                        .setPositiveButtonText(getString(R.string.dialog_ok_button))
                                        .setPositiveButtonbackgroundColor(R.color.dialogErrorBackgroundColor)
                                        .setPositiveButtonTextColor(R.color.white)
                                        .setPositiveButtonClick { }
                                        .show()
                                }
                            }
                        }
                    } else {
                        if (jsonResponse.has("Error")) {
                            if (jsonResponse.getString("Error") != "null") {
                                AwesomeInfoDialog(this@NPAeps)
                                    .setTitle(SessionStore.getDialogTitle())
                                    .setMessage(jsonResponse.getString("Error"))
                                    .setColoredCircle(R.color.dialogErrorBackgroundColor)
                                    .setDialogIconAndColor(R.drawable.ic_dialog_error, R.color.white)
                                    .setCancelable(true)
                                    .setPositiveButtonText(getString(R.string.dialog_ok_button))
                                    .setPositiveButtonbackgroundColor(R.color.dialogErrorBackgroundColor)
                                    .setPositiveButtonTextColor(R.color.white)
                                    .setPositiveButtonClick { }
                                    .show()
                            }
                        } else {
                            // A JSON reply without Success or Error is shown as text with every
                            // brace removed, so {"a":"b"} becomes "a":"b".
                            response = response.replace("{", "")
                            response = response.replace("}", "")
                            AwesomeInfoDialog(this@NPAeps)
                                .setTitle(SessionStore.getDialogTitle())
                                .setMessage(response)
                                .setColoredCircle(R.color.dialogInfoBackgroundColor)
                                .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                                .setCancelable(true)
                                .setPositiveButtonText(getString(R.string.dialog_ok_button))
                                .setPositiveButtonbackgroundColor(R.color.dialogInfoBackgroundColor)
                                .setPositiveButtonTextColor(R.color.white)
                                .setPositiveButtonClick { }
                                .show()
                        }
                    }
                } else {
                    // A reply that does not start with "{" is shown unchanged, whether it is plain
                    // text or an array.
                    hideProgressDialog()
                    AwesomeInfoDialog(this@NPAeps)
                        .setTitle(SessionStore.getDialogTitle())
                        .setMessage(response)
                        .setColoredCircle(R.color.dialogInfoBackgroundColor)
                        .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                        .setCancelable(true)
                        .setPositiveButtonText(getString(R.string.dialog_ok_button))
                        .setPositiveButtonbackgroundColor(R.color.dialogInfoBackgroundColor)
                        .setPositiveButtonTextColor(R.color.white)
                        .setPositiveButtonClick { }
                        .show()
                }
            }
        })
    }

    /**
     * Shows a new indeterminate dialog that cannot be cancelled, using the npprogress_dialog
     * layout on a transparent window. The layout is set after show. A ClassCastException is logged
     * and reported with a generic error message.
     */
    override fun showProgressDialog(context: Context) {
        try {
            progressDialog = ProgressDialog(context)
            progressDialog.show()
            progressDialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progressDialog.setContentView(R.layout.npprogress_dialog)
            progressDialog.setIndeterminate(true)
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
        } catch (cex: ClassCastException) {
            cex.printStackTrace()
            showMessage(context,
                context.getResources().getString(R.string.nperror_occured), R.drawable.nperror )
        }
    }

    /**
     * Dismisses only if the current dialog is showing, so a second call does nothing.
     */
    override fun hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss()
        }
    }

    /**
     * Each request code starts a different step. discoveryRequestCode (7006) is used for the RD
     * service INFO call, and its result goes to handleDeviceInfo. captureRequestCode (7000) is for
     * the CAPTURE call, and its result goes to handlePidData. Keep the launch sites and these
     * branches paired.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With RESULT_OK, a result is handled only for the two request codes, and only when data
        // is non-null; OK with null data is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == captureRequestCode) {
                if (data != null) {
                    handlePidData(data)
                }
            } else if (requestCode == discoveryRequestCode) {
                if (data != null) {
                    handleDeviceInfo(data)
                }
            }
        } else {
            // Any result other than OK, including the user backing out of the chooser or the
            // capture app, shows a failure message chosen by request code.
            var message: String
            var imageResource: Int
            if (requestCode == captureRequestCode) {
                message = "Fingerprint capture failed! , please try again"
                imageResource = R.drawable.nperror
            } else if (requestCode == discoveryRequestCode) {
                message = "Service Discovery Failed! , please try again"
                imageResource = R.drawable.nperror
            } else {
                message = "Something went wrong! , please try again"
                imageResource = R.drawable.nperror
            }
            showMessage(this@NPAeps,
                message, imageResource)
        }
    }

    /**
     * With an active session and a non-empty service type, back first asks the server to close the
     * session and finishes with a result only from that callback. Otherwise it leaves the default
     * way, opens NPHomePage and applies the pull_in_left and push_out_right transition.
     */
    override fun onBackPressed() {
        if (SessionStore.isSessionActive()) {
            if (SessionStore.getServiceType()!="") {
                callWebService(
                    "<REQTYPE>NPWASC</REQTYPE>",
                    "NPWA_SessionClose",
                    "AppService.asmx",
                    this,
                    object : ResponseCallback {
                        override fun onResponse(jsonObject: JSONObject) {
                            super.onResponse(jsonObject)
                            finishWithResult()
                        }
                    }
                )
            } else {
                super.onBackPressed()
                startActivity(Intent(this, NPHomePage::class.java))
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
            }
        } else {
            super.onBackPressed()
            startActivity(Intent(this, NPHomePage::class.java))
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
        }
    }
    /**
     * Sets up the screen: the theme colour from SessionStore, the device-type and transaction-type
     * spinners, the saved device choice, every listener, and the bank-list request. bankList stays
     * empty until fetchBankList replies, so the add-money button refuses to proceed until then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_aeps)

        // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse,
        // which would end onCreate here.
        val welcomecolor = Color.parseColor(SessionStore.getThemeColor())
        val colorDrawable = ColorDrawable(welcomecolor)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)

        val walletMobile = findViewById<EditText>(R.id.npet_walletmobile)
        amountEditText = findViewById<EditText>(R.id.npet_walletamount)
        // Pairs each device-type label with its RD app package by index. NPRDservicePackage needs
        // at least as many entries as NPRDserviceType, in the same order.
        val packageByService = HashMap<String, String>()
        val serviceType: Array<String> = resources.getStringArray(R.array.NPRDserviceType)
        val packages: Array<String> = resources.getStringArray(R.array.NPRDservicePackage)
        serviceTypes = ArrayList(listOf(*serviceType))
        val items: Array<String> = resources.getStringArray(R.array.np_statusttOption)
        val statusList = ArrayList(listOf(*items))
        // The transaction spinner drops the "All Type" entry, and the remaining positions are what
        // cashWithdrawType, balanceEnquiryType and miniStatementType are compared against.
        statusList.remove("All Type")
        for (a in serviceType.indices) {
            packageByService.put(serviceType[a], packages[a])
        }
        val serviceAdapter = ServiceTypeAdapter(
            this@NPAeps, R.layout.np_listview_raw,
            R.id.desc, serviceTypes
        )

        val serviceSpinner = findViewById<Spinner>(R.id.npserviceOption)
        serviceSpinner.setAdapter(serviceAdapter)


        val statusAdapter = ServiceTypeAdapter(
            this@NPAeps, R.layout.np_listview_raw,
            R.id.desc, statusList
        )

        val statusSpinner = findViewById<Spinner>(R.id.sp_trntype)
        statusSpinner.setAdapter(statusAdapter)
        // Restores the last chosen RD app by matching the stored package against
        // NPRDservicePackage and selecting that index, which relies on the spinner labels being in
        // the same order. servicePackage itself is set only when the listener below reports the
        // selection.
        for (b in packages.indices) {
            val selectedService: String? =
                getPreferences(Context.MODE_PRIVATE).getString(getString(R.string.np_selectedservies), "")
            if (selectedService.equals(packages[b].toString())) {
                findViewById<Spinner>(R.id.npserviceOption).setSelection(b)
            }
        }
        findViewById<AutoCompleteTextView>(R.id.bankList).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    selectedView: View?, position: Int,
                    id: Long
                ) {
                    onBankSelected(parent, selectedView, position, id)
                }
            }
        findViewById<Spinner>(R.id.npserviceOption).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    selectedItemView: View,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is the placeholder: it clears txnbank and leaves servicePackage
                    // unchanged. Any other position looks its label up in packageByService, so
                    // each label past position 0 must be a key there, and the package is saved for
                    // the next launch.
                    if (position > 0) {
                        val selectedItem: String =
                            findViewById<Spinner>(R.id.npserviceOption).getSelectedItem().toString()
                        servicePackage = packageByService.get(selectedItem)!!
                        val sharedPref: SharedPreferences =
                            getPreferences(Context.MODE_PRIVATE) ?: return
                        with(sharedPref.edit()) {
                            putString(getString(R.string.np_selectedservies), servicePackage)
                            apply()
                        }
                    } else {
                        findViewById<TextView>(R.id.txnbank).setText("")
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        findViewById<Spinner>(R.id.sp_trntype).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    selectedItemView: View,
                    position: Int,
                    id: Long
                ) {
                    // Each selection, including the one made in handleDeviceInfo and by the
                    // resets, passes through onTransactionTypeSelected.
                    onTransactionTypeSelected(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        findViewById<Button>(R.id.buttonConfirm).setOnClickListener { view ->
            onConfirmClick(view)
        }
        findViewById<Button>(R.id.buttonReset).setOnClickListener { view -> onResetClick(view) }
        findViewById<TextView>(R.id.fivehundred).setOnClickListener { view ->
            onFiveHundredClick(
                view
            )
        }
        findViewById<TextView>(R.id.thousand).setOnClickListener { view -> onThousandClick(view) }
        findViewById<TextView>(R.id.hundred).setOnClickListener { view -> onHundredClick(view) }
        findViewById<TextView>(R.id.txt_twothousand).setOnClickListener { view ->
            onTwoThousandClick(
                view
            )
        }
        findViewById<TextView>(R.id.txt_threethousand).setOnClickListener { view ->
            onThreeThousandClick(
                view
            )
        }
        findViewById<TextView>(R.id.txt_fivethousand).setOnClickListener { view ->
            onFiveThousandClick(
                view
            )
        }
        // The bank-list request starts here and runs asynchronously while the remaining listener
        // is attached.
        fetchBankList("Method=1", "")
        findViewById<Button>(R.id.npaepsaddmoney_btn).setOnClickListener { view ->
            onAddMoneyClick(
                view
            )
        }


    }

    /**
     * Encodes the UTF-8 bytes as standard Base64 with Base64.DEFAULT, which breaks lines every 76
     * characters and ends with a newline; "{}" becomes "e30=" plus a newline. sendTransaction uses
     * it to build the CData field.
     */
    fun encodeBase64(encodeMe: String): String {
        val encodeMeByte = encodeMe.toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(encodeMeByte, Base64.DEFAULT)
    }
}
