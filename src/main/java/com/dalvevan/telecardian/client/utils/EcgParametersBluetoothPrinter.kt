/*
 * Fills two grid RecyclerViews inside a given view with ECG results: a three-column table of
 * interval values and a per-lead table of wave amplitudes. The single entry point first gives each
 * recycler a TableAdapter and a GridLayoutManager, then appends TableItem cells in reading order
 * and refreshes each adapter once at the end. Both grids size their cells by position alone, so
 * the title must come first and every row must hold one label followed by a fixed number of value
 * cells. Missing values become placeholder dashes rather than being left out, which keeps the rows
 * aligned.
 */
package com.dalvevan.telecardian.client.utils

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.models.EcgParameters

class EcgParametersBluetoothPrinter {

    companion object {

        /**
         * Needs a view holding both paramsRecycler and selectedLeadsRecycler; each lookup is
         * forced with !! and throws if either id is missing.
         */
        @JvmStatic
        fun setEcgParameters(
            context: Context,
            parameters: EcgParameters?,
            view: View
        ) {
            // Returning here skips every lookup, so a null value leaves both grids as they were.
            if (parameters == null) return

            val paramsData = arrayListOf<TableItem>()
            val paramsRecycler = view.findViewById<RecyclerView>(R.id.paramsRecycler)!!
            val paramsAdapter =
                TableAdapter(paramsData, R.layout.recycler_table_cell, false)
            paramsRecycler.apply {
                setHasFixedSize(true)
                // Three spans per row: with the lookup below, a label takes two and its value one,
                // so each label/value pair fills exactly one row.
                val layoutManager =
                    GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
                // Title row spans the whole width, then label (2) / value (1) pairs
                layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Worked example: position 0 is the title and takes all 3 spans; position
                        // 1 (QRS label) gives 1 % 2 = 1, so 2 spans; position 2 (its value) gives
                        // 2 % 2 = 0, so 1 span; every later pair repeats this.
                        return if (position == 0) layoutManager.spanCount
                        else {
                            return when (position % 2) {
                                0 -> 1
                                else -> 2
                            }
                        }
                    }
                })
                adapter = paramsAdapter
                setLayoutManager(layoutManager)
            }

            val selectedLeadsData = arrayListOf<TableItem>()
            val selectedLeadsRecycler =
                view.findViewById<RecyclerView>(R.id.selectedLeadsRecycler)!!
            val selectedLeadsAdapter =
                TableAdapter(
                    selectedLeadsData,
                    R.layout.recycler_table_cell,
                    false
                )
            selectedLeadsRecycler.apply {
                setHasFixedSize(true)
                // Two spans is only a starting value; when amplitudes exist the count is replaced
                // below once the number of leads is known.
                val layoutManager =
                    GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
                adapter = selectedLeadsAdapter
                setLayoutManager(layoutManager)
            }

            // The title must land at index 0, because the span lookup gives only that position the
            // full width.
            paramsData.clear()
            val intervals = context.getString(R.string.intervals)
            paramsData.add(
                TableItem(
                    intervals,
                    Typeface.BOLD,
                    Gravity.TOP or Gravity.START, null, null, true
                )
            )
            val qrs = context.getString(R.string.qrs_ms)
            paramsData.add(TableItem(qrs))
            // Each time value follows one pattern: a label cell, then either the number passed
            // through toInt (a floating 98.7 shows as 98) or a "---" placeholder, so a missing
            // value still fills its cell and the label/value alternation holds.
            val qrsWidth = parameters.timeParameters?.qrsWidth
            if (qrsWidth != null) {
                paramsData.add(
                    TableItem(
                        qrsWidth.toInt().toString(),
                        Typeface.BOLD,
                        Gravity.END
                    )
                )
            } else paramsData.add(
                TableItem(
                    "---",
                    Typeface.BOLD,
                    Gravity.END
                )
            )
            val axis = context.getString(R.string.axis)
            paramsData.add(TableItem(axis))
            val axisAngle = parameters.timeParameters?.axisAngle
            // The axis value gets a degree sign after the whole number, and its placeholder is a
            // single dash instead of three hyphens.
            if (axisAngle != null) {
                paramsData.add(
                    TableItem(
                        "${axisAngle.toInt()}°",
                        Typeface.BOLD,
                        Gravity.END
                    )
                )
            } else paramsData.add(
                TableItem(
                    "–",
                    Typeface.BOLD,
                    Gravity.END
                )
            )
            val pr = context.getString(R.string.pr_ms)
            paramsData.add(TableItem(pr))
            val resultPr = parameters.timeParameters?.pr
            if (resultPr != null) {
                paramsData.add(
                    TableItem(
                        "${resultPr.toInt()}",
                        Typeface.BOLD,
                        Gravity.END
                    )
                )
            } else paramsData.add(
                TableItem(
                    "---",
                    Typeface.BOLD,
                    Gravity.END
                )
            )
            val p = context.getString(R.string.p_ms)
            paramsData.add(TableItem(p))
            // The P row reads the pp field of timeParameters.
            val resultP = parameters.timeParameters?.pp
            if (resultP != null) {
                paramsData.add(
                    TableItem(
                        "${resultP.toInt()}",
                        Typeface.BOLD,
                        Gravity.END
                    )
                )
            } else paramsData.add(
                TableItem(
                    "---",
                    Typeface.BOLD,
                    Gravity.END
                )
            )
            val qt = context.getString(R.string.qt_ms)
            paramsData.add(TableItem(qt))
            val resultQt = parameters.timeParameters?.qt
            if (resultQt != null) {
                paramsData.add(
                    TableItem(
                        "${resultQt.toInt()}",
                        Typeface.BOLD,
                        Gravity.END
                    )
                )
            } else paramsData.add(
                TableItem(
                    "---",
                    Typeface.BOLD,
                    Gravity.END
                )
            )
            val qtc = context.getString(R.string.qtc_ms)
            paramsData.add(TableItem(qtc))
            val resultQtc = parameters.timeParameters?.qtc
            if (resultQtc != null) {
                paramsData.add(
                    TableItem(
                        "${resultQtc.toInt()}",
                        Typeface.BOLD,
                        Gravity.END
                    )
                )
            } else paramsData.add(
                TableItem(
                    "---",
                    Typeface.BOLD,
                    Gravity.END
                )
            )
            val qtcf = context.getString(R.string.qtcf_ms)
            paramsData.add(TableItem(qtcf))
            // QTcf is the last pair, so the list ends at 15 cells: the title plus seven
            // label/value pairs.
            val resultQtcf = parameters.timeParameters?.qtcf
            if (resultQtcf != null) {
                paramsData.add(
                    TableItem(
                        "${resultQtcf.toInt()}",
                        Typeface.BOLD,
                        Gravity.END
                    )
                )
            } else paramsData.add(
                TableItem(
                    "---",
                    Typeface.BOLD,
                    Gravity.END
                )
            )
            // The grid learns of all fifteen cells only through this single full refresh.
            paramsAdapter.notifyDataSetChanged()
            // Amplitude rows go into the adapter's own items list; if that list is not an
            // ArrayList the safe cast yields null and this whole block, refresh included, is
            // skipped.
            val selectedLeadsItems = selectedLeadsAdapter.items as? ArrayList<TableItem>
            if (selectedLeadsItems != null) {
                // After clearing, a null amplitude map leaves this grid with no cells, since
                // nothing past the null check runs.
                selectedLeadsItems.clear()
                var selectedLeads = parameters.amplitudes
                if (selectedLeads != null) {
                    // Rebuilds the map in leadCode order; the linked map keeps insertion order, so
                    // every row lists leads in the same sequence and columns line up. Inside
                    // apply, selectedLeads still names the original map, because the assignment
                    // happens only after apply returns.
                    selectedLeads = linkedMapOf<String, EcgParameters.Amplitudes>().apply {
                        selectedLeads
                            .entries
                            .sortedBy { it.value.leadCode }
                            .forEach { this[it.key] = it.value }
                    }
                    // Each row: a label cell (4 spans) followed by one value cell (2 spans) per lead
                    (selectedLeadsRecycler.layoutManager as GridLayoutManager).apply {
                        // Worked example: with 3 leads the count is 3 * 2 + 4 = 10, a 4-span label
                        // plus three 2-span values, so each row fills the width once.
                        spanCount = selectedLeads!!.size * 2 + 4
                    }
                    (selectedLeadsRecycler.layoutManager as GridLayoutManager).setSpanSizeLookup(object :
                        GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return if (position == 0) (selectedLeadsRecycler.layoutManager as GridLayoutManager).spanCount
                            else {
                                // Cells after the title form blocks of leads + 1. With 3 leads,
                                // position 1 gives 0 % 4 = 0, so 4 spans for the label; positions
                                // 2 to 4 get 2 spans; position 5 gives 4 % 4 = 0 and starts the
                                // next row. With no leads the divisor is 1, so every label fills
                                // its own 4-span row.
                                return when ((position - 1) % (selectedLeads!!.size + 1)) {
                                    0 -> 4
                                    else -> 2
                                }
                            }
                        }
                    })
                    val amplitudes = context.getString(R.string.amplitudes)
                    selectedLeadsItems.add(
                        TableItem(
                            amplitudes,
                            Typeface.BOLD,
                            Gravity.TOP or Gravity.START, null, null, true
                        )
                    )
                    val lead = context.getString(R.string.cardiolyse_lead)
                    selectedLeadsItems.add(TableItem(lead))
                    // Header row: one non-bold cell per lead holding its lead name, in sorted
                    // order; map is used only to add cells, and its result is discarded.
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.lead,
                                0,
                                Gravity.END
                            )
                        )
                    }
                    val p = context.getString(R.string.cardiolyse_p)
                    selectedLeadsItems.add(TableItem(p))
                    // Each amplitude row repeats this: a label, then one bold cell per lead with
                    // the value's plain toString, not passed through toInt, or "---" when null, so
                    // every row has exactly leads + 1 cells.
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.p?.toString() ?: "---",
                                Typeface.BOLD,
                                Gravity.END
                            )
                        )
                    }
                    val q = context.getString(R.string.cardiolyse_q)
                    selectedLeadsItems.add(TableItem(q))
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.q?.toString() ?: "---",
                                Typeface.BOLD,
                                Gravity.END
                            )
                        )
                    }
                    val r = context.getString(R.string.cardiolyse_r)
                    selectedLeadsItems.add(TableItem(r))
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.r?.toString() ?: "---",
                                Typeface.BOLD,
                                Gravity.END
                            )
                        )
                    }
                    val s = context.getString(R.string.cardiolyse_s)
                    selectedLeadsItems.add(TableItem(s))
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.s?.toString() ?: "---",
                                Typeface.BOLD,
                                Gravity.END
                            )
                        )
                    }
                    val t = context.getString(R.string.cardiolyse_t)
                    selectedLeadsItems.add(TableItem(t))
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.t?.toString() ?: "---",
                                Typeface.BOLD,
                                Gravity.END
                            )
                        )
                    }
                    val j = context.getString(R.string.cardiolyse_j)
                    selectedLeadsItems.add(TableItem(j))
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.j?.toString() ?: "---",
                                Typeface.BOLD,
                                Gravity.END
                            )
                        )
                    }
                    val j40 = context.getString(R.string.cardiolyse_j40)
                    selectedLeadsItems.add(TableItem(j40))
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.j40?.toString() ?: "---",
                                Typeface.BOLD,
                                Gravity.END
                            )
                        )
                    }
                    // J80 is the last row, so the list holds the title plus nine rows of leads + 1
                    // cells; with 3 leads that is 1 + 9 * 4 = 37 cells.
                    val j80 = context.getString(R.string.cardiolyse_j80)
                    selectedLeadsItems.add(TableItem(j80))
                    selectedLeads!!.entries.map {
                        selectedLeadsItems.add(
                            TableItem(
                                it.value.j80?.toString() ?: "---",
                                Typeface.BOLD,
                                Gravity.END
                            )
                        )
                    }
                }
                // Runs whenever the cast succeeded, even for null amplitudes, so the grid also
                // refreshes to its emptied state.
                selectedLeadsAdapter.notifyDataSetChanged()
            }
        }
    }
}
