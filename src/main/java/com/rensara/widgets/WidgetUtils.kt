/*
 * Shared helpers for the portfolio and calendar home-screen widgets. They turn data into text,
 * bitmaps and sizes that RemoteViews can show, and they find, refresh and deep-link widgets
 * through AppWidgetManager. Text helpers take their locale from the DEFAULT_LOCALE resource and
 * format money, signed values and the time left until a payment date. Size helpers combine the
 * widget's option bundle with the real screen size, and dpToPx feeds the pixel sizes of the price
 * chart, which is drawn into an offscreen bitmap. Errors reach a widget through showMessage, which
 * passes a localized message and null data to that widget's updateAppWidget.
 */
package com.rensara.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Shader
import android.icu.text.RelativeDateTimeFormatter
import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.rensara.R

import java.text.DecimalFormat
import java.text.NumberFormat
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Currency
import java.util.Locale

import kotlin.math.floor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object WidgetUtils {

    /**
     * One IO-bound scope held by this object and shared by all callers; nothing here cancels it,
     * so work launched in it is not tied to any widget's lifetime.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Grouped thousands and exactly two decimals with the default locale's symbols, e.g. 1234.5
     * becomes "1,234.50" under an English locale.
     */
    val decimalFormat = DecimalFormat("#,##0.00")

    private val RU = Locale("ru")
    private val EN = Locale("en")

    fun getErrorString(context: Context, messageType: ErrorMessage): String {
        return when (messageType) {
            ErrorMessage.SERVER_ERROR -> context.getString(R.string.server_error)
            ErrorMessage.NETWORK_ERROR -> context.getString(R.string.network_error)
            ErrorMessage.LOGIN -> context.getString(R.string.login_application)
            ErrorMessage.RESTART -> context.getString(R.string.restart_application)
            ErrorMessage.NO_DATA -> context.getString(R.string.no_data)
        }
    }

    fun showMessage(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        messageType: ErrorMessage,
        type: WidgetType? = WidgetType.PORTFOLIO
    ) {
        val message = getErrorString(context, messageType)
        // Only network failures are flagged retryable; server, login, restart and no-data messages
        // are passed as final.
        val isErrorRetryable = messageType == ErrorMessage.NETWORK_ERROR
        // A null type or any other value matches the empty else branch, so nothing is drawn and
        // the message is dropped.
        when(type) {
            WidgetType.PORTFOLIO -> {
                PortfolioWidget.updateAppWidget(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    null,
                    message,
                    isErrorRetryable
                )
            }
            WidgetType.CALENDAR -> {
                CalendarWidget.updateAppWidget(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    null,
                    message,
                    isErrorRetryable
                )
            }

            else -> {}
        }

    }

    fun setVisibility(views: RemoteViews, viewId: Int, isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        views.setViewVisibility(viewId, if (isVisible) View.VISIBLE else View.GONE)
    }

    fun getLocale(context: Context): Locale {
        val langCode = context.getString(R.string.DEFAULT_LOCALE)
        // Any code other than exactly "ru" falls back to English.
        return if (langCode == "ru") RU else EN
    }

    fun getTimeUntilPayment(context: Context, targetDate: String): String {
        val formatter = RelativeDateTimeFormatter.getInstance(
            ULocale(context.getString(R.string.DEFAULT_LOCALE))
        )

        val now = LocalDateTime.now()

        // The target must be an ISO-style yyyy-MM-dd string; it is read as midnight in the system
        // time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", getLocale(context))

        val date = dateFormat.parse(targetDate)
        val target = date?.toInstant()?.atZone(ZoneId.systemDefault())?.toLocalDateTime()

        // Elapsed time, used only by the final fallback branch for dates more than one day in the
        // past.
        val duration = Duration.between(now, target)

        // Calendar-based counts: days compares dates only and months compares first-of-month
        // dates, so they count calendar boundaries crossed rather than elapsed time.
        val days = ChronoUnit.DAYS.between(now.toLocalDate(), target?.toLocalDate())
        val months = ChronoUnit.MONTHS.between(now.withDayOfMonth(1), target?.withDayOfMonth(1))

        // Branches are tried in order, so the first range that matches wins. Examples: 20 days
        // gives 20 / 7.0 = 2.86, truncated to 2 weeks; 100 days gives 100 / 30.0 = 3.33, so 3
        // months; 800 days gives 800 / 365.0 = 2.19, so 2 years.
        var relativeTime = when {
            days == -1L -> formatter.format(
                RelativeDateTimeFormatter.Direction.LAST,
                RelativeDateTimeFormatter.AbsoluteUnit.DAY
            )

            days == 0L -> formatter.format(
                RelativeDateTimeFormatter.Direction.THIS,
                RelativeDateTimeFormatter.AbsoluteUnit.DAY
            )

            days == 1L -> formatter.format(
                RelativeDateTimeFormatter.Direction.NEXT,
                RelativeDateTimeFormatter.AbsoluteUnit.DAY
            )

            days in 2..6 -> formatter.format(
                days.toDouble(),
                RelativeDateTimeFormatter.RelativeDateTimeUnit.DAY
            )

            // Every span from 7 to 13 days is shown as one week, never as a day count.
            days in 7..13 -> formatter.format(1.0, RelativeDateTimeFormatter.RelativeDateTimeUnit.WEEK)

            days in 14..29 -> formatter.format(
                (days / 7.0).toInt().toDouble(),
                RelativeDateTimeFormatter.RelativeDateTimeUnit.WEEK
            )

            (days in 30..60 && months == 0L) -> formatter.format(
                1.0,
                RelativeDateTimeFormatter.RelativeDateTimeUnit.MONTH
            )

            // Uses the NEXT direction with a plural RelativeUnit, so the phrase is always
            // future-tense; 30 to 59 days outside the same month also land here as one month.
            days in 30..364 -> formatter.format(
                (days / 30.0).toInt().toDouble(),
                RelativeDateTimeFormatter.Direction.NEXT,
                RelativeDateTimeFormatter.RelativeUnit.MONTHS
            )

            // Any span from 365 to 729 days reads as a single year.
            days in 365..729 -> formatter.format(
                1.0,
                RelativeDateTimeFormatter.RelativeDateTimeUnit.YEAR
            )

            days >= 730 -> formatter.format(
                (days / 365.0).toInt().toDouble(),
                RelativeDateTimeFormatter.Direction.NEXT,
                RelativeDateTimeFormatter.RelativeUnit.YEARS
            )

            else -> formatter.format(
                duration.toDays().toDouble(),
                RelativeDateTimeFormatter.RelativeDateTimeUnit.DAY
            )
        }

        // Shortens the Russian word for "next" in both of its inflected forms to keep the label
        // compact; under English output these calls change nothing.
        relativeTime = relativeTime.replace("следующей", "след.", false)
        relativeTime = relativeTime.replace("следующем", "след.", false)

        return relativeTime
    }

    /**
     * Пытаемся достать текущий дефолтный курс из json, в случае неудачи берём из локального str.
     *
     * @return код дефолтной валюты
     */
    fun extractCurrency(context: Context, portfolio: JSONObject): String {
        // opt returns null for a missing key, and the safe cast turns a non-string value into
        // null, so both cases fall back to the DEFAULT_CURRENCY resource.
        return portfolio.opt("defaultCurrency") as? String
            ?: context.getString(R.string.DEFAULT_CURRENCY)
    }

    fun createCurrencyFormatter(
        context: Context,
        currencyCode: String
    ): NumberFormat {
        // The number layout, meaning separators and symbol placement, follows the APP_ID resource
        // and not the device locale. The currency itself is set separately below.
        val defaultLocale = if (context.getString(R.string.APP_ID) == "income") Locale("ru", "RU")
        // Формат цены из локального RU
        else Locale.US
        //  Формат цены из локального US

        val defaultCurrency = Currency.getInstance(
            context.getString(R.string.DEFAULT_CURRENCY)
        )

        // An unknown or malformed code makes getInstance throw, and the resource currency is used
        // instead.
        val selectedCurrency = try {
            Currency.getInstance(currencyCode)
        } catch (e: Exception) { defaultCurrency }

        val formatter = NumberFormat.getCurrencyInstance(defaultLocale)
        formatter.currency = selectedCurrency ?: defaultCurrency
        // Fixed at two decimals so every amount lines up, even currencies that normally use none.
        formatter.maximumFractionDigits = 2
        formatter.minimumFractionDigits = 2

        return formatter
    }

    /**
     * Выводит значение со знаком и суффиксом, либо N/A, если значения нет.
     */
    fun configureValue(
        views: RemoteViews,
        viewId: Int,
        value: Double?,
        formatter: NumberFormat,
        suffix: String
    ) {
        // Zero counts as non-negative and gets "+". Negative numbers already carry the formatter's
        // minus sign. Example: 5.2 with suffix "%" becomes "+" plus the formatted 5.2 plus "%".
        val text = value?.let {
            (if (it >= 0.0) "+" else "") + formatter.format(it) + suffix
        } ?: "N/A"
        views.setTextViewText(viewId, text)
    }

    suspend fun loadImageIntoRemoteView(
        context: Context,
        assetUrl: String,
        remoteView: RemoteViews,
        viewId: Int
    ) : Boolean {
        // Glide's submit().get() blocks its thread until the image loads or fails, so it is
        // wrapped in the IO dispatcher. Any failure, from the network or decoding, returns false
        // and leaves the view unchanged.
        return try {
            val bitmap = withContext(Dispatchers.IO) {
                Glide.with(context)
                    .asBitmap()
                    .load(assetUrl)
                    .submit()
                    .get()
            }
            if (bitmap != null) {
                remoteView.setImageViewBitmap(viewId, bitmap)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Отображает буквенную заглушку в качестве лого, когда его нет.
     */
    fun showLogoPlaceholder(item: CalendarItem, itemView: RemoteViews) {
        // Items of type 2 show the first three letters of their name and all other items the first
        // four of their ticker, uppercased; trim removes the padding left when the cut ends on a
        // space.
        val placeholderText = if (item.type == 2) {
            item.name.take(3).uppercase(Locale.getDefault())
        } else {
            item.ticker.take(4).uppercase(Locale.getDefault())
        }.trim()

        // Shows the text and hides the logo image so the two never appear together.
        itemView.setTextViewText(R.id.calendar_item_logo_placeholder, placeholderText)
        itemView.setViewVisibility(R.id.calendar_item_logo_placeholder, View.VISIBLE)
        itemView.setViewVisibility(R.id.calendar_item_logo, View.GONE)
    }

    /**
     * Создаёт картинку с графиком цены по массиву истории цен
     *
     * @param context контекст
     * @param priceData массив цен
     * @param width ширина в dp
     * @param height высота в dp
     */
    fun createPriceHistoryChart(
        context: Context,
        priceData: List<Any>,
        width: Float,
        height: Float
    ): Bitmap {
        // Each element must be a Number, or the cast throws. The width and height parameters are
        // shadowed by their pixel values from here on.
        val prices = priceData.map { (it as Number).toDouble() }
        val width = dpToPx(context, width)
        val height = dpToPx(context, height)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // With zero or one price there is no line to draw, so a transparent bitmap of the full
        // size is returned.
        if (prices.size <= 1) return bitmap

        val priceLineMarginBottom = dpToPx(context, 32f)
        val priceLineMarginTop = dpToPx(context, 5f)

        val chartHeight = height - priceLineMarginBottom - priceLineMarginTop

        val maxPrice = prices.maxOrNull() ?: 0.0
        val minPrice = prices.minOrNull() ?: 0.0
        // A flat series would divide by zero. A range of 1.0 places every point on the bottom of
        // the chart area instead.
        val priceRange = if (maxPrice == minPrice) 1.0 else maxPrice - minPrice

        val line1Color = context.getColor(R.color.chart_color_line_1)
        val line2Color = context.getColor(R.color.chart_color_line_2)
        val line3Color = context.getColor(R.color.chart_color_line_3)
        val line4Color = context.getColor(R.color.chart_color_line_4)

        val chartBackgroundColor = context.getColor(R.color.chart_color_bg)

        // The stroke color runs left to right from transparent line-4 color, through half-opaque
        // line-3 color, to fully opaque line-2 and line-1 colors, so older prices fade out.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, width.toFloat(), 0f,
                intArrayOf(
                    getRgbaColor(line4Color, 0),
                    getRgbaColor(line3Color, 122),
                    getRgbaColor(line2Color, 255),
                    getRgbaColor(line1Color, 255)
                ),
                null,
                Shader.TileMode.CLAMP
            )
            strokeWidth = 7.5f
            style = Paint.Style.STROKE
        }

        // The fill combines two fades multiplied together. One runs horizontally from transparent
        // to opaque line-4 color, and the other runs vertically from transparent at the bottom to
        // 30 of 255 alpha at the top.
        val gradientLine = LinearGradient(
            0f, 0f, width.toFloat(), 0f,
            intArrayOf(
                getRgbaColor(line4Color, 0),
                getRgbaColor(line4Color, 255)
            ),
            null,
            Shader.TileMode.CLAMP
        )

        val gradientBackground = LinearGradient(
            0f, height.toFloat(), 0f, 0f,
            intArrayOf(
                getRgbaColor(chartBackgroundColor, 0),
                getRgbaColor(chartBackgroundColor, (0.12f * 255).toInt())
            ),
            null,
            Shader.TileMode.CLAMP
        )

        val mergedGradient = ComposeShader(gradientLine, gradientBackground, PorterDuff.Mode.MULTIPLY)

        val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = mergedGradient
        }

        val linePath = Path()
        val gradientPath = Path()

        // Points are evenly spaced so that the first sits at x = 0 and the last at the full width,
        // e.g. 5 prices on 400 px gives a step of 100 px.
        val stepX = width.toFloat() / (prices.size - 1)

        val points = prices.mapIndexed { index, price ->
            val x = index * stepX
            // Canvas y grows downward, so higher prices get smaller y. Example: min 10, max 20,
            // chart height 60 px and price 15 give a point 30 px above the bottom margin line.
            val y = height - priceLineMarginBottom -
                    (chartHeight * (price - minPrice) / priceRange).toFloat()
            x to y
        }

        val (firstX, firstY) = points.first()
        linePath.moveTo(firstX, firstY)

        gradientPath.moveTo(firstX, height.toFloat())
        gradientPath.lineTo(firstX, firstY)

        for (i in 1 until points.size) {
            val (prevX, prevY) = points[i - 1]
            val (currX, currY) = points[i]

            val controlX = (prevX + currX) / 2
            val controlY = (prevY + currY) / 2

            // Each segment curves with the previous point as the control point and ends at the
            // midpoint between the two points, which smooths the corners. The last segment is then
            // finished to the real final point.
            linePath.quadTo(prevX, prevY, controlX, controlY)
            gradientPath.quadTo(prevX, prevY, controlX, controlY)

            if (i == points.size - 1) {
                linePath.quadTo(controlX, controlY, currX, currY)
                gradientPath.quadTo(controlX, controlY, currX, currY)
            }
        }

        // Closes the fill area down the right edge and back along the bottom to where it began
        // under the first point.
        gradientPath.lineTo(width.toFloat(), height.toFloat())
        gradientPath.close()

        // The fill is drawn first so that the stroke stays on top of it.
        canvas.drawPath(gradientPath, gradientPaint)

        canvas.drawPath(linePath, paint)

        return bitmap
    }

    /**
     * Для определения будет ли виджет узким, среднекатегорийным или широким - будем использовать
     * не границы из файла манифеста, а реальную ширину окна телефона. Получим её.
     *
     * @param context контекст приложения
     * @param appWidgetManager виджет-менеджер приложения
     * @param appWidgetId id виджета
     * @param defaultWidgetSize если bundle пустой, используем это значение
     * @param newOptions просто, чтобы передать Bundle при обновлении виджета, позволяет вызвать функцию заранее
     *
     * @return размер виджета для текущей ориентации экрана
     */
    fun getWidgetSize(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        defaultWidgetSize: WidgetSize?,
        newOptions: Bundle? = null
    ): WidgetSize {
        // A bundle passed in by the caller, for example from an options-changed callback, takes
        // the place of the stored options.
        val options = newOptions ?: appWidgetManager.getAppWidgetOptions(appWidgetId)

        if (options.isEmpty) {
            // With no options and no default the result is 0 by 0, which callers must handle.
            return defaultWidgetSize ?: WidgetSize(0, 0)
        }

        val screenWidth: Int
        val screenHeight: Int

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)

        screenWidth = size.x
        screenHeight = size.y

        // Portrait pairs the minimum width with the maximum height, and landscape pairs the
        // maximum width with the minimum height, following how launchers report these dp bounds.
        val isPortrait = screenWidth < screenHeight

        val widgetHeight =
            if (isPortrait) options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            else options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

        val widgetWidth =
            if (isPortrait) options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            else options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)

        return WidgetSize(widgetWidth, widgetHeight)
    }

    /**
     * Для календаря в зависимости от размеров виджета рассчитаем количество отображаемых записей
     *
     */
    fun calculateCalendarItemsCount(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        itemHeight: Int,
        widgetHeightOffset: Int,
        headerSize: Int,
        defaultWidgetSize: WidgetSize?,
        newOptions: Bundle? = null
    ): Int {
        val widgetHeight = getWidgetSize(
            context, appWidgetManager, appWidgetId, defaultWidgetSize, newOptions).height

        val availableHeight = widgetHeight - widgetHeightOffset - headerSize
        // Truncates to whole items and never returns fewer than one. Example: height 250, offset
        // 20, header 40 and item 48 give 190 / 48 = 3.96, so 3 items.
        val itemsCount = floor(availableHeight.toFloat() / itemHeight).toInt()
        return itemsCount.coerceAtLeast(1)
    }

    /**
     * Преобразование в пиксели.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // A zero density from the display falls back to 3. The product is truncated, e.g. 32 dp at
        // density 2.75 gives 88 px.
        val density = metrics.density.takeIf { it != 0f } ?: 3f
        return (dp * density).toInt()
    }

    /**
     * Создание интента при нажатии на виджет.
     */
    fun createPendingIntent(
        context: Context,
        appWidgetId: Int,
        widgetType: WidgetType
    ): PendingIntent {
        val prefs = context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        // The portfolio stored for this widget id goes into the deep-link path.
        val deepLinkPortfolioId = prefs.getString("selectedPortfolio_$appWidgetId", null)
        val appUrlScheme = context.getString(R.string.AppUrlScheme)

        val uri = when(widgetType) {
            WidgetType.PORTFOLIO -> "$appUrlScheme://dashboard/$deepLinkPortfolioId"
            WidgetType.CALENDAR -> "$appUrlScheme://calendar/$deepLinkPortfolioId"
        }

        val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            // Limits the view intent to this app's own activities.
            setPackage(context.packageName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The widget id is used as the request code, so each widget keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the URI of an earlier intent with the same code.
        return PendingIntent.getActivity(
            context,
            appWidgetId,
            deepLinkIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Получим id всех расставленных на главном экране виджетов
     */
    fun getWidgetIds(context: Context, widgetType: WidgetType): IntArray {
        val widgetTypeClass = when(widgetType) {
            WidgetType.PORTFOLIO -> PortfolioWidget::class.java
            WidgetType.CALENDAR -> CalendarWidget::class.java
        }

        val manager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, widgetTypeClass)

        // Returns only the instances of the given provider class, and the array is empty when none
        // are placed.
        return manager.getAppWidgetIds(componentName)
    }

    /**
     * Обновление всех виджетов
     */
    fun updateWidgets(
        context: Context,
        widgetType: WidgetType,
        ids: IntArray? = null
    ) {
        val widgetTypeClass = when(widgetType) {
            WidgetType.PORTFOLIO -> PortfolioWidget::class.java
            WidgetType.CALENDAR -> CalendarWidget::class.java
        }

        // An explicit update broadcast to the provider class. When no ids are given it targets
        // every placed instance of that type.
        val intent = Intent(context, widgetTypeClass).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                ids ?: getWidgetIds(context, widgetType)
            )
        }

        context.sendBroadcast(intent)
    }

    fun isWidgetExist(context: Context, appWidgetId: Int): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The manager returns null info for an id that was never bound or has been removed.
        return appWidgetManager.getAppWidgetInfo(appWidgetId) != null
    }

    /**
     * Получить имя периодической работы обновления виджетов.
     *
     * @return имя работы с префиксом из APP_ID
     */
    fun getWidgetUpdateWorkName(context: Context): String {
        val appId = context.getString(R.string.APP_ID)

        // The APP_ID prefix keeps the work name distinct for each value of that resource.
        return "${appId}_widgets_update_work"
    }

    /**
     * Размер виджета
     */
    data class WidgetSize (
        val width: Int,
        val height: Int,
    )

    /**
     * Размер шрифта цены портфеля в зависимости от ширины виджета.
     */
    fun getPortfolioCostFontSize(widgetWidthDp: Int): Float {
        /**
         * Checks run top to bottom, so a width of exactly 250 gets 22 and the 250 to 300 branch
         * only catches 251 to 300.
         */
        return when {
            widgetWidthDp <= 150 -> 14f
            widgetWidthDp <= 200 -> 18f
            widgetWidthDp <= 250 -> 22f
            widgetWidthDp in 250..300 -> 24f
            else -> 26f
        }
    }

    fun getRgbaColor(color: Int, alpha: Int): Int {
        // Keeps the RGB bits and replaces the alpha byte, e.g. alpha 122 turns 0xFF336699 into
        // 0x7A336699. Alpha values above 255 would spill past the byte.
        return (alpha shl 24) or (color and 0x00FFFFFF)
    }
}
