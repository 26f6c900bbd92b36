/*
 * Shows a message passed in through the intent extras "title" and "body", and closes when the done
 * button is tapped.
 */
package net.belbelio.letsgo.mishwar.driver.ui.broadcast

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import net.belbelio.letsgo.mishwar.driver.R

class BroadcastMessageActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_broadcast_message)


        findViewById<ImageView>(R.id.buttonDone).setOnClickListener {
            this.finish()
        }

        // A missing extra yields null, which leaves the TextView empty.
        findViewById<TextView>(R.id.messageTitle).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.messageBody).text = intent.getStringExtra("body")

    }

}
