/*
 * Runs a screen where the user picks a bank, types an account number and IFSC code, and submits
 * them to a remote service. On creation it posts for a bank array that fills the autocomplete
 * dropdown. When that reply arrives, whatever it held, it calls a second web service, and
 * populateBankList turns that reply into a RecyclerView list. Picking a dropdown entry sets
 * bankName and bankId, which the submit button checks along with both text fields before it builds
 * a JSON payload, Base64-encodes it and posts it through submitAccountRequest. A reply with a
 * usable Success text clears the form and reloads the RecyclerView list.
 */
package com.nornenix

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.nornenix.adapter.BankAdapter
import com.nornenix.adapter.BankListAdapter
import com.nornenix.callback.ResponseCallback
import com.nornenix.data.AgentBankItem
import com.nornenix.data.BankItem
import com.nornenix.data.SessionStore

import okhttp3.OkHttpClient

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The fields below hold state shared between the network callbacks and the click listeners set up
 * in onCreate.
 */
class NPSelfBank : MainActivity() {
    /**
     * Assigned in onCreate before fetchBankList is called, so the bank-array callback finds it
     * set; the private setter stops other classes from replacing it.
     */
    var bankListView: AutoCompleteTextView? = null
        private set
    /**
     * Only ever appended to, so each bank-array reply adds its entries after whatever is already
     * there.
     */
    val bankList = java.util.ArrayList<AgentBankItem>()
    var bankAdapter: BankAdapter? = null
    /**
     * bankName and bankId stay empty until a dropdown entry is picked, and the submit button
     * refuses to send while either is empty.
     */
    var bankName = ""
    var bankId = ""
    /**
     * Sent as Method in both the query string and the encoded payload; the success branch of
     * submitAccountRequest runs only while it equals "7".
     */
    var method = "7"
    /**
     * Rebuilt from scratch by populateBankList each time STCODE is 0, and feeds the RecyclerView.
     */
    private var bankItems: ArrayList<BankItem>? = null
    /**
     * Posts wibmoToken as the body, with wibmoURL appended to the endpoint's query; onCreate
     * passes "&Method=101" and an empty body. The progress dialog is shown here and hidden in both
     * callbacks.
     */
    private fun fetchBankList(wibmoURL: String, wibmoToken: String) {
        showProgressDialog(this)
        val myNetworkRequest = AndroidNetworking.post("https://api.rechargehub.example/NPWAPI/AEPS1Service.ashx?$wibmoURL")
        myNetworkRequest.setPriority(Priority.MEDIUM)
        myNetworkRequest.addStringBody(wibmoToken)
        myNetworkRequest.build().getAsString(object : StringRequestListener {
            override fun onError(error: ANError) {
                hideProgressDialog()
                showMessage(this@NPSelfBank, error.toString(), DrawableIds.nperror)
            }

            override fun onResponse(sRresponse: String) {
                // The body counts as a bank array only if it starts with "["; any other body is
                // shown as the error message exactly as received.
                if (sRresponse.startsWith("[")) {
                    val jsonArr = JSONArray(sRresponse)
                    // Each array element must carry a numeric BankID and a BankName.
                    for (i in 0 until jsonArr.length()) {
                        val jsonObj = jsonArr.getJSONObject(i)
                        val agentObj = AgentBankItem()
                        agentObj.setBankId(jsonObj.getLong("BankID"))
                        agentObj.setBankName(jsonObj.getString("BankName"))
                        bankList.add(agentObj)
                    }
                    // An empty array leaves the dropdown without an adapter.
                    if (bankList.size > 0) {
                        bankAdapter = BankAdapter(
                            this@NPSelfBank,
                            LayoutIds.np_listview_raw,
                            bankList
                        )
                        if (bankListView != null) {
                            bankListView!!.setAdapter(bankAdapter)
                        }
                    }
                } else {
                    showMessage(
                        this@NPSelfBank,
                        sRresponse,
                        DrawableIds.nperror
                    )
                }
                // Runs after either branch, so the second request below starts only after this
                // reply arrives and whatever it contained; the two loads never run in parallel.
                hideProgressDialog()

                try {
                    // The reply to this request type goes to populateBankList, which fills the
                    // RecyclerView rather than the dropdown.
                    callWebService(
                        "<REQTYPE>NPWAGABL</REQTYPE>",
                        "NPWA_GetAgentBankList",
                        "AppService.asmx",
                        this@NPSelfBank,
                        object : ResponseCallback {
                            override fun onResponse(response: JSONObject) {
                                super.onResponse(response)
                                populateBankList(response)
                            }
                        })
                } catch (e: Exception) {
                    // An exception thrown while starting the call is only printed; the screen
                    // keeps its current list.
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Uses the same endpoint as fetchBankList but builds its own OkHttp client with 120-second
     * connect, read and write timeouts and sends the body as application/text.
     */
    private fun submitAccountRequest(wibmoURL: String, wibmoToken: String) {
        showProgressDialog(this)
        val builder = OkHttpClient().newBuilder()
        builder.connectTimeout(120, TimeUnit.SECONDS)
        builder.readTimeout(120, TimeUnit.SECONDS)
        builder.writeTimeout(120, TimeUnit.SECONDS)
        val okhttpclient = builder.build()
        val myNetworkRequest = AndroidNetworking.post("https://api.rechargehub.example/NPWAPI/AEPS1Service.ashx?$wibmoURL")
        myNetworkRequest.setPriority(Priority.MEDIUM)
        myNetworkRequest.setContentType("application/text")
        myNetworkRequest.addStringBody(wibmoToken)
        myNetworkRequest.setOkHttpClient(okhttpclient)
        myNetworkRequest.build().getAsString(object : StringRequestListener {
            override fun onError(error: ANError) {
                hideProgressDialog()
                showMessage(this@NPSelfBank, "Anerror"+ error.getErrorDetail(), DrawableIds.nperror)
            }

            override fun onResponse(sRresponse: String) {
                // A body that is not the expected JSON object is shown as the error message
                // exactly as received.
                try {
                    // Hidden before parsing, so a body that fails to parse still dismisses the
                    // dialog.
                    hideProgressDialog()
                    val jsonObj = JSONObject(sRresponse)
                    // A JSON object without a Success key shows nothing. For example,
                    // {"Success":"Done"} with method "7" clears the form, reloads the list and
                    // shows "Done", while {"Success":null,"Error":"Bad IFSC"} shows "Bad IFSC".
                    if (jsonObj.has("Success")) {
                        // org.json reads a JSON null through getString as the text "null", which
                        // is why the check compares against that literal.
                        if (method == "7" && jsonObj.getString("Success") != "null") {
                            method = "7"
                            // Only the three input fields are cleared; bankName and bankId keep
                            // the last pick, so an immediate resubmit passes the bank checks.
                            findViewById<EditText>(IdIds.edt_npifsc).setText("")
                            findViewById<EditText>(IdIds.edt_npaccountno).setText("")
                            findViewById<AutoCompleteTextView>(IdIds.np_edtbankList).setText("")
                            try {
                                // Reloads the RecyclerView list through the same service and
                                // callback that fetchBankList uses.
                                callWebService(
                                    "<REQTYPE>NPWAGABL</REQTYPE>",
                                    "NPWA_GetAgentBankList",
                                    "AppService.asmx",
                                    this@NPSelfBank,
                                    object : ResponseCallback {
                                        override fun onResponse(response: JSONObject) {
                                            super.onResponse(response)
                                            populateBankList(response)
                                        }
                                    })
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Shown as soon as the reload has been started, without waiting for
                            // its reply.
                            showMessage(
                                this@NPSelfBank,
                                jsonObj.getString("Success"),
                                DrawableIds.npsuccess
                            )
                        } else if (jsonObj.getString("Error") != "null") {
                            showMessage(
                                this@NPSelfBank,
                                jsonObj.getString("Error"),
                                DrawableIds.nperror
                            )
                        }
                    }
                } catch (e: JSONException) {
                    // Also reached when Success is "null" and no Error key exists, so the raw body
                    // is shown.
                    showMessage(this@NPSelfBank, sRresponse, DrawableIds.nperror)
                }
            }
        })
    }

    /**
     * STCODE 0 means STMSG holds bank data; any other code makes STMSG the error text.
     */
    private fun populateBankList(response: JSONObject) {
        try {
            val stcode = response.getInt("STCODE")
            if (stcode == 0) {
                bankItems = ArrayList()
                val stMsgObj = response["STMSG"]
                // STMSG may be an array of banks or a single bank object, and each path reads BKID
                // and BKNM.
                if (stMsgObj is JSONArray) {
                    val stmsg = response.getJSONArray("STMSG")
                    var i = 0
                    // A do-while runs once before checking the length, so an empty array still
                    // calls getJSONObject(0), which throws and lands in the catch below. Two banks
                    // produce three rows: "Select" with id 0, then the two banks.
                    do {
                        if (i == 0) {
                            // Placeholder entry shown ahead of the banks
                            val operatorItem = BankItem()
                            operatorItem.setBankId(0)
                            operatorItem.setBankName("Select")
                            bankItems!!.add(operatorItem)
                        }
                        val stmsgObjects = stmsg.getJSONObject(i)
                        val operatorItem = BankItem()
                        operatorItem.setBankId(stmsgObjects.getInt("BKID"))
                        operatorItem.setBankName(stmsgObjects.getString("BKNM"))
                        bankItems!!.add(operatorItem)
                        i++
                    } while (i < stmsg.length())
                } else if (stMsgObj is JSONObject) {
                    val stmsgObjects = response.getJSONObject("STMSG")
                    val operatorItem = BankItem()
                    operatorItem.setBankId(stmsgObjects.getInt("BKID"))
                    operatorItem.setBankName(stmsgObjects.getString("BKNM"))
                    bankItems!!.add(operatorItem)
                }
                // When STMSG is neither an array nor an object, the list stays empty and the
                // header text is hidden.
                if (bankItems != null && bankItems?.size!! > 0) {
                    val adapter = BankListAdapter(this, bankItems!!)

                    // The layout manager, animator and a new adapter are set on every load,
                    // replacing the previous list.
                    findViewById<RecyclerView>(IdIds.rv_bankList).setLayoutManager(
                        LinearLayoutManager(this)
                    )
                    findViewById<RecyclerView>(IdIds.rv_bankList).setItemAnimator(
                        DefaultItemAnimator()
                    )
                    findViewById<RecyclerView>(IdIds.rv_bankList).setAdapter(adapter)
                    findViewById<TextView>(IdIds.txt_bankname).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(IdIds.txt_bankname).visibility = View.GONE
                }
            } else {
                showMessage(this, response.getString("STMSG"), DrawableIds.nperror)
            }
        } catch (e: JSONException) {
            // A parse error is only printed, so the RecyclerView and header keep their previous
            // state.
            e.printStackTrace()
        }
    }

    /**
     * Uses the platform default charset for the bytes. Base64.DEFAULT breaks lines every 76
     * characters and adds a trailing newline, which Uri.encode then escapes in the query value.
     */
    fun encodeBase64(encodeMe: String): String {
        val data = encodeMe.toByteArray()
        return Base64.encodeToString(data, Base64.DEFAULT)
    }

    /**
     * The default back handling runs first, then NPHomePage is started with a slide-in-from-left
     * transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val i = Intent(this, NPHomePage::class.java)
        startActivity(i)
        overridePendingTransition(AnimIds.pull_in_left, AnimIds.push_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_npselfbank)

        val colorCode = SessionStore.getThemeColor()
        // The stored theme colour must be a string Color.parseColor accepts, such as "#3F51B5", or
        // it throws here.
        val colorDrawable = ColorDrawable(Color.parseColor(colorCode))
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
        bankListView = findViewById<AutoCompleteTextView>(IdIds.np_edtbankList)

        // Runs before the listeners are attached. Its reply arrives asynchronously, so the
        // listeners are already in place when the dropdown fills.
        fetchBankList("&Method=101", "")

        bankListView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Copies the picked entry's name and id into the shared fields that the submit
                // button checks.
                if (bankAdapter!!.count > 0) {
                    val item = bankAdapter!!.getItem(position)!!
                    bankName = item.getBankName()
                    // An empty bankId still means no bank has been chosen.
                    bankId = item.getBankId().toString()
                    bankListView!!.setText(bankName)
                }
            }
        })
        findViewById<Button>(IdIds.btn_npsumbit)
            .setOnClickListener { v ->
                try {
                    // The checks run in order (bank name, bank id, account number, IFSC). The
                    // first that fails shows its message, focuses the field and stops, and only a
                    // fully empty value fails, so whitespace passes.
                    if (bankName == "") {
                        showMessage(
                            this@NPSelfBank,
                            "Please Select Bank",
                            DrawableIds.nperror
                        )
                        bankListView!!.requestFocus()
                        return@setOnClickListener
                    }
                    if (bankId == "") {
                        showMessage(
                            this@NPSelfBank,
                            "Please Select Bank",
                            DrawableIds.nperror
                        )
                        bankListView!!.requestFocus()
                        return@setOnClickListener
                    }
                    if (findViewById<EditText>(IdIds.edt_npaccountno).text.toString() == "") {
                        showMessage(
                            this@NPSelfBank,
                            "Please Enter Account Number",
                            DrawableIds.nperror
                        )
                        findViewById<EditText>(IdIds.edt_npaccountno).requestFocus()
                        return@setOnClickListener
                    }
                    if (findViewById<EditText>(IdIds.edt_npifsc).text.toString() == "") {
                        showMessage(
                            this@NPSelfBank,
                            "Please Enter IFSC Code",
                            DrawableIds.nperror
                        )
                        findViewById<EditText>(IdIds.edt_npifsc).requestFocus()
                        return@setOnClickListener
                    }
                    // A put that throws is only printed, and the payload is still sent with the
                    // fields added so far.
                    val cDataobj = JSONObject()
                    try {
                        cDataobj.put("SSNID", SessionStore.getSessionId())
                        cDataobj.put("ASKEY", SessionStore.getAuthKey())
                        cDataobj.put("Method", method)
                        cDataobj.put("BKID", bankId)
                        cDataobj.put(
                            "ACNO",
                            findViewById<EditText>(IdIds.edt_npaccountno).text.toString()
                        )
                        cDataobj.put(
                            "IFSC",
                            findViewById<EditText>(IdIds.edt_npifsc).text.toString()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // BKID goes in as text because bankId is a String, for example
                    // {"Method":"7","BKID":"12",...}, and the whole object is then Base64-encoded.
                    val cData = cDataobj.toString()
                    val encodeCdata = encodeBase64(cData)
                    // The same encoded payload goes, URL-encoded, into the CData query value and is
                    // also passed as the second argument to the request.
                    val urlParams = "&Method=$method&CData=${Uri.encode(encodeCdata)}"
                    submitAccountRequest(urlParams, encodeCdata)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }


}
