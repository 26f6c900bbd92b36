/*
 * Lists either the driver's previous requests or the incoming ones, chosen by the boolean extra
 * show_previous_requests, which defaults to true and sets both the toolbar title and which list is
 * fetched. onCreate builds the toolbar, the empty list and the interactor. onResume asks the
 * interactor to load, so the list is fetched again each time the screen comes back to the
 * foreground. The interactor calls back into the dialog methods and updateEntries, and network
 * failures arrive through the NetworkView methods.
 */
package net.belbelio.letsgo.mishwar.driver.ui.previous_rides

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.belbelio.letsgo.mishwar.driver.R
import net.belbelio.letsgo.mishwar.driver.commons.Global
import net.belbelio.letsgo.mishwar.driver.commons.ServerCaller
import net.belbelio.letsgo.mishwar.driver.network.NetworkView
import net.belbelio.letsgo.mishwar.driver.ui.login.LoginActivity

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.toast

class PreviousRidesActivity : AppCompatActivity(),
        NetworkView {
    lateinit var historyEntriesAdapter: PreviousRequestsAdapter
    lateinit var interactor: PreviousRidesInteractor
    private var progressDialog: ProgressDialog? = null
    /**
     * Read once in onCreate and reused by every load started from onResume.
     */
    private var showPreviousRides = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_previous_rides)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        showPreviousRides = intent.getBooleanExtra("show_previous_requests", true)
        val previousRequestsLayout = findViewById<ConstraintLayout>(R.id.previousRequestsLayout)
        val toolbar = previousRequestsLayout.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar, showPreviousRides)
        setupRecyclerView()
        // Assigned at the end of onCreate, before onResume first reads this lateinit field.
        interactor = PreviousRidesInteractor(this,
                ServerCaller())
    }

    override fun onResume() {
        super.onResume()
        interactor.onViewReady(showPreviousRides)
    }

    private fun setupToolbar(toolbar: Toolbar, showPreviousRides: Boolean) {
        toolbar.title = getString(if (showPreviousRides) R.string.previous_requests else R.string.incoming_requests)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun setupRecyclerView() {
        val previousRequestsLayout = findViewById<ConstraintLayout>(R.id.previousRequestsLayout)
        val previousRequestsRecView = previousRequestsLayout.findViewById<RecyclerView>(R.id.previous_requests_rec_view)
        val historyEntries = ArrayList<RidesListResponse.RidesListDto>()
        // Tells RecyclerView that changes to the adapter's contents do not change its own size.
        previousRequestsRecView.setHasFixedSize(true)
        val llManager: LinearLayoutManager = LinearLayoutManager(this)
        previousRequestsRecView.layoutManager = llManager
        // The adapter starts with an empty list; real data arrives later through updateEntries.
        historyEntriesAdapter = PreviousRequestsAdapter(this, historyEntries)
        previousRequestsRecView.adapter = historyEntriesAdapter
                previousRequestsRecView.addItemDecoration(DividerItemDecoration(previousRequestsRecView.context, llManager.orientation))
    }

    /**
     * An unauthorized reply wipes the stored data and starts LoginActivity with NEW_TASK and
     * CLEAR_TASK, so this screen and the rest of the task are removed and pressing back cannot
     * return here.
     */
    override fun onUnauthorized() {
        toast(R.string.unauthorized)
        Global.persistence.deleteAll()
        val i = intentFor<LoginActivity>()
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(i);
        toast(getString(R.string.incorrect_credentials));
    }

    override fun invalidRequest() = toast(R.string.invalid_request)
    override fun onUnknownErrorOccurred() = toast(R.string.unknown_error)
    override fun onConnectionError() = toast(R.string.connection_error)

    /**
     * Both steps are needed: updateDataSet only swaps the list reference, and without
     * notifyDataSetChanged the rows keep showing the old data.
     */
    fun updateEntries(previousRides: ArrayList<RidesListResponse.RidesListDto>) {
        historyEntriesAdapter.updateDataSet(previousRides)
        historyEntriesAdapter.notifyDataSetChanged()

    }

    /**
     * Not cancelable, so the user waits until the interactor dismisses it on success or on any
     * error.
     */
    fun showProgressDialog(title: String, message: String) {
        progressDialog = ProgressDialog.show(this, title, message)
        progressDialog?.setCancelable(false)
        progressDialog?.isIndeterminate = true
    }

    /**
     * Does nothing if no dialog was ever shown or it is already closed, so any result path can
     * call it.
     */
    fun dismissProgressDialog() = progressDialog?.takeIf { it.isShowing }?.dismiss()
}
