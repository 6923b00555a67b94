/*
 * Shows the ECG analysis results for one record: a list of eight scored indicators, tables of
 * codes, intervals, QT values, amplitudes, heart-rate variability and frequency bands, and a drawn
 * signal. onCreate picks the data source from the intent. A non-empty FILE_NAME opens a record
 * file directly. Otherwise it either loads a single record by id or starts a CursorLoader over an
 * archive URI, and that cursor then drives next and previous navigation. Every path ends in
 * showResult, which refills each adapter's backing list in place and notifies it. An upload,
 * started from the menu or by the AWAIT extra, binds UploadService, and the service's messages
 * reload the results once the upload completes. Percent scores map through getLevelForPercent to
 * levels 0 to 3, and those levels pick the colours and wording.
 */
package com.dalvevan.telecardian.client.views

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.BufDataProcessor
import com.dalvevan.telecardian.client.controllers.RecordFile
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor
import com.dalvevan.telecardian.client.controllers.db.ArchiveProvider
import com.dalvevan.telecardian.client.controllers.service.UploadService
import com.dalvevan.telecardian.client.models.EcgParameters
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.utils.EcgParametersUtils
import com.dalvevan.telecardian.client.utils.GpimxInferenceUtils
import com.dalvevan.telecardian.client.utils.RecordFileUtils
import com.dalvevan.telecardian.client.utils.TableAdapter
import com.dalvevan.telecardian.client.utils.TableItem

import java.text.DateFormat
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Serves as the callback target for loader id 1 only; the loader and record-display methods both
 * write the shared position, cursor and recId fields.
 */
class CardiolyseActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read by the upload callbacks, which skip reloading results while it is true; no shown code
     * sets it.
     */
    private var paused = false

    /**
     * Holds the data sections; showResult hides it when there are no parameters and shows it
     * otherwise.
     */
    private lateinit var dataLayout: ViewGroup
    /**
     * Receives the record's formatted registration date and time from showCursorRecord or
     * showRecordFile.
     */
    private lateinit var registrationTextView: TextView

    private var actionBar: ActionBar? = null

    /**
     * Starts INVISIBLE in onCreate and becomes visible only when showResult runs past its early
     * return.
     */
    private lateinit var resultLayout: ViewGroup
    /**
     * Shown in place of the data sections when showResult receives null parameters.
     */
    private lateinit var emptyView: TextView
    /**
     * Visible while an upload is awaited; showResult hides it again.
     */
    private lateinit var uploadProgressLayout: View

    /**
     * Taken from the AWAIT extra; when true and recId is not -1, onCreate opens in upload-progress
     * mode instead of showing results at once.
     */
    private var awaitUpload = false

    // Set while an upload is in progress and results are still awaited
    private var uploading = false
    /**
     * Holds the result of bindService, so onStop unbinds only when a bind was started.
     */
    private var serviceBound = false
    /**
     * Set in onServiceConnected from the local binder.
     */
    private var uploadService: UploadService? = null

    /**
     * Kept only when its host equals the archive provider authority; a null value sends onCreate
     * down the single-record path and is required non-null by onCreateLoader.
     */
    private var archiveUri: Uri? = null

    /**
     * Id of the record on screen; starts from the REC_ID extra and is overwritten with the row id
     * whenever showCursorRecord runs.
     */
    private var recId: Long = 0

    private lateinit var titleTextView: TextView


    /**
     * Has no rows until a summary is set, then exactly eight fixed rows, with the position
     * choosing which indicator a row shows.
     */
    inner class SummaryAdapter(private val context: Context) : RecyclerView.Adapter<CardiolyseResultItemViewHolder>() {
        private var summary: EcgParameters.Summary? = null

        /**
         * Does not notify the RecyclerView itself; showResult calls notifyDataSetChanged right
         * after this.
         */
        fun setSummary(summary: EcgParameters.Summary?) {
            this.summary = summary
        }

        override fun getItemCount(): Int {
            // The count of 8 must match the branches 0 to 7 in bindItem.
            return if (summary == null) 0 else 8
        }

        override fun onBindViewHolder(holder: CardiolyseResultItemViewHolder, position: Int) {
            bindItem(holder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardiolyseResultItemViewHolder {
            return CardiolyseResultItemViewHolder.create(parent)
        }

        /**
         * Positions 0 to 7 each map to one indicator; any other position falls back to the
         * myocardium row.
         */
        fun bindItem(viewHolder: CardiolyseResultItemViewHolder, position: Int) {
            when (position) {
                0 -> bindOverall(viewHolder)
                1 -> bindStamina(viewHolder)
                2 -> bindMyocardium(viewHolder)
                3 -> bindEmotional(viewHolder)
                4 -> bindHeartRisk(viewHolder)
                5 -> bindArrhythmia(viewHolder)
                6 -> bindStress(viewHolder)
                7 -> bindAgeRange(viewHolder)
                else -> bindMyocardium(viewHolder)
            }
        }

        /**
         * Reads the bar's current progress, so it must run after progress is set; for example,
         * progress 60 gives level 1 and the yellow colour. API 21 and later use a tint list, and
         * older versions apply an SRC_IN colour filter to the progress drawable.
         */
        fun applyProgressTint(progressBar: ProgressBar) {
            val level = getLevelForPercent(progressBar.progress)
            val tintColor = getLevelColor(level)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.progressTintList = ColorStateList.valueOf(tintColor)
            } else {
                progressBar.progressDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            }
        }

        // Overall
        private fun bindOverall(holder: CardiolyseResultItemViewHolder) {
            holder.titleView.setText(R.string.cardiolyse_overall)
            // With an overall score of 82 this shows "82%"; a null summary shows "0%".
            holder.valueView.text = String.format("%s%%", summary?.overall ?: "0")
            holder.infoIcon.visibility = View.VISIBLE
            holder.progressBar.visibility = View.VISIBLE
            // Assigned before applyProgressTint, which derives the colour from this value.
            holder.progressBar.progress = summary?.overall ?: 0
            applyProgressTint(holder.progressBar)
            // The lambda reads summary when clicked, so the sheet shows the value current at click
            // time rather than at bind time.
            holder.itemView.setOnClickListener {
                showDetailSheet(summary?.overall ?: 0) { properties, dialogView ->
                    bindOverallDetail(properties, dialogView)
                }
            }
        }

        // Stamina
        private fun bindStamina(holder: CardiolyseResultItemViewHolder) {
            holder.titleView.setText(R.string.cardiolyse_stamina)
            // Same percent text, bar and tint scheme as the overall row, applied to the stamina
            // score.
            holder.valueView.text = String.format("%s%%", summary?.stamina ?: "0")
            holder.infoIcon.visibility = View.VISIBLE
            holder.progressBar.visibility = View.VISIBLE
            holder.progressBar.progress = summary?.stamina ?: 0
            applyProgressTint(holder.progressBar)
            holder.itemView.setOnClickListener {
                // Opens the stamina detail sheet with the score read at click time.
                showDetailSheet(summary?.stamina ?: 0) { staminaterties, dialogView ->
                    bindStaminaDetail(staminaterties, dialogView)
                }
            }
        }

        // Myocardium
        private fun bindMyocardium(holder: CardiolyseResultItemViewHolder) {
            holder.titleView.setText(R.string.cardiolyse_myocardium)
            // Same percent text, bar and tint scheme as the overall row, applied to the myocardium
            // score.
            holder.valueView.text = String.format("%s%%", summary?.myocardium ?: "0")
            holder.infoIcon.visibility = View.VISIBLE
            holder.progressBar.visibility = View.VISIBLE
            holder.progressBar.progress = summary?.myocardium ?: 0
            applyProgressTint(holder.progressBar)
            holder.itemView.setOnClickListener {
                // Opens the myocardium detail sheet with the score read at click time.
                showDetailSheet(summary?.myocardium ?: 0) { myocardium1Terty, dialogView ->
                    bindMyocardiumDetail(myocardium1Terty, dialogView)
                }
            }

        }

        // Emotional
        private fun bindEmotional(holder: CardiolyseResultItemViewHolder) {
            holder.titleView.setText(R.string.cardiolyse_emotional)
            // This row shows a worded level instead of a bar; a score of 30 gives level 2, which
            // has orange text.
            val level = getLevelForPercent(summary?.emotional ?: 0)
            holder.valueView.text = String.format("%s", getEmotionalLevelText(level))
            holder.valueView.setTextColor(getLevelColor(level))
            holder.infoIcon.visibility = View.VISIBLE
            // The bar is hidden because the level text and its colour carry the value.
            holder.progressBar.visibility = View.GONE
            holder.itemView.setOnClickListener {
                showDetailSheet(summary?.emotional ?: 0) { value, dialogView ->
                    bindEmotionalDetail(value, dialogView)
                }
            }
        }

        // Heart risk
        private fun bindHeartRisk(holder: CardiolyseResultItemViewHolder) {
            holder.titleView.setText(R.string.cardiolyse_heart_risk)
            // A heart-risk score maps through the same percent thresholds; 80 gives level 0, which
            // shows the first heart-risk wording in green.
            val level = getLevelForPercent(summary?.heartRisk ?: 0)
            holder.valueView.text = String.format("%s", getHeartRiskLevelText(level))
            holder.valueView.setTextColor(getLevelColor(level))
            holder.infoIcon.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE
            holder.itemView.setOnClickListener {
                showDetailSheet(summary?.heartRisk ?: 0) { value, dialogView ->
                    bindHeartRiskDetail(value, dialogView)
                }
            }
        }

        // Arrhythmia
        private fun bindArrhythmia(holder: CardiolyseResultItemViewHolder) {
            holder.titleView.setText(R.string.cardiolyse_arrhythmia)
            // An arrhythmia score of 55 gives level 1, which shows the second arrhythmia wording
            // in yellow.
            val level = getLevelForPercent(summary?.arrhythmia ?: 0)
            holder.valueView.text = String.format("%s", getArrhythmiaLevelText(level))
            holder.valueView.setTextColor(getLevelColor(level))
            holder.infoIcon.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE
            holder.itemView.setOnClickListener {
                showDetailSheet(summary?.arrhythmia ?: 0) { value, dialogView ->
                    bindArrhythmiaDetail(value, dialogView)
                }
            }
        }

        // Stress
        private fun bindStress(holder: CardiolyseResultItemViewHolder) {
            holder.titleView.setText(R.string.cardiolyse_stress)
            // Stress uses its own raw thresholds instead of percent ones, and higher values give
            // worse levels; 300 gives level 2. The text reuses the emotional wording.
            val stress = getStressLevel(summary?.stress ?: 0)
            holder.valueView.text = String.format("%s", getEmotionalLevelText(stress))
            holder.valueView.setTextColor(getLevelColor(stress))
            holder.infoIcon.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE
            holder.itemView.setOnClickListener {
                showDetailSheet(summary?.stress ?: 0) { value, dialogView ->
                    bindStressDetail(value, dialogView)
                }
            }
        }

        // Age range
        private fun bindAgeRange(holder: CardiolyseResultItemViewHolder) {
            holder.titleView.setText(R.string.cardiolyse_for_age)
            // Shows the range as "from - to", with 0 for missing ends; for example, 35 and 45 give
            // "35 - 45".
            holder.valueView.text = String.format("%s - %s", summary?.ageFrom ?: 0, summary?.ageTo ?: 0)
            // The info icon and bar are hidden because this row has no detail sheet.
            holder.infoIcon.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
        }
    }

    /**
     * Query settings from the extras; they are given to the CursorLoader and forwarded unchanged
     * to RecViewActivity.
     */
    private var sortOrder: String? = null
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    /**
     * Index of the shown record within the cursor; the loader clamps it, and next and previous
     * change it.
     */
    private var position: Int = 0
    /**
     * Set by the loader and cleared on reset or an id mismatch; hasNext and hasPrevious both
     * return true while it is null.
     */
    private var cursor: Cursor? = null
    /**
     * Comes from the record file or the cursor's file_name column, and is forwarded to
     * RecViewActivity when position is 0 or below.
     */
    private var fileName: String? = null

    /**
     * Backing lists that showResult clears and refills in place, so each adapter keeps the same
     * list instance.
     */
    private var minnesotaItems = ArrayList<TableItem>()
    private var syndromicItems = ArrayList<TableItem>()

    /**
     * The summary starts unset, so the list is empty until showResult supplies one.
     */
    private var summaryAdapter = SummaryAdapter(this)
    private var minnesotaAdapter = TableAdapter(minnesotaItems)
    private var syndromicAdapter = TableAdapter(syndromicItems)

    private var intervalItems = ArrayList<TableItem>()
    private var intervalAdapter = TableAdapter(intervalItems)

    private var qtItems = ArrayList<TableItem>()
    private var qtAdapter = TableAdapter(qtItems)

    /**
     * The two heart-rate-variability tables use a smaller right-aligned row layout; showResult
     * reaches their lists through the adapters' items.
     */
    private var hrvRrAdapter = TableAdapter(ArrayList<TableItem>(), R.layout.ig_table_row_small_right)
    private var hrvHeartRateAdapter = TableAdapter(ArrayList<TableItem>(), R.layout.ig_table_row_small_right)

    private var frequencyAdapter = TableAdapter(ArrayList<TableItem>())
    /**
     * Uses the wrap-content row layout because the amplitude grid sizes its cells to their text.
     */
    private val amplitudeAdapter = TableAdapter(ArrayList<TableItem>(), R.layout.ig_table_row_small_right_wrap)
    /**
     * One processor is reused for every record shown; loadSignalData refills its channels on each
     * showResult.
     */
    private val dataProcessor = BufDataProcessor()

    /**
     * Registered with the upload service; it may run off the UI thread, so it posts the message to
     * the UI thread and returns true to mark it handled.
     */
    private val messageCallback = Handler.Callback {
        Log.e(TAG, "callback")
        runOnUiThread { onUploadProgress(it) }
        true
    }

    /**
     * Fills the header from the record file, then shows its stored parameters; no cursor is loaded
     * on this path.
     */
    private fun openFileByName(fileName: String) {
        val recordFile = RecordFileUtils.openRecordFile(this, fileName)
        showRecordFile(recordFile)
        val parameters = recordFile.ecgParameters
        showResult(parameters)
    }

    /**
     * Displays the cursor row at pos. showCursorRecord must run first because it updates recId,
     * which the result load then uses, and the menu refresh re-evaluates next and previous. A
     * missing cursor or an out-of-range pos closes the activity.
     */
    private fun openRecordAt(pos: Int) {
        val localCursor = cursor
        if (localCursor != null) {
            if (localCursor.moveToPosition(pos)) {
                showCursorRecord(localCursor)
                showResultForRecord(recId)
                refreshOptionsMenu()
            } else {
                Log.e(TAG, "openRecPosition mCursor.moveToPosition false")
                finish()
            }
        } else {
            Log.e(TAG, "openRecPosition mCursor == null")
            finish()
        }
    }

    /**
     * Inflates the sheet without a parent, lets the caller's lambda fill it from the value, and
     * then sets it as the dialog content.
     */
    private fun showDetailSheet(value: Int, bind: (Int, View) -> Unit) {
        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val bottomSheet = layoutInflater.inflate(R.layout.cardiolyse_info_bottom_sheet, null)
        bind(value, bottomSheet)
        dialog.setContentView(bottomSheet)
        // Expanding on show makes the sheet open at full height instead of its peek height.
        dialog.setOnShowListener { expandBottomSheet(it) }
        dialog.show()
    }

    /**
     * Looks up the material library's bottom sheet container inside the dialog and forces it to
     * the expanded state; the cast assumes that container is a FrameLayout.
     */
    private fun expandBottomSheet(dialogInterface: DialogInterface) {
        val bottomSheet = (dialogInterface as BottomSheetDialog)
            .findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
        BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Maps the percent to a level, then uses that level to pick the colour, the level word and one
     * advice and one risks string. For example, 40 gives level 2 and the third advice and risk
     * strings. The empty else branch is not reached, because getLevelForPercent only returns 0 to
     * 3.
     */
    private fun bindArrhythmiaDetail(properties: Int, dialogView: View) {
        val level = getLevelForPercent(properties)
        dialogView.findViewById<TextView>(R.id.bsIgTitle).text = getString(R.string.cardiolyse_arrhythmia)

        val levelView = dialogView.findViewById<TextView>(R.id.bsIgLevel)
        levelView.text = getArrhythmiaLevelText(level)
        levelView.setTextColor(getLevelColor(level))

        dialogView.findViewById<TextView>(R.id.bsIgInfo).text = getString(R.string.cardiolyse_arrhythmia_description)
        dialogView.findViewById<TextView>(R.id.bsIgAdvice).text = when (level) {
            0 -> getString(R.string.cardiolyse_arrhythmia_advice_0)
            1 -> getString(R.string.cardiolyse_arrhythmia_advice_1)
            2 -> getString(R.string.cardiolyse_arrhythmia_advice_2)
            3 -> getString(R.string.cardiolyse_arrhythmia_advice_3)
            else -> ""
        }

        dialogView.findViewById<TextView>(R.id.bsIgRisks).text = when (level) {
            0 -> getString(R.string.cardiolyse_arrhythmia_risks_0)
            1 -> getString(R.string.cardiolyse_arrhythmia_risks_1)
            2 -> getString(R.string.cardiolyse_arrhythmia_risks_2)
            3 -> getString(R.string.cardiolyse_arrhythmia_risks_3)
            else -> ""
        }
    }

    /**
     * Same layout as the arrhythmia sheet, filled with the emotional description, advice and risks
     * and the disorder-level wording.
     */
    private fun bindEmotionalDetail(properties: Int, dialogView: View) {
        val level = getLevelForPercent(properties)
        dialogView.findViewById<TextView>(R.id.bsIgTitle).text = getString(R.string.cardiolyse_emotional)

        val levelView = dialogView.findViewById<TextView>(R.id.bsIgLevel)
        levelView.text = getEmotionalLevelText(level)
        levelView.setTextColor(getLevelColor(level))

        dialogView.findViewById<TextView>(R.id.bsIgInfo).text = getString(R.string.cardiolyse_emotional_description)
        dialogView.findViewById<TextView>(R.id.bsIgAdvice).text = when (level) {
            0 -> getString(R.string.cardiolyse_emotional_advice_0)
            1 -> getString(R.string.cardiolyse_emotional_advice_1)
            2 -> getString(R.string.cardiolyse_emotional_advice_2)
            3 -> getString(R.string.cardiolyse_emotional_advice_3)
            else -> ""
        }

        dialogView.findViewById<TextView>(R.id.bsIgRisks).text = when (level) {
            0 -> getString(R.string.cardiolyse_emotional_risks_0)
            1 -> getString(R.string.cardiolyse_emotional_risks_1)
            2 -> getString(R.string.cardiolyse_emotional_risks_2)
            3 -> getString(R.string.cardiolyse_emotional_risks_3)
            else -> ""
        }
    }

    /**
     * Same layout as the arrhythmia sheet, filled with the heart-risk strings; its level word runs
     * from very low to high as the level goes from 0 to 3.
     */
    private fun bindHeartRiskDetail(properties: Int, dialogView: View) {
        val level = getLevelForPercent(properties)
        dialogView.findViewById<TextView>(R.id.bsIgTitle).text = getString(R.string.cardiolyse_heart_risk)

        val levelView = dialogView.findViewById<TextView>(R.id.bsIgLevel)
        levelView.text = getHeartRiskLevelText(level)
        levelView.setTextColor(getLevelColor(level))

        dialogView.findViewById<TextView>(R.id.bsIgInfo).text = getString(R.string.cardiolyse_heart_risk_description)
        dialogView.findViewById<TextView>(R.id.bsIgAdvice).text = when (level) {
            0 -> getString(R.string.cardiolyse_heart_risk_advice_0)
            1 -> getString(R.string.cardiolyse_heart_risk_advice_1)
            2 -> getString(R.string.cardiolyse_heart_risk_advice_2)
            3 -> getString(R.string.cardiolyse_heart_risk_advice_3)
            else -> ""
        }

        dialogView.findViewById<TextView>(R.id.bsIgRisks).text = when (level) {
            0 -> getString(R.string.cardiolyse_heart_risk_risks_0)
            1 -> getString(R.string.cardiolyse_heart_risk_risks_1)
            2 -> getString(R.string.cardiolyse_heart_risk_risks_2)
            3 -> getString(R.string.cardiolyse_heart_risk_risks_3)
            else -> ""
        }
    }

    /**
     * Same layout, filled with the myocardium strings and the normal, mild, moderate and
     * significant wording.
     */
    private fun bindMyocardiumDetail(properties: Int, dialogView: View) {
        val level = getLevelForPercent(properties)
        dialogView.findViewById<TextView>(R.id.bsIgTitle).text = getString(R.string.cardiolyse_myocardium)

        val levelView = dialogView.findViewById<TextView>(R.id.bsIgLevel)
        levelView.text = getNormalLevelText(level)
        levelView.setTextColor(getLevelColor(level))

        dialogView.findViewById<TextView>(R.id.bsIgInfo).text = getString(R.string.cardiolyse_myocardium_description)
        dialogView.findViewById<TextView>(R.id.bsIgAdvice).text = when (level) {
            0 -> getString(R.string.cardiolyse_myocardium_advice_0)
            1 -> getString(R.string.cardiolyse_myocardium_advice_1)
            2 -> getString(R.string.cardiolyse_myocardium_advice_2)
            3 -> getString(R.string.cardiolyse_myocardium_advice_3)
            else -> ""
        }

        dialogView.findViewById<TextView>(R.id.bsIgRisks).text = when (level) {
            0 -> getString(R.string.cardiolyse_myocardium_risks_0)
            1 -> getString(R.string.cardiolyse_myocardium_risks_1)
            2 -> getString(R.string.cardiolyse_myocardium_risks_2)
            3 -> getString(R.string.cardiolyse_myocardium_risks_3)
            else -> ""
        }
    }

    /**
     * Same layout, filled with the overall score strings and the normal-level wording.
     */
    private fun bindOverallDetail(properties: Int, dialogView: View) {
        val level = getLevelForPercent(properties)
        dialogView.findViewById<TextView>(R.id.bsIgTitle).text = getString(R.string.cardiolyse_overall)

        val levelView = dialogView.findViewById<TextView>(R.id.bsIgLevel)
        levelView.text = getNormalLevelText(level)
        levelView.setTextColor(getLevelColor(level))

        dialogView.findViewById<TextView>(R.id.bsIgInfo).text = getString(R.string.cardiolyse_overall_description)
        dialogView.findViewById<TextView>(R.id.bsIgAdvice).text = when (level) {
            0 -> getString(R.string.cardiolyse_overall_advice_0)
            1 -> getString(R.string.cardiolyse_overall_advice_1)
            2 -> getString(R.string.cardiolyse_overall_advice_2)
            3 -> getString(R.string.cardiolyse_overall_advice_3)
            else -> ""
        }

        dialogView.findViewById<TextView>(R.id.bsIgRisks).text = when (level) {
            0 -> getString(R.string.cardiolyse_overall_risks_0)
            1 -> getString(R.string.cardiolyse_overall_risks_1)
            2 -> getString(R.string.cardiolyse_overall_risks_2)
            3 -> getString(R.string.cardiolyse_overall_risks_3)
            else -> ""
        }
    }

    /**
     * Same layout, filled with the stamina strings and the normal-level wording.
     */
    private fun bindStaminaDetail(properties: Int, dialogView: View) {
        val level = getLevelForPercent(properties)
        dialogView.findViewById<TextView>(R.id.bsIgTitle).text = getString(R.string.cardiolyse_stamina)

        val levelView = dialogView.findViewById<TextView>(R.id.bsIgLevel)
        levelView.text = getNormalLevelText(level)
        levelView.setTextColor(getLevelColor(level))

        dialogView.findViewById<TextView>(R.id.bsIgInfo).text = getString(R.string.cardiolyse_stamina_description)
        dialogView.findViewById<TextView>(R.id.bsIgAdvice).text = when (level) {
            0 -> getString(R.string.cardiolyse_stamina_advice_0)
            1 -> getString(R.string.cardiolyse_stamina_advice_1)
            2 -> getString(R.string.cardiolyse_stamina_advice_2)
            3 -> getString(R.string.cardiolyse_stamina_advice_3)
            else -> ""
        }

        dialogView.findViewById<TextView>(R.id.bsIgRisks).text = when (level) {
            0 -> getString(R.string.cardiolyse_stamina_risks_0)
            1 -> getString(R.string.cardiolyse_stamina_risks_1)
            2 -> getString(R.string.cardiolyse_stamina_risks_2)
            3 -> getString(R.string.cardiolyse_stamina_risks_3)
            else -> ""
        }
    }

    /**
     * Uses the stress thresholds instead of percent ones, and hides four views of the sheet,
     * including the advice and risks text, so only the title, level and description stay.
     */
    private fun bindStressDetail(properties: Int, dialogView: View) {
        val level = getStressLevel(properties)
        dialogView.findViewById<TextView>(R.id.bsIgTitle).text = getString(R.string.cardiolyse_stress)

        val levelView = dialogView.findViewById<TextView>(R.id.bsIgLevel)
        levelView.text = getEmotionalLevelText(level)
        levelView.setTextColor(getLevelColor(level))

        dialogView.findViewById<TextView>(R.id.bsIgInfo).text = getString(R.string.cardiolyse_stress_description)
        dialogView.findViewById<TextView>(R.id.bsIgText2).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.bsIgAdvice).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.bsIgText3).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.bsIgRisks).visibility = View.GONE
    }


    /**
     * Wires the toolbar, views, tables and pager first, then chooses the data source from the
     * intent, because every data path writes into those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cardiolyse)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        // The custom titleTextView replaces the default toolbar title, so the built-in title is
        // turned off.
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        titleTextView = findViewById(R.id.titleTextView)

        // The nullable lookup attaches the cancel listener only when the layout contains this
        // button.
        findViewById<Button?>(R.id.cancel_upload)?.run {
            setOnClickListener { cancelUpload(it) }
        }

        uploadProgressLayout = findViewById(R.id.uploadProgressLayout)
        resultLayout = findViewById<ViewGroup>(R.id.resultLayout).apply {
            visibility = View.INVISIBLE
        }
        registrationTextView = findViewById(R.id.registrationTextView)
        dataLayout = findViewById(R.id.dataLayout)
        emptyView = findViewById(R.id.emptyView)

        // The span lookup returns 1 at every position, so cells simply fill three per row in
        // adapter order.
        findViewById<RecyclerView>(R.id.minnesota_table).run {
            // Nested scrolling is off so that these tables scroll together with their enclosing
            // container instead of on their own.
            isNestedScrollingEnabled = false
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            val gridLayoutManager = GridLayoutManager(context, 3)
            gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (position % 3) {
                        0 -> 1
                        1 -> 1
                        2 -> 1
                        else -> 1
                    }
                }
            })
            layoutManager = gridLayoutManager

            adapter = minnesotaAdapter
        }

        // Same three-cell grid as the minnesota table, fed by the syndromic list.
        findViewById<RecyclerView>(R.id.syndromic_table).run {
            isNestedScrollingEnabled = false
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            val gridLayoutManager = GridLayoutManager(context, 3)
            gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (position % 3) {
                        0 -> 1
                        1 -> 1
                        2 -> 1
                        else -> 1
                    }
                }
            })
            layoutManager = gridLayoutManager

            adapter = syndromicAdapter
        }

        // A plain vertical list of the eight summary rows.
        findViewById<RecyclerView>(R.id.results_recycler_view).run {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
            adapter = summaryAdapter
        }

        // Same three-cell grid, used for the interval label and value pairs.
        findViewById<RecyclerView>(R.id.interval_table).run {
            isNestedScrollingEnabled = false
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            val gridLayoutManager = GridLayoutManager(context, 3)
            gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (position % 3) {
                        0 -> 1
                        1 -> 1
                        2 -> 1
                        else -> 1
                    }
                }
            })
            layoutManager = gridLayoutManager

            adapter = intervalAdapter
        }

        // Labels at even positions take 2 of 7 spans and values take 1, so two pairs fill 6 spans
        // and a third pair wraps. With the six QT items, the rows come out as [QT, value, QTc,
        // value] and [QTcf, value].
        findViewById<RecyclerView>(R.id.qt_table).run {
            isNestedScrollingEnabled = false
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            val gridLayoutManager = GridLayoutManager(context, 7)
            gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (position % 7) {
                        0 -> 2
                        1 -> 1
                        2 -> 2
                        3 -> 1
                        4 -> 2
                        5 -> 1
                        6 -> 2
                        else -> 2
                    }
                }
            })
            layoutManager = gridLayoutManager

            adapter = qtAdapter
        }

        // Starts with one span; showResult resets the span count to the number of leads plus one.
        // In this horizontal grid, cells therefore fill each column from top to bottom.
        findViewById<RecyclerView>(R.id.amplitudes_table).run {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)
            adapter = amplitudeAdapter
        }

        // The pages are views already in the layout, looked up by id within the pager instead of
        // being inflated. instantiateItem returns them without adding them, and destroyItem does
        // nothing, so neither page is ever removed.
        findViewById<ViewPager>(R.id.viewPager).run {
            val pages = intArrayOf(R.id.titleHrv, R.id.titleFrequency)
            // With two pages, this limit keeps both pages attached at all times.
            offscreenPageLimit = 2
            adapter = object : PagerAdapter() {
                override fun getCount(): Int = pages.size

                override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

                override fun instantiateItem(container: ViewGroup, position: Int): Any =
                    findViewById<View>(pages[position])

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {}

                // Tab labels come from each page view's contentDescription.
                override fun getPageTitle(position: Int): CharSequence? =
                    findViewById<View>(pages[position]).contentDescription
            }
            // Qualified with the activity because inside run the receiver is the ViewPager.
            this@CardiolyseActivity.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(this)
        }

        // Uses the same seven-span label and value pattern as the QT table.
        findViewById<RecyclerView>(R.id.hrv_table_rr).run {
            isNestedScrollingEnabled = false
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            val gridLayoutManager = GridLayoutManager(context, 7)
            gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (position % 7) {
                        0 -> 2
                        1 -> 1
                        2 -> 2
                        3 -> 1
                        4 -> 2
                        5 -> 1
                        6 -> 2
                        else -> 2
                    }
                }
            })
            layoutManager = gridLayoutManager

            adapter = hrvRrAdapter
        }

        // Same seven-span pattern, used for the heart-rate pairs.
        findViewById<RecyclerView>(R.id.hrv_table_pulse).run {
            isNestedScrollingEnabled = false
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            val gridLayoutManager = GridLayoutManager(context, 7)
            gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (position % 7) {
                        0 -> 2
                        1 -> 1
                        2 -> 2
                        3 -> 1
                        4 -> 2
                        5 -> 1
                        6 -> 2
                        else -> 2
                    }
                }
            })
            layoutManager = gridLayoutManager

            adapter = hrvHeartRateAdapter
        }

        findViewById<RecyclerView>(R.id.frequency_table).run {
            isNestedScrollingEnabled = false
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            // Four columns hold the band name followed by its ms, percent and nu cells.
            layoutManager = GridLayoutManager(context, 4)
            adapter = frequencyAdapter
        }

        val intent = intent
        val extras = intent.extras

        // A non-empty file name takes priority, and every other extra is then ignored.
        val localFileName = extras?.getString("FILE_NAME")
        if (localFileName != null && !TextUtils.isEmpty(localFileName)) {
            openFileByName(localFileName)
        } else {
            archiveUri = intent.data
            archiveUri?.run {
                // Any URI from a different authority is discarded, which forces single-record
                // mode.
                if (!TextUtils.equals(host, "com.dalvevan.telecardian.provider.Archive")) {
                    archiveUri = null
                }
            }
            sortOrder = extras?.getString("SORT_ORDER")
            selection = extras?.getString("SELECTION")
            selectionArgs = extras?.getStringArray("SELECTION_ARGS")

            // The fallback applies only when there are no extras; a missing key inside existing
            // extras yields getLong's default of 0.
            recId = extras?.getLong("REC_ID") ?: recId
            Log.e(TAG, "recId $recId")

            Log.e(TAG, "containsKey ${extras?.containsKey("REC_ID")}")

            // The -1 fallback applies only when there are no extras; a missing key yields getInt's
            // default of 0.
            position = extras?.getInt("POSITION") ?: -1
            awaitUpload = extras?.getBoolean("AWAIT") ?: false

            // In await mode, the header and any results already stored are shown right away, and
            // the upload progress view stays up until the service reports completion.
            if (awaitUpload && recId != -1L) {
                showUploadProgress()
                showResultForRecordAndLoad(recId)
            } else {
                uploadProgressLayout.visibility = View.GONE
                // Without a valid archive URI or position, only the single record is shown, with
                // no cursor for navigation.
                if (archiveUri == null || position < 0) {
                    showResultForRecordAndLoad(recId)
                } else {
                    // Loader id 1 is the only id the callbacks in this class handle.
                    LoaderManager.getInstance(this).initLoader(1, null, this)
                }
            }
        }
    }

    /**
     * Only reached after onCreate has kept a non-null archiveUri, so the non-null assertion holds
     * there.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        return CursorLoader(
            this, archiveUri!!,
            PROJECTION, selection, selectionArgs, sortOrder
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        handleLoadFinished(loader, data)
    }

    /**
     * Clamps the position to the last row; for example, 5 rows and position 7 give 4. The row's
     * _id must equal recId before the record is shown. On a mismatch, or with 0 rows (position -1,
     * so moveToPosition fails), the cursor is dropped and no record is shown from it.
     */
    fun handleLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        Log.e(TAG, "onLoadFinished ${loader.id} $data")
        if (loader.id == 1) {
            cursor = data
            if (data != null) {
                if (position >= data.count) {
                    position = data.count - 1
                }
                val moved = data.moveToPosition(position)
                val id = if (moved) {
                    Log.e(TAG, "RECORD_URI_LOADER moveToFirst")
                    data.getInt(data.getColumnIndex("_id"))
                } else {
                    0
                }
                if (moved && id.toLong() == recId) {
                    refreshOptionsMenu()
                    openRecordAt(position)
                } else {
                    Log.e(TAG, "id != recId")
                    cursor = null
                    refreshOptionsMenu()
                }
            }
        }
    }

    /**
     * The loader owns the cursor and is releasing it, so the reference must not be used again.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == 1) {
            cursor = null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cardiolyse, menu)
        return true
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Returns true for every item, including those passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()

            R.id.action_upload_send -> {
                sendRecordsToUpload()
            }

            R.id.action_view_signal -> {
                openRecViewActivity(false)
            }

            R.id.action_view_details -> {
                openRecViewActivity(true)
            }

            R.id.menu_disclaimer -> {
                startActivity(Intent(this, ProcessingDisclaimerActivity::class.java))
            }

            R.id.menu_next -> moveToNextRecord()
            R.id.menu_previous -> moveToPreviousRecord()

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Runs after refreshOptionsMenu invalidates the menu; disabled arrows stay visible but dimmed,
     * with an alpha of 100 out of 255.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.menu_next)?.run {
            isEnabled = hasNext()
            icon?.run {
                alpha = if (isEnabled) 255 else 100
            }
        }

        menu.findItem(R.id.menu_previous)?.run {
            isEnabled = hasPrevious()
            icon?.run {
                alpha = if (isEnabled) 255 else 100
            }
        }

        return true
    }

    /**
     * Unbinds on every stop, so progress messages stop arriving while the activity is not visible.
     */
    override fun onStop() {
        super.onStop()
        Log.e(TAG, "onStop")
        if (serviceBound) {
            unbindService(connection)
            serviceBound = false
        }
    }

    private fun refreshOptionsMenu() {
        invalidateOptionsMenu()
    }

    /**
     * True unless a cursor exists and sits on its last row; a null cursor therefore leaves the
     * arrow enabled.
     */
    fun hasNext(): Boolean {
        return !(cursor?.isLast ?: false)
    }

    fun hasPrevious(): Boolean {
        return !(cursor?.isFirst ?: false)
    }

    /**
     * Resolves the level's colour resource to a colour value through the base class's
     * activityContext.
     */
    fun getLevelColor(level: Int): Int {
        return ContextCompat.getColor(activityContext, getLevelColorRes(level))
    }

    /**
     * The bounds are inclusive: 120 gives 0, 121 and 250 give 1, 400 gives 2 and 401 gives 3.
     */
    fun getStressLevel(stress: Int): Int {
        return when {
            stress <= 120 -> 0
            stress <= 250 -> 1
            stress <= 400 -> 2
            else -> 3
        }
    }


    /**
     * Signals are sorted by key so the channel order is stable, and signals without data are
     * skipped. The first sorted signal sets the mode, with a lead code above 20 giving 2 and
     * otherwise 1, along with its sample rate and a fixed gain. With null or empty signals, the
     * processor is returned untouched.
     */
    fun loadSignalData(dataProcessor: BufDataProcessor, ecgParameters: EcgParameters?): SignalDataProcessor {
        ecgParameters?.signals?.let {
            val sorted: Map<String, EcgParameters.Signal> =
                it.toList().sortedBy { signal -> signal.first }.toMap(LinkedHashMap())
            if (sorted.isNotEmpty()) {
                dataProcessor.getChannelData().clear()
                sorted.values.forEach { signal ->
                    signal.data?.let { data ->
                        dataProcessor.getChannelData().add(data.toIntArray())
                    }
                }
                sorted.values
                    .first()
                    .run {
                        // The non-null assertion throws if the first signal has no lead code.
                        val channelMode = if (leadCode!! > 20) 2 else 1
                        dataProcessor.setChannelMode(channelMode)
                        dataProcessor.setSampleRate(sampleRate.toInt())
                        dataProcessor.setGain(1000f)
                    }
            }
        }
        return dataProcessor
    }

    /**
     * Closes this screen before opening the signal view, passing along the id, position, URI and
     * query so that the signal view can rebuild the same record list.
     */
    private fun openRecViewActivity(showDetailedView: Boolean) {
        finish()

        val intent = Intent(this@CardiolyseActivity, RecViewActivity::class.java).apply {
            putExtra("MODE", 0)
            putExtra("REC_ID", recId)
            putExtra("POSITION", position)
            // The file name is passed only when the position is 0 or below.
            if (position <= 0) {
                putExtra("FILE_NAME", fileName)
            }

            data = archiveUri
            putExtra("SELECTION", selection)
            putExtra("SELECTION_ARGS", selectionArgs)
            putExtra("SORT_ORDER", sortOrder)

            putExtra("SHOW_DETAILED_VIEW", showDetailedView)
        }
        startActivity(intent)
    }

    /**
     * Queues only the current record, with send type 8, and then switches to progress mode, which
     * also binds the service to receive updates.
     */
    private fun sendRecordsToUpload() {
        val uploadIntent = Intent(this@CardiolyseActivity, UploadService::class.java)
        uploadIntent.putExtra("SEND_TYPE", 8)
        uploadIntent.putExtra("UPLOAD_RECS", longArrayOf(recId))
        startService(uploadIntent)
        showUploadProgress()
    }


    /**
     * Level words for arrhythmia; any value outside 0 to 3 gives an empty string.
     */
    private fun getArrhythmiaLevelText(level: Int): String {
        return when (level) {
            0 -> getString(R.string.cardiolyse_absent)
            1 -> getString(R.string.cardiolyse_slightly)
            2 -> getString(R.string.cardiolyse_mild)
            3 -> getString(R.string.cardiolyse_significant)
            else -> ""
        }
    }

    /**
     * Level words shared by the overall, stamina and myocardium sheets.
     */
    private fun getNormalLevelText(level: Int): String {
        return when (level) {
            0 -> getString(R.string.cardiolyse_normal)
            1 -> getString(R.string.cardiolyse_mild)
            2 -> getString(R.string.cardiolyse_moderate)
            3 -> getString(R.string.cardiolyse_significant)
            else -> ""
        }
    }

    /**
     * Disorder-level words, shared by the emotional and stress rows.
     */
    private fun getEmotionalLevelText(level: Int): String {
        return when (level) {
            0 -> getString(R.string.cardiolyse_normal_disorder)
            1 -> getString(R.string.cardiolyse_mild_disorder)
            2 -> getString(R.string.cardiolyse_moderate_disorder)
            3 -> getString(R.string.cardiolyse_significant_disorder)
            else -> ""
        }
    }

    private fun getHeartRiskLevelText(level: Int): String {
        return when (level) {
            0 -> getString(R.string.cardiolyse_very_low)
            1 -> getString(R.string.cardiolyse_low)
            2 -> getString(R.string.cardiolyse_medium)
            3 -> getString(R.string.cardiolyse_high)
            else -> ""
        }
    }

    /**
     * Asks the service to cancel and closes this screen without waiting for a reply.
     */
    private fun cancelUpload(view: View) {
        val uploadIntent = Intent(this@CardiolyseActivity, UploadService::class.java)
        uploadIntent.putExtra("CANCEL_UPLOAD", true)
        startService(uploadIntent)
        finish()
    }

    /**
     * uploading is set first so that showResult ignores null parameters until the upload finishes.
     * The header is refreshed from the database, and the results are hidden behind the progress
     * view.
     */
    fun showUploadProgress() {
        uploading = true
        loadRecordCursor(recId)
        uploadProgressLayout.visibility = View.VISIBLE
        resultLayout.visibility = View.INVISIBLE
        dataLayout.visibility = View.INVISIBLE

        bindUploadService()
    }

    private fun bindUploadService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the returned flag records
        // whether binding began.
        serviceBound = bindService(Intent(this, UploadService::class.java), connection, BIND_AUTO_CREATE)
    }

    /**
     * The cast to LocalBinder works only when the service runs in this process and returns that
     * binder.
     */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.e(TAG, "onServiceConnected")
            val binder = service as UploadService.LocalBinder
            uploadService = binder.getService()
            Log.e(TAG, "registerHandler")
            // The handler is registered for recId only; the returned flag is logged and not
            // otherwise used.
            val progress: Boolean =
                uploadService?.registerHandler(messageCallback, recId) ?: false
            Log.e(TAG, "progress $progress")
            // serviceBound is already set when the bind starts, so onStop unbinds even before
            // this has run.
            serviceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Log.e(TAG, "onServiceDisconnected")
            // Losing the service ends the wait, so whatever results are stored get shown unless
            // the activity is paused.
            uploading = false
            if (!paused) {
                showResultForRecord(recId)
            }
            serviceBound = false
        }
    }

    /**
     * Only messages with what 101 are handled; arg2 equal to 2 ends the wait and reloads the
     * results, and arg1 is only logged.
     */
    private fun onUploadProgress(msg: Message) {
        if (msg.what == 101) {
            Log.e(TAG, "progress " + msg.arg1 + " " + msg.arg2)
            if (msg.arg2 == 2 && !paused) {
                uploading = false
                showResultForRecord(recId)
            }
        }
    }


    /**
     * Reads the stored parameters for recId with the fixed argument 2, then renders them; null
     * results lead to the empty view unless an upload is pending.
     */
    private fun showResultForRecord(recId: Long) {
        val parameters = EcgParametersUtils.loadFromRecordFile(this, recId, 2)
        showResult(parameters)
    }

    /**
     * Refreshes the header from the database before loading the results for the same id.
     */
    fun showResultForRecordAndLoad(recId: Long) {
        loadRecordCursor(recId)
        showResultForRecord(recId)
    }

    /**
     * A one-off query separate from the navigation cursor: only the first row is read, it updates
     * the header and recId, and the cursor is closed right after.
     */
    private fun loadRecordCursor(recId: Long) {
        val cursor = contentResolver.query(
            Archive.Invs.CONTENT_URI,
            PROJECTION,
            "records._id=?",
            arrayOf(recId.toString()),
            null
        )
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                showCursorRecord(cursor)
            }
        }
        cursor?.close()
    }

    private fun showResult(parameters: EcgParameters?) {
        Log.e(TAG, "showResult $parameters")
        // While an upload is pending, missing parameters leave the progress view in place instead
        // of showing the empty state.
        if (uploading && parameters == null)
            return

        uploadProgressLayout.visibility = View.GONE
        resultLayout.visibility = View.VISIBLE

        dataLayout.visibility = if (parameters == null) View.GONE else View.VISIBLE
        emptyView.visibility = if (parameters == null) View.VISIBLE else View.GONE

        val signalProcessor = loadSignalData(dataProcessor, parameters)
        val channelNoData = findViewById<TextView>(R.id.channel_no_data)
        // With no channels loaded, the no-data label replaces the signal view.
        channelNoData.visibility = if (signalProcessor.channelCount == 0) View.VISIBLE else View.GONE

        val signalView = findViewById<RecViewCardiolyse>(R.id.data_view)
        signalView.visibility = if (signalProcessor.channelCount == 0) View.GONE else View.VISIBLE

        signalView.setSensitivity(10f)
        // The drawn length follows the processor's total sample count.
        signalView.setLengthTimeCount(signalProcessor.sampleTotal)
        signalView.setEcgDataProcessor(signalProcessor)


        // A null summary empties the summary list.
        summaryAdapter.setSummary(parameters?.summary)
        summaryAdapter.notifyDataSetChanged()

        // Two heading cells, then two cells per minnesota code: "group, code" and the inference
        // name, or "-" when no name is found.
        minnesotaItems.clear()
        minnesotaItems.run {
            add(TableItem(getString(R.string.section), 1))
            add(TableItem(getString(R.string.description), 1))
        }
        parameters?.gpimxInference?.let {
            it.minnesota_codes?.forEach { inference ->
                minnesotaItems.add(
                    TableItem(
                        String.format(
                            "%s, %s",
                            GpimxInferenceUtils.getGroupName(this, inference.code),
                            inference.code
                        )
                    )
                )
                val name = GpimxInferenceUtils.getNameForInference(this, inference.code, inference.site)
                minnesotaItems.add(TableItem(name ?: "-"))
            }
        }
        minnesotaAdapter.notifyDataSetChanged()

        syndromicItems.clear()
        syndromicItems.run {
            add(TableItem(getString(R.string.id), 1))
            add(TableItem(getString(R.string.description), 1))
        }
        parameters?.gpimxInference?.let {
            // The elvis branch fires only for a null code, since add returns true; a present code
            // is printed after toInt.
            it.syndromic_codes?.forEach { inference ->
                inference.code?.let { code ->
                    syndromicItems.add(TableItem(code.toInt().toString()))
                } ?: syndromicItems.add(TableItem("-"))
                // The detail lookup runs even when the code is null, and a null detail shows "-".
                val detail = GpimxInferenceUtils.getDetailForCode(this, inference.code)
                syndromicItems.add(TableItem(detail ?: "-"))
            }
        }
        syndromicAdapter.notifyDataSetChanged()

        // Shows up to four fraction digits and drops trailing zeros; for example, 12.5 shows as
        // "12.5" and 3.0 as "3".
        val decimalFormat = DecimalFormat("#.####")
        intervalItems.clear()
        intervalItems.run {
            // Label and value pairs; each missing value becomes a right-aligned "-".
            add(TableItem(getString(R.string.qrs_duration)))
            add(
                parameters?.timeParameters?.qrsWidth?.let {
                    // toInt drops any fractional part before the value goes into the d_ms format.
                    TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                } ?: TableItem("-", 1, Gravity.END)
            )
            add(TableItem(getString(R.string.pr_interval)))
            add(
                parameters?.timeParameters?.pr?.let {
                    TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                } ?: TableItem("-", 1, Gravity.END)
            )

            add(TableItem(getString(R.string.p_interval)))
            add(
                parameters?.timeParameters?.pp?.let {
                    TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                } ?: TableItem("-", 1, Gravity.END)
            )

            add(TableItem(getString(R.string.qrs_axis)))
            add(
                parameters?.timeParameters?.axisAngle?.let {
                    // The axis angle gets a degree sign instead of a millisecond format.
                    TableItem("${it.toInt()}°", 1, Gravity.END)
                } ?: TableItem("–", 1, Gravity.END)
            )
        }
        intervalAdapter.notifyDataSetChanged()

        // Three label and value pairs, laid out by the seven-span grid.
        qtItems.clear()
        qtItems.run {
            add(TableItem(getString(R.string.qt)))
            add(
                parameters?.timeParameters?.qt?.let {
                    TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                } ?: TableItem("-", 1, Gravity.END)
            )

            add(TableItem(getString(R.string.qtc_interval)))
            add(
                parameters?.timeParameters?.qtc?.let {
                    TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                } ?: TableItem("-", 1, Gravity.END)
            )

            add(TableItem(getString(R.string.qtcf_interval)))
            add(
                parameters?.timeParameters?.qtcf?.let {
                    TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                } ?: TableItem("-", 1, Gravity.END)
            )
        }
        qtAdapter.notifyDataSetChanged()

        (amplitudeAdapter.items as? ArrayList<TableItem>)?.let { aItems ->
            aItems.clear()

            // Leads are sorted by key so that every measurement column lists them in the same
            // order.
            parameters?.amplitudes?.let { amps ->
                val sAmps = amps.toList().sortedBy { i -> i.first }.toMap(LinkedHashMap())
                findViewById<RecyclerView>(R.id.amplitudes_table).apply {
                    (layoutManager as GridLayoutManager).apply {
                        // One heading cell plus one cell per lead fills each column; with 12
                        // leads, every column holds 13 cells. The first column lists the leads,
                        // and each later column holds one measurement.
                        spanCount = sAmps.size + 1
                    }
                }
                // The corner heading of the lead column, using wrap-content sizing.
                aItems.add(
                    TableItem(
                        getString(R.string.cardiolyse_lead),
                        1,
                        Gravity.START or Gravity.TOP,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    )
                )
                // Lead names fill the rest of the first column.
                sAmps.forEach {
                    aItems.add(
                        TableItem(
                            it.value.lead,
                            0,
                            Gravity.START or Gravity.TOP,
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        )
                    )
                }
                // Each block below adds a measurement heading and then one value per lead, in
                // sorted lead order, which forms the next column.
                aItems.add(TableItem(getString(R.string.cardiolyse_p), 1, Gravity.END))
                sAmps.forEach {
                    aItems.add(TableItem(it.value.p.toString(), 0, Gravity.END))
                }
                aItems.add(TableItem(getString(R.string.cardiolyse_q), 1, Gravity.END))
                sAmps.forEach {
                    aItems.add(TableItem(it.value.q.toString(), 0, Gravity.END))
                }
                aItems.add(TableItem(getString(R.string.cardiolyse_r), 1, Gravity.END))
                sAmps.forEach {
                    aItems.add(TableItem(it.value.r.toString(), 0, Gravity.END))
                }
                aItems.add(TableItem(getString(R.string.cardiolyse_s), 1, Gravity.END))
                sAmps.forEach {
                    aItems.add(TableItem(it.value.s.toString(), 0, Gravity.END))
                }
                aItems.add(TableItem(getString(R.string.cardiolyse_t), 1, Gravity.END))
                sAmps.forEach {
                    aItems.add(TableItem(it.value.t.toString(), 0, Gravity.END))
                }
                aItems.add(TableItem(getString(R.string.cardiolyse_j), 1, Gravity.END))
                sAmps.forEach {
                    aItems.add(TableItem(it.value.j.toString(), 0, Gravity.END))
                }
                aItems.add(TableItem(getString(R.string.cardiolyse_j40), 1, Gravity.END))
                sAmps.forEach {
                    aItems.add(TableItem(it.value.j40.toString(), 0, Gravity.END))
                }
                aItems.add(TableItem(getString(R.string.cardiolyse_j80), 1, Gravity.END))
                sAmps.forEach {
                    aItems.add(TableItem(it.value.j80.toString(), 0, Gravity.END))
                }
            }

            amplitudeAdapter.notifyDataSetChanged()
        }

        (hrvRrAdapter.items as? ArrayList<TableItem>)?.let { aItems ->
            aItems.clear()

            // Filled only when parameters exist; otherwise the table stays empty instead of
            // showing dashes.
            parameters?.let {
                aItems.add(TableItem(getString(R.string.average_mrr)))
                aItems.add(
                    parameters.hrvParameters?.averageMrr?.let {
                        TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.mode_nn)))
                aItems.add(
                    parameters.hrvParameters?.modeNn?.let {
                        TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.sdnn)))
                aItems.add(
                    parameters.hrvParameters?.sdnn?.let {
                        TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                // CV uses the decimal format instead of whole milliseconds.
                aItems.add(TableItem(getString(R.string.cv)))
                aItems.add(
                    parameters.hrvParameters?.cv?.let {
                        val v = it.toFloat()
                        TableItem(decimalFormat.format(v), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.iars)))
                aItems.add(
                    parameters.hrvParameters?.iars?.let {
                        // Whole numbers are shown with no unit.
                        TableItem(String.format("%d", it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.stress_index)))
                aItems.add(
                    parameters.hrvParameters?.stressIndex?.let {
                        TableItem(String.format("%d", it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )
            }

            hrvRrAdapter.notifyDataSetChanged()
        }


        (hrvHeartRateAdapter.items as? ArrayList<TableItem>)?.let { aItems ->
            aItems.clear()

            // Heart rates use the bpm format; the last three rows use milliseconds and the decimal
            // format.
            parameters?.let {
                aItems.add(TableItem(getString(R.string.average_hr)))
                aItems.add(
                    parameters.hrvParameters?.averageHr?.let {
                        TableItem(getString(R.string.d_bpm, it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.min_hr)))
                aItems.add(
                    parameters.hrvParameters?.minHr?.let {
                        TableItem(getString(R.string.d_bpm, it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.max_hr)))
                aItems.add(
                    parameters.hrvParameters?.maxHr?.let {
                        TableItem(getString(R.string.d_bpm, it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.sdsd)))
                aItems.add(
                    parameters.hrvParameters?.sdsd?.let {
                        TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.rmssd)))
                aItems.add(
                    parameters.hrvParameters?.rmssd?.let {
                        TableItem(getString(R.string.d_ms, it.toInt()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                aItems.add(TableItem(getString(R.string.pnn50)))
                aItems.add(
                    parameters.hrvParameters?.pnn50?.let {
                        val v = it.toFloat()
                        TableItem(decimalFormat.format(v), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )
            }

            hrvHeartRateAdapter.notifyDataSetChanged()
        }


        (frequencyAdapter.items as? ArrayList<TableItem>)?.let { fItems ->
            fItems.clear()
            // A four-cell heading row, then one row per band: a name followed by three values,
            // matching the four columns.
            parameters?.let {
                fItems.add(TableItem(getString(R.string.frequency_band), 1))
                fItems.add(TableItem(getString(R.string.frequency_power_ms), 1, Gravity.END))
                fItems.add(TableItem(getString(R.string.frequency_power_percent), 1, Gravity.END))
                fItems.add(TableItem(getString(R.string.frequency_power_nu), 1, Gravity.END))

                // Adds the ms, percent and nu cells of one frequency band
                fun addPower(power: EcgParameters.Power?) {
                    fItems.add(
                        power?.powerMs?.let {
                            TableItem(decimalFormat.format(it.toFloat()), 1, Gravity.END)
                        } ?: TableItem("-", 1, Gravity.END)
                    )
                    fItems.add(
                        power?.powerPercent?.let {
                            TableItem(decimalFormat.format(it.toFloat()), 1, Gravity.END)
                        } ?: TableItem("-", 1, Gravity.END)
                    )
                    fItems.add(
                        power?.powerNu?.let {
                            TableItem(decimalFormat.format(it.toFloat()), 1, Gravity.END)
                        } ?: TableItem("-", 1, Gravity.END)
                    )
                }

                fItems.add(TableItem(getString(R.string.frequency_total), 1))
                addPower(parameters.frequency?.total)
                fItems.add(TableItem(getString(R.string.frequency_vlf), 1))
                addPower(parameters.frequency?.vlf)
                fItems.add(TableItem(getString(R.string.frequency_lf), 1))
                addPower(parameters.frequency?.lf)
                fItems.add(TableItem(getString(R.string.frequency_hf), 1))
                addPower(parameters.frequency?.hf)
                fItems.add(TableItem(getString(R.string.frequency_lf_hf), 1))
                addPower(parameters.frequency?.lfhf)
                // The vlf/hf row repeats the addPower layout inline for the vlfhf band.
                fItems.add(TableItem(getString(R.string.frequency_vlf_hf), 1))

                fItems.add(
                    parameters.frequency?.vlfhf?.powerMs?.let {
                        TableItem(decimalFormat.format(it.toFloat()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                fItems.add(
                    parameters.frequency?.vlfhf?.powerPercent?.let {
                        TableItem(decimalFormat.format(it.toFloat()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )

                fItems.add(
                    parameters.frequency?.vlfhf?.powerNu?.let {
                        TableItem(decimalFormat.format(it.toFloat()), 1, Gravity.END)
                    } ?: TableItem("-", 1, Gravity.END)
                )
                // The last band row uses the same three-cell layout.
                fItems.add(TableItem(getString(R.string.frequency_ic), 1))
                addPower(parameters.frequency?.ic)
            }

            frequencyAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The position is advanced before the move; stepping past the last row makes openRecordAt
     * close the activity.
     */
    fun moveToNextRecord() {
        position++
        openRecordAt(position)
    }

    /**
     * Stepping below row 0 makes moveToPosition fail, which closes the activity.
     */
    fun moveToPreviousRecord() {
        position--
        openRecordAt(position)
    }

    /**
     * Reads the _id, file_name, name and registration columns, which must stay in PROJECTION. The
     * registration is parsed by the provider and formatted as medium date and time in the default
     * locale. recId then takes the row's id.
     */
    private fun showCursorRecord(cursor: Cursor) {
        val id = cursor.getInt(cursor.getColumnIndex("_id"))
        fileName = cursor.getString(cursor.getColumnIndex("file_name"))


        val name = cursor.getString(cursor.getColumnIndex("name"))
        titleTextView.text = name ?: ""

        val registration = cursor.getString(cursor.getColumnIndex("registration"))
        val df: DateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.MEDIUM
        )

        val badgeText: String = df.format(ArchiveProvider.parseDate(registration))

        // A differing id is only logged; recId is overwritten either way.
        if (this.recId != id.toLong()) {
            Log.e(TAG, "recId != id")
        }
        recId = id.toLong()
        registrationTextView.text = badgeText
    }

    /**
     * Header values come from the record file itself instead of the database; this path does not
     * touch recId.
     */
    private fun showRecordFile(recordFile: RecordFile) {
        fileName = recordFile.fileName
        val patientInfo = recordFile.patientInfo
        titleTextView.text = patientInfo.name
        val time = recordFile.timestamp
        val df: DateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.MEDIUM
        )
        val badgeText = df.format(time)
        registrationTextView.text = badgeText
    }

    /**
     * Holds the title, value, bar and info icon views of one summary row.
     */
    class CardiolyseResultItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.titleTextView)
        val valueView: TextView = view.findViewById(R.id.valueTextView)
        val progressBar: ProgressBar = view.findViewById(R.id.itemProgressBar)
        val infoIcon: View = view.findViewById(R.id.infoIconImageView)

        companion object {
            // Inflated with attachToRoot false, because RecyclerView attaches the view itself.
            fun create(parent: ViewGroup): CardiolyseResultItemViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cardiolyse_result_list_item, parent, false)
                return CardiolyseResultItemViewHolder(view)
            }
        }
    }

    companion object {
        val TAG: String = CardiolyseActivity::class.java.simpleName
        /**
         * Shared by the loader and the single-record query; showCursorRecord reads four of these
         * columns.
         */
        private val PROJECTION = arrayOf("_id", "name", "file_name", "registration", "new", "sent")

        /**
         * Combines the two mappings; for example, a score of 60 gives level 1 and the yellow
         * colour.
         */
        fun getColorResForScore(score: Int): Int {
            return getLevelColorRes(getLevelForPercent(score))
        }

        /**
         * Level 0 is green, 1 yellow and 2 orange; 3 and any other value fall to red.
         */
        fun getLevelColorRes(level: Int): Int {
            return when (level) {
                0 -> R.color.cardiolyse_green
                1 -> R.color.cardiolyse_yellow
                2 -> R.color.cardiolyse_orange
                else -> R.color.cardiolyse_red
            }
        }

        // Maps a percentage score to a level from 0 (best) to 3 (worst)
        fun getLevelForPercent(percent: Int): Int {
            // The thresholds are inclusive lower bounds: 75 gives 0, 74 gives 1, 25 gives 2, and
            // 24 or any negative score gives 3.
            return when {
                percent >= 75 -> 0
                percent >= 50 -> 1
                percent >= 25 -> 2
                else -> 3
            }
        }
    }
}
