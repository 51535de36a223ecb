/*
 * Splash screen that checks whether an update is required before moving on. With a network
 * connection it sends the installed versionName to forceupdate. A reply whose "success" is "true"
 * opens the app's store listing. Any other reply, an unparsable body or a failed call starts a
 * three-second timer. When the timer ends, the saved login flag picks WebviewActivity or
 * LoginActivity, which opens with a shared-element transition, and this screen finishes. Without a
 * connection only a message is shown and the timer never starts.
 */
package com.pelvolin.parentconnect.app.android.swargaranischool

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat

import com.pelvolin.parentconnect.app.android.swargaranischool.fcm.BadgeUtils
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.ApiClient
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.Constants
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.swargaranischool.utility.SharedValues
import com.pelvolin.parentconnect.app.android.swargaranischool.web.PairValues
import com.google.android.material.snackbar.Snackbar

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity  : AppCompatActivity () {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (checkInternetConnection(this)){
            val customParameterList = arrayListOf<PairValues>()
            customParameterList.add(PairValues("s","S"))

            // The installed versionName is the only value sent to forceupdate.
            val pInfo = this.packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName

            val service = ApiClient.clientScalars.create(ServiceFactory::class.java)
            service.forceupdate(version).enqueue(object : Callback<String> {
                // A failed request is handled like an unreadable reply: a message, then the timer.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), "Please check your internet connection", Snackbar.LENGTH_SHORT).show()
                    startTimer()
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    try {
                        // A null body or a missing "success" key throws here and lands in the
                        // catch below, which falls back to the timer.
                        val jsonObject = JSONObject(response.body())
                        Log.e("MainActivity",jsonObject.toString())
                        // Only the exact string "true" opens the store. On that path no timer
                        // starts and this activity is not finished, so it stays on the back stack.
                        if (jsonObject.getString("success") == "true"){
                            val url = "https://play.google.com/store/apps/details?id=" + packageName

                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            startActivity(intent)

                        }else{
                            startTimer()
                        }
                    }catch (ex: Exception){
                        Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), "Please check your internet connection", Snackbar.LENGTH_SHORT).show()
                        startTimer()
                    }
                }
            })
        }else{
            // No retry is made, so the splash stays open with no timer until onCreate runs again.
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), "Please check your internet connection", Snackbar.LENGTH_SHORT).show()
        }
    }
    /**
     * True only when there is an active network that reports both available and connected; a null
     * activeNetworkInfo gives false.
     */
    private fun checkInternetConnection(context: Context): Boolean { val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        if (connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isAvailable && connectivityManager.activeNetworkInfo.isConnected)
            return true
        else
            return false
    }

    private fun startTimer() {
        // 3000 ms in total with 1000 ms ticks; onTick does nothing, so only onFinish matters.
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                val intent: Intent

                // LOGIN_FLAG is compared to the string "true". A missing value defaults to "false"
                // and routes to login.
                if (SharedValues.get(this@MainActivity, Constants.LOGIN_FLAG, "false") == "true") {
                    intent = Intent(this@MainActivity, WebviewActivity::class.java)
                    // The bypass extra is set only on the logged-in path.
                    intent.putExtra("bypass", true)
                } else {
                    intent = Intent(this@MainActivity, LoginActivity::class.java)
                }

                val sharedView = findViewById<ImageView>(R.id.iconAnim)
                val transitionName = "profile"

                // The icon view and the transition name "profile" form the shared element for the
                // scene transition.
                val transitionActivityOptions =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this@MainActivity,
                        sharedView, transitionName)
                startActivity(intent, transitionActivityOptions.toBundle())
                // finish removes the splash, so Back from the next screen does not return here.
                finish()
            }
        }.start()

        // Runs as soon as the timer is started, not when it finishes.
        BadgeUtils.setBadge(this, 0)
    }
}
