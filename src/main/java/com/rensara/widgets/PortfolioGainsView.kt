package com.rensara.widgets

/**
 * Wrapper for portfolio gains view elements through the widget overview.
 */
data class PortfolioGainsView(
    val amount: Double,
    val percent: Double,
    val amountPositive: Int,
    val amountNegative: Int,
    val percentPositive: Int,
    val percentNegative: Int,
    val amountPositiveSmall: Int? = null,
    val amountNegativeSmall: Int? = null,
    val percentPositiveSmall: Int? = null,
    val percentNegativeSmall: Int? = null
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
            if (amount >= 0) amountPositive
            else amountNegative

        // Opposite holds the style not chosen: amount -5 gives style amountNegative and opposite
        // amountPositive.
        val amountStyleOpposite =
            if (amount >= 0) amountNegative
            else amountPositive

        val percentStyle =
            if (percent >= 0) percentPositive
            else percentNegative

        val percentStyleOpposite =
            if (percent >= 0) percentNegative
            else percentPositive

        // Item order is fixed: amount, percent, then the optional small amount and small percent.
        // The boolean marks the percent items.
        items.add(GainItem(amount, amountStyle, false, amountStyleOpposite))
        items.add(GainItem(percent, percentStyle, true, percentStyleOpposite))

        // A small variant is added only when its positive style is set.
        if (amountPositiveSmall != null) {
            val smallStyle =
                if (amount >= 0) amountPositiveSmall
                else amountNegativeSmall!!

            val smallStyleOpposite =
                if (amount >= 0) amountNegativeSmall
                else amountPositiveSmall

            items.add(GainItem(amount, smallStyle, false, smallStyleOpposite))
        }

        if (percentPositiveSmall != null) {
            val smallStyle =
                if (percent >= 0) percentPositiveSmall
                else percentNegativeSmall!!

            val smallStyleOpposite =
                if (percent >= 0) percentNegativeSmall
                else percentPositiveSmall

            items.add(GainItem(percent, smallStyle, true, smallStyleOpposite))
        }

        return items
    }
}
