/*
 * Takes a phone number, registers it with the signup service and, by the reply's code, sends the
 * user to OTP entry or straight to the web view. The number is saved to SharedValues before the
 * request. A successful reply with code 0 or 2 also saves parentId and runs addToken. addToken
 * writes the stored token into the Firebase "users" tree and then starts delete, a one-time query
 * that removes matching children under the same parent. Failed calls and non-2xx replies end in
 * onFailure, which hides the loading layout and shows a generic message.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.pelvolin.parentconnect.app.android.swargaranischool.utility.ApiClient
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.Constants
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
    }

    /**
     * Click handler for the login button. A number shorter than 10 characters, such as "98765",
     * only shows the invalid-phone message. Ten or more characters go to callService, with no
     * other check on content.
     */
    fun onLoginButtonClickListener(view: View) {
        val editText = findViewById<TextInputEditText>(R.id.phoneEdt)
        val phone = editText.text.toString()

        if (phone.length < 10) {
            val snackbar = Snackbar.make(findViewById(R.id.coordinator), R.string.invalid_phone, Snackbar.LENGTH_SHORT)
            snackbar.show()
        }
        else {
            callService(phone)
        }
    }

    private fun callService(phone: String) {
        // Stored before the call, so the number stays saved even if signup fails.
        SharedValues.add(this@LoginActivity, "phone", phone)
        val client = ApiClient.clientScalars
        val service = client.create(ServiceFactory::class.java)
        service.signup(phone).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A non-2xx reply is wrapped in HttpException and passed to onFailure, so both
                // paths share the same hiding of the loading layout and the same message.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                val json = JSONObject(response.body())
                val loadingLayout = findViewById<RelativeLayout>(R.id.loadingLayout)
                loadingLayout.visibility = View.GONE
                // A reply missing either key, or with a code other than 0, 1 or 2, only hides the
                // loading layout and leaves the user on this screen.
                if (json.has("code") && json.has("message")) {
                    if (json.getInt("code") == 0) {
                        // parentId must be saved before addToken, because addToken and delete read
                        // it back from SharedValues to build the database path.
                        SharedValues.add(this@LoginActivity, "parentId", json.getString("parentId"))
                        addToken()

                        val intent = Intent(this@LoginActivity, OTPActivity::class.java)
                        intent.putExtra("phone", phone)
                        startActivity(intent)
                    } else if (json.getInt("code") == 1) {
                        val snackbar = Snackbar.make(findViewById(R.id.coordinator), json.getString("message"), Snackbar.LENGTH_SHORT)
                        snackbar.show()
                    } else if (json.getInt("code") == 2) {
                        val snackbar = Snackbar.make(findViewById(R.id.coordinator), json.getString("message"), Snackbar.LENGTH_SHORT)
                        snackbar.show()
                        SharedValues.add(this@LoginActivity, "parentId", json.getString("parentId"))
                        addToken()

                        startActivity(Intent(this@LoginActivity, WebviewActivity::class.java))
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                val loadingLayout = findViewById<RelativeLayout>(R.id.loadingLayout)
                loadingLayout.visibility = View.GONE
                val snackbar = Snackbar.make(findViewById(R.id.coordinator), "Something went wrong.Please check your connection", Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
        })
    }

    /**
     * Writes the saved token at users/SCHOOL_ID/parentId/token/token, using "unknown" for any
     * missing value. delete is started right after setValue without waiting for its result.
     */
    fun addToken() {
        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("users")
        myRef.child(Constants.SCHOOL_ID)
            .child(SharedValues.get(this, "parentId", "unknown").toString())
            .child(SharedValues.get(this, "token", "unknown").toString())
            .child("token")
            .setValue(SharedValues.get(this, "token", "unknown").toString())
        delete()
    }

    private fun delete() {
        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("users")
        // Children of the parent node are filtered on a child named "orderByChild" whose value
        // equals "token"; every match in the single read is removed.
        val tokenQuery = myRef.child(Constants.SCHOOL_ID)
            .child(SharedValues.get(this, "parentId", "unknown").toString())
            .orderByChild("orderByChild").equalTo("token")

        tokenQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                for (child in snapshot.children) {
                    child.ref.removeValue()
                }
            }

            // A cancelled read is ignored, so nothing is removed and no message is shown.
            override fun onCancelled(error: DatabaseError) {
            }
        })
    }
}
