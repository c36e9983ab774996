package com.nornenix.callback

import org.json.JSONObject

/** Receives the MRRESP object of a MainActivity.callWebService answer. */
interface ResponseCallback {
    /**
     * Has an empty default body. It is called only after MRRESP was parsed.
     */
    fun onResponse(jsonObject: JSONObject) {}
}
