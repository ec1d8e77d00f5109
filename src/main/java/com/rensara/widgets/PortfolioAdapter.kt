/*
 * Shows a searchable list of portfolios as radio-button rows and reports the row the user picks.
 * The full list never changes, while filter swaps in a subset whose names match the query. The
 * selection is kept as an index into the full list, so it survives filtering. Each bound row looks
 * itself up in the full list to decide whether it is checked. A click moves the selection,
 * refreshes the old and new rows, and then calls onPortfolioSelected.
 */
package com.rensara.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.rensara.R

class PortfolioAdapter(
    private val originalPortfolios: List<Portfolio>,
    private val selectedPortfolio: Portfolio?,
    private val onPortfolioSelected: (Portfolio) -> Unit
) : RecyclerView.Adapter<PortfolioAdapter.ViewHolder>() {

    private var filteredPortfolios = originalPortfolios.toList()
    /**
     * Holds -1 when nothing is preselected or the preselected id matches no portfolio.
     */
    private var selectedPos = originalPortfolios.indexOfFirst { it.id == selectedPortfolio?.id }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.widget_config_portfolio_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val p = filteredPortfolios[position]
        holder.bind(p, originalPortfolios.indexOf(p) == selectedPos)
    }

    override fun getItemCount() = filteredPortfolios.size

    fun filter(query: String) {
        // A blank query restores the full list; any other query keeps the names that contain it,
        // ignoring case.
        filteredPortfolios = if (query.isBlank()) originalPortfolios
            else originalPortfolios.filter { it.name.contains(query, ignoreCase = true) }
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameTextView: TextView = itemView.findViewById(R.id.text_item)
        private val radioButton: MaterialRadioButton = itemView.findViewById(R.id.radio_button)

        fun bind(portfolio: Portfolio, isSelected: Boolean) {
            nameTextView.text = portfolio.name
            radioButton.isChecked = isSelected
            // Listeners are set again on every bind because holders are reused for other
            // portfolios.
            itemView.setOnClickListener { selectPortfolio(portfolio) }
            radioButton.setOnClickListener { selectPortfolio(portfolio) }
        }

        private fun selectPortfolio(portfolio: Portfolio) {
            // selectedPos indexes the original list; rows are positioned in the filtered list
            val oldPosition = if (selectedPos >= 0) filteredPortfolios.indexOf(originalPortfolios[selectedPos]) else -1
            selectedPos = originalPortfolios.indexOf(portfolio)
            if (oldPosition >= 0) notifyItemChanged(oldPosition)
            notifyItemChanged(bindingAdapterPosition)
            onPortfolioSelected(portfolio)
        }
    }
}
