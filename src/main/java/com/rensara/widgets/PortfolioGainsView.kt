package com.rensara.widgets

/**
 * Wrapper for portfolio gains view elements through the widget overview.
 */
data class PortfolioGainsView(
    val amount: Double,
    val percent: Double,
    val amountGreenLabel: Int,
    val amountRedLabel: Int,
    val percentGreenLabel: Int,
    val percentRedLabel: Int,
    val amountSmallGreenLabel: Int? = null,
    val amountSmallRedLabel: Int? = null,
    val percentSmallGreenLabel: Int? = null,
    val percentSmallRedLabel: Int? = null
) {

    /**
     * Create all required gain views for the given gain.
     * Each type of gain can be styled differently, depending
     * on the overall gain. If the gain is positive, the positive style will
     * be used, otherwise the negative style will be used.
     *
     * @return list of styled gain items.
     */
    fun toGainViews(): List<GainItem> {
        val items = ArrayList<GainItem>()

        // Zero counts as positive, so a gain of 0 gets the positive style.
        val amountStyle =
            if (amount >= 0) amountGreenLabel
            else amountRedLabel

        // Opposite holds the style not chosen: amount -5 gives style amountRedLabel and opposite
        // amountGreenLabel.
        val amountStyleOpposite =
            if (amount >= 0) amountRedLabel
            else amountGreenLabel

        val percentStyle =
            if (percent >= 0) percentGreenLabel
            else percentRedLabel

        val percentStyleOpposite =
            if (percent >= 0) percentRedLabel
            else percentGreenLabel

        // Item order is fixed: amount, percent, then the optional small amount and small percent.
        // The boolean marks the percent items.
        items.add(GainItem(amount, amountStyle, false, amountStyleOpposite))
        items.add(GainItem(percent, percentStyle, true, percentStyleOpposite))

        // A small variant is added only when its positive style is set.
        if (amountSmallGreenLabel != null) {
            val smallStyle =
                if (amount >= 0) amountSmallGreenLabel
                else amountSmallRedLabel!!

            val smallStyleOpposite =
                if (amount >= 0) amountSmallRedLabel
                else amountSmallGreenLabel

            items.add(GainItem(amount, smallStyle, false, smallStyleOpposite))
        }

        if (percentSmallGreenLabel != null) {
            val smallStyle =
                if (percent >= 0) percentSmallGreenLabel
                else percentSmallRedLabel!!

            val smallStyleOpposite =
                if (percent >= 0) percentSmallRedLabel
                else percentSmallGreenLabel

            items.add(GainItem(percent, smallStyle, true, smallStyleOpposite))
        }

        return items
    }
}
