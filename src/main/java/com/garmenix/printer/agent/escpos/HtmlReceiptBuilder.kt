/*
 * Turns a JSON list of receipt commands, plus a vars object of receipt data, into a standalone
 * HTML page sized to a thermal paper width in dots. build runs the commands in order through
 * applyCommands. Each command either renders a block from vars, changes the running align, bold
 * and size state that later text lines inherit, or records a cut, drawer or unsupported request.
 * Every renderer appends to one shared buffer, which html() wraps with fonts and the body width.
 * Command strings are templated from vars by dot paths, and "if" commands recurse with the same
 * state. The companion renders shift reports and a test page on fresh instances and encodes QR
 * codes as PNG data URLs.
 */
package com.garmenix.printer.agent.escpos

import android.graphics.Bitmap
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.garmenix.printer.agent.config.AgentGlobalConfig
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * HtmlReceiptBuilder — แปลงชุดคำสั่ง JSON ของใบเสร็จเป็น HTML
 * โดยกำหนดความกว้างตามจำนวน dot ของกระดาษ (58 / 80 มม.)
 */
class HtmlReceiptBuilder(private val vars: JsonObject) {

    /**
     * Output of one build: the finished page, its content width in dots, whether a cut or drawer
     * command was seen, and unsupported op names in the order met, with repeats listed again.
     */
    data class Result(
        val html: String,
        val widthPx: Int,
        val cutRequested: Boolean,
        val drawerRequested: Boolean,
        val unsupported: List<String>,
    )

    /**
     * Resolved once in init. paper is always "58" or "80", so the widthPx and baseFont lookups
     * cannot miss.
     */
    private val paper: String
    private val widthPx: Int
    private val baseFont: Int

    /**
     * Running text state set by the align, bold and size ops. text() falls back to all four when
     * an argument is null, while row() reads only stBold. Several block renderers reset stAlign to
     * "", so later lines are left-aligned until another align op.
     */
    private var stAlign = ""
    private var stBold = false
    private var stW = 1
    private var stH = 1

    /**
     * Every renderer appends to this single buffer. Nothing here is ever cleared, so a second
     * build on the same instance appends after the first receipt and keeps the earlier flags and
     * unsupported names.
     */
    private val out = StringBuilder()
    private val unsupported = ArrayList<String>()
    private var cutRequested = false
    private var drawerRequested = false

    init {
        // Paper width comes from vars.paper_width, then vars.text.paper_width, then "80". Any
        // value not in PAPER_DOTS, such as "76", also becomes "80", which gives 576 dots and a
        // 24px base font; "58" gives 384 dots and 22px.
        val pw = vars.string("paper_width")
            ?: (vars["text"] as? JsonObject)?.string("paper_width") ?: "80"
        paper = if (pw in PAPER_DOTS) pw else "80"
        widthPx = PAPER_DOTS[paper]!!
        baseFont = BASE_FONT[paper]!!
    }

    // ---- raw HTML primitives ----

    /** สไตล์รวม ณ จุดที่เรียก — ค่าที่ไม่ส่งมาใช้สถานะปัจจุบัน (align/bold/size) */
    private fun lineStyle(
        align: String?, bold: Boolean?, w: Int?, h: Int?,
    ): LineStyle {
        // Explicit arguments override the running state, and both scales are clamped to 1..4.
        // Height sets the font size (only above 1, as baseFont*h). A width that differs from the
        // height becomes a horizontal ratio w/h anchored at the aligned side. On 80mm, w=2,h=1
        // adds no font-size and gives scaleX 2; w=1,h=2 gives 48px and scaleX 0.5.
        val pa = align ?: stAlign
        val b = bold ?: stBold
        val pw = (w ?: stW).clampScale()
        val ph = (h ?: stH).clampScale()
        // Alignments missing from ALIGN_CSS, including the reset value "", render as left.
        var css = "text-align:${ALIGN_CSS[pa] ?: "left"};font-weight:${if (b) "700" else "400"};"
        if (ph > 1) css += "font-size:${baseFont * ph}px;line-height:1.25;"
        // ความกว้างไม่เท่าความสูง → ยืดแนวนอนด้วย scaleX บน span โดย anchor ตามการจัดวาง
        if (pw != ph) {
            val origin = if (pa == "center") "center" else if (pa == "right") "right" else "left"
            return LineStyle(css, pw.toDouble() / ph.toDouble(), origin)
        }
        // Equal scales need no span, so the origin is unused and text() emits a plain div.
        return LineStyle(css, 1.0, "left")
    }

    private fun text(
        t: String, align: String? = null, bold: Boolean? = null,
        w: Int? = null, h: Int? = null,
    ) {
        val ls = lineStyle(align, bold, w, h)
        var content = esc(t)
        // An empty line becomes a non-breaking space so the div still takes one line of height;
        // for example, an empty footer thanks still leaves a blank line.
        if (content == "") content = "&nbsp;"
        // The scaled case wraps the text in an inline-block span because CSS transforms do not
        // apply to plain inline text. fmtScale prints 2.0 as "2" and 0.5 as "0.5".
        if (ls.spanScaleX == 1.0) {
            out.append("<div style=\"${ls.style}\">$content</div>")
        } else {
            out.append(
                "<div style=\"${ls.style}\"><span style=\"display:inline-block;" +
                "transform:scaleX(${fmtScale(ls.spanScaleX)});transform-origin:${ls.origin} center;\">" +
                "$content</span></div>",
            )
        }
        out.append('\n')
    }

    private fun sep(ch: String? = null) {
        // null, "-" and "=" draw CSS rules; any other string is repeated as text instead.
        if (ch == null || ch == "-" || ch == "=") {
            // เส้นคั่นวาดด้วย CSS border: "-"/null → เส้นประ, "=" → เส้นคู่
            // ไม่ต่อเส้นซ้ำถ้าบรรทัดก่อนหน้าเป็นเส้นเดียวกันอยู่แล้ว
            val border = if (ch == "=") "3px double #000" else "2px dashed #000"
            val marker = "<div style=\"border-top:$border;height:0;margin:6px 0;\"></div>\n"
            // This is skipped only when the buffer already ends with this exact marker. Two dashed
            // rules in a row collapse into one, but a dashed rule after a double one is still
            // drawn.
            if (out.endsWith(marker)) return
            out.append(marker)
            return
        }
        // อักขระอื่น → วนซ้ำให้เต็มความกว้างโดยประมาณ
        val approxCharPx = baseFont * 0.55
        // Assumes a glyph is 0.55 of the base font wide. On 80mm, 576/13.2 floors to 43 copies; on
        // 58mm, 384/12.1 floors to 31.
        val n = floor(widthPx / approxCharPx).toInt()
        text(ch.repeat(n))
    }

    private fun feed(lines: Int = 1) {
        // One line is 0.9 of the base font, rounded: 22px on 80mm and 20px on 58mm. feed(3) on
        // 80mm adds a 66px spacer, and a negative count gives a 0px div.
        val lineH = (baseFont * 0.9).roundToInt()
        out.append("<div style=\"height:${max(0, lines) * lineH}px;\"></div>\n")
    }

    /**
     * เซลล์ของหนึ่งแถว: คอลัมน์แรกกว้าง 99% (ตัดคำได้ หรือบรรทัดเดียวถ้า noWrapFirst)
     * คอลัมน์ที่เหลือไม่ตัดบรรทัดและเว้นซ้าย 12px
     */
    private fun rowCellsHtml(cols: List<Col>, noWrapFirst: Boolean = false): String =
        cols.mapIndexed { i, c ->
            val cellAlign = when (c.align) { "right" -> "right"; "center" -> "center"; else -> "left" }
            // Builds only the td cells; callers supply the tr and table. The first cell takes 99%
            // width so it absorbs the spare space while the others shrink to their content. With
            // noWrapFirst the first cell stays on one line and ends in an ellipsis; otherwise long
            // words may break. Alignments other than right or center become left.
            val colStyle = if (i == 0) {
                val wrapStyle = if (noWrapFirst) {
                    "white-space:nowrap;overflow:hidden;text-overflow:ellipsis;"
                } else {
                    "word-break:break-word;"
                }
                "width:99%;text-align:$cellAlign;$wrapStyle"
            } else {
                "white-space:nowrap;text-align:$cellAlign;padding-left:12px;"
            }
            // An empty cell gets a non-breaking space so it keeps its height.
            val cellText = esc(c.text).ifEmpty { "&nbsp;" }
            "<td style=\"vertical-align:top;padding:0;$colStyle\">$cellText</td>"
        }.joinToString("")

    /**
     * Renders a full-width table with one row. Bold falls back to stBold, but the running
     * alignment and size are ignored, and scale is clamped to 1..4. Header rows use 0.88 of the
     * size, so 24*0.88 rounds to 21px on 80mm.
     */
    private fun row(
        cols: List<Col>, scale: Int = 1, bold: Boolean? = null, header: Boolean = false,
        noWrapFirst: Boolean = false,
    ) {
        val b = bold ?: stBold
        val cs = scale.clampScale()
        val bodySize = baseFont * cs
        val size = (if (header) bodySize * 0.88 else bodySize.toDouble()).roundToInt()
        out.append(
            "<table style=\"width:100%;border-collapse:collapse;" +
            "font-weight:${if (b) "700" else "400"};font-size:${size}px;\"><tr>" +
            "${rowCellsHtml(cols, noWrapFirst)}</tr></table>\n",
        )
    }

    /** kv — label กินที่ว่าง, value ชิดขวา */
    private fun kvLine(label: String, value: String, bold: Boolean = false, s: Int = 1) {
        // Label and value are laid out as a flex row. The label grows and may wrap (min-width 0
        // lets it shrink below its content), and the value never wraps and keeps a 12px gap. Scale
        // multiplies the base font after clamping, so a scale-2 total is 48px on 80mm.
        val size = baseFont * s.clampScale()
        out.append(
            "<div style=\"display:flex;align-items:baseline;font-size:${size}px;" +
            "font-weight:${if (bold) "700" else "400"};\">" +
            "<div style=\"flex:1 1 auto;min-width:0;word-break:break-word;\">${esc(label)}</div>" +
            "<div style=\"flex:0 0 auto;white-space:nowrap;padding-left:12px;\">${esc(value)}</div>" +
            "</div>\n",
        )
    }

    /**
     * An empty src adds nothing. Without an explicit width the image is capped at 90% of the
     * paper: 518px on 80mm, 346px on 58mm. An empty or unknown align centers the image, and
     * onerror hides the container so a failed load leaves no blank box.
     */
    private fun img(src: String, wpx: Int? = null, align: String = "") {
        if (src.isEmpty()) return
        val w = if (wpx != null) "width:${wpx}px;" else "max-width:${(widthPx * 0.9).roundToInt()}px;"
        val alignCss = ALIGN_CSS[align] ?: "center"
        // กัน src ปิด attribute เอง
        val safeSrc = src.replace("\"", "&quot;")
        out.append(
            "<div style=\"text-align:$alignCss;margin:4px 0;\">" +
            "<img src=\"$safeSrc\" style=\"${w}image-rendering:pixelated;\" " +
            "onerror=\"this.parentNode.style.display='none'\"/></div>\n",
        )
    }

    /**
     * Public entry point: runs every command into the buffer, then takes a snapshot of the page
     * and flags. The unsupported list is copied so the Result does not change if the builder is
     * used again.
     */
    fun build(commands: JsonArray): Result {
        applyCommands(commands)
        return Result(html(), widthPx, cutRequested, drawerRequested, unsupported.toList())
    }

    // ---- receipt blocks ----

    private fun metaRow(label: String, value: String) {
        // Document, venue and customer lines all go through here as plain, non-bold key/value rows
        // at scale 1.
        kvLine(label, value)
    }

    /**
     * Items come from vars.items or vars.text.items, and columns from the command's columns or
     * cols list. Nothing prints when either list is empty. Header visibility and the item and
     * option scales are taken from the command, then the kot_* vars, then defaults. The style bold
     * flag affects only the header row.
     */
    private fun opItemsTable(cmd: JsonObject) {
        val items = vars["items"] as? JsonArray
            ?: get(vars, "text.items") as? JsonArray ?: JsonArray(emptyList())
        if (items.isEmpty()) return
        val colsArr = cmd["columns"] as? JsonArray ?: cmd["cols"] as? JsonArray
        val cols = colsArr?.mapNotNull { it as? JsonObject } ?: emptyList()
        if (cols.isEmpty()) return
        val showHeader = cmd.boolOrNull("show_header") ?: vars.boolOrNull("kot_show_header") ?: true
        val itemScale = (cmd.intOrNull("item_scale") ?: vars.intOrNull("kot_item_scale") ?: 1).clampScale()
        val optionScale = (cmd.intOrNull("option_scale") ?: vars.intOrNull("kot_option_scale") ?: 1).clampScale()
        val bld = (cmd["style"] as? JsonObject)?.boolOrNull("bold") ?: true

        val tableStyle = "width:100%;border-collapse:collapse;"

        val sb = StringBuilder()
        if (showHeader) {
            sb.append(
                "<tr style=\"font-weight:${if (bld) "700" else "400"};" +
                "font-size:${(baseFont * 0.88).roundToInt()}px;\">",
            )
            // Header cells use each column's label and align; a missing label gives a blank cell.
            val headerCols = cols.map { Col(it.string("label") ?: "", it.string("align") ?: "left") }
            sb.append(rowCellsHtml(headerCols, false))
            sb.append("</tr>")
        }

        // ขนาดตัวอักษรส่งผ่าน <tr> ให้เซลล์สืบทอด
        val itemSize = itemScale * baseFont
        val optionSize = baseFont * optionScale

        for (itRaw in items) {
            // Entries that are not objects produce no row.
            val item = itRaw as? JsonObject ?: continue
            sb.append("<tr style=\"font-size:${itemSize}px;\">")
            // Each column's key picks the cell text through resolveItemCell, and a column without
            // a key falls into its generic branch with an empty key.
            val cells = cols.map { c ->
                Col(
                    resolveItemCell(item, c.string("key")),
                    c.string("align") ?: "left",
                )
            }
            sb.append(rowCellsHtml(cells))
            sb.append("</tr>")

            // บรรทัดตัวเลือก/หมายเหตุใต้รายการ ใช้คอลัมน์แรก
            val note = { line: String ->
                sb.append("<tr style=\"font-size:${optionSize}px;\">")
                val optionCells = cols.mapIndexed { i, c ->
                    val cellAlign = when (c.string("align") ?: "left") {
                        "right" -> "right"; "center" -> "center"; else -> "left"
                    }
                    // Option and note lines put text only in the first cell and leave the others
                    // empty but aligned, so they sit under the item name at the option size.
                    val content = if (i == 0) esc(line) else ""
                    "<td style=\"vertical-align:top;padding:0;text-align:$cellAlign;\">$content</td>"
                }
                sb.append(optionCells.joinToString(""))
                sb.append("</tr>")
            }
            (item["modifiers"] as? JsonArray)?.forEach { mRaw ->
                val m = mRaw as? JsonObject
                // A modifier may be an object with a name or a bare primitive. Blank names are
                // dropped; others print with a "+ " prefix.
                val mname = m?.string("name") ?: (mRaw as? JsonPrimitive)?.contentOrNull ?: ""
                if (mname.isNotEmpty()) note("+ $mname")
            }
            // A non-empty item note prints after the modifiers with a "* " prefix.
            val itemNote = item.string("note"); if (!itemNote.isNullOrEmpty()) note("* $itemNote")
        }
        // All items go in one table so that header, item and option columns line up.
        out.append("<table style=\"$tableStyle\">$sb</table>\n")
    }

    /**
     * Maps a column key to formatted cell text. qty drops decimals for whole numbers, money keys
     * use the whole-number money format, line_total falls back to price, and any other key reads
     * the field as a string.
     */
    private fun resolveItemCell(item: JsonObject, key: String?): String = when (key) {
        "name" -> item.string("name") ?: ""
        "unit" -> item.string("unit") ?: ""
        "qty" -> fmtQty(item.numberAsString("qty"))
        "unit_price" -> {
            val up = item.numberAsString("unit_price")
            if (up != null) fmtMoney(up)
            else {
                // Without unit_price, the unit price is price/qty: qty 2 and price 90 give 45.0,
                // printed as "45". A missing or zero qty prints the gross price unchanged.
                val q = item.numberAsString("qty")?.toDoubleOrNull() ?: 0.0
                val gross = item.numberAsString("price")?.toDoubleOrNull() ?: 0.0
                fmtMoney((if (q > 0) gross / q else gross).toString())
            }
        }
        "price" -> fmtMoney(item.numberAsString("price"))
        "line_total" -> fmtMoney(item.numberAsString("line_total") ?: item.numberAsString("price"))
        else -> item.string(key ?: "") ?: ""
    }

    /**
     * Lists discounts from vars.discounts or vars.text.discountitems as two-column rows. The left
     * cell is the name plus an optional code in parentheses; the right cell is the negated amount
     * (or price) with two decimals. Non-object entries are skipped.
     */
    private fun opDiscountsInline(@Suppress("UNUSED_PARAMETER") cmd: JsonObject) {
        val discounts = vars["discounts"] as? JsonArray
            ?: get(vars, "text.discountitems") as? JsonArray ?: JsonArray(emptyList())
        for (dRaw in discounts) {
            val d = dRaw as? JsonObject ?: continue
            val code = d.string("code")?.let { " ($it)" } ?: ""
            val name = d.string("name") ?: ""
            row(
                listOf(
                    Col("$name$code", "left"),
                    Col("-${fmtMoney(d.numberAsString("amount") ?: d.numberAsString("price"), 2)}", "right"),
                ),
            )
        }
    }

    /**
     * Prints one money line through kvLine. A missing or unparseable amount prints nothing, and
     * skipZero also hides 0. The value is reformatted with two decimals, so "1234.5" prints as
     * 1,234.50; negative adds a leading minus.
     */
    private fun totalLine(
        label: String, amount: String?, negative: Boolean = false, skipZero: Boolean = false,
        bold: Boolean = false, scale: Int = 1,
    ) {
        val v = amount?.toDoubleOrNull() ?: return
        if (skipZero && v == 0.0) return
        kvLine(label, (if (negative) "-" else "") + fmtMoney(v.toString(), 2), bold, scale)
    }

    /**
     * Three layouts. When vars.charges exists, the structured breakdown prints and the method
     * returns. Otherwise a text-style block prints only if use_totals_block is true, and the
     * payments list follows either way when it is non-empty. t is vars.text when that is an
     * object, else vars itself.
     */
    private fun opTotals(cmd: JsonObject) {
        val charges = vars["charges"] as? JsonObject
        val t = vars["text"] as? JsonObject ?: vars
        // Payments are taken from payments_v2, then payments, then the text object's payments; an
        // empty array means no payment section.
        val payments = vars["payments_v2"] as? JsonArray
            ?: vars["payments"] as? JsonArray
            ?: t["payments"] as? JsonArray
            ?: JsonArray(emptyList())
        // The net total line is bold unless the command's style turns bold off.
        val bld = (cmd["style"] as? JsonObject)?.boolOrNull("bold") ?: true

        if (charges != null) {
            sep()
            // Each line is skipped when its amount is missing or unparseable, so a partial charges
            // object prints only the fields it has.
            totalLine("ยอดรวม", charges.numberAsString("subtotal"))
            (vars["discounts"] as? JsonArray)?.forEach { dRaw ->
                val d = dRaw as? JsonObject ?: return@forEach
                // In this layout, discount amounts are read only from amount, print as negatives,
                // and are hidden when zero.
                val code = d.string("code")?.let { " ($it)" } ?: ""
                totalLine(
                    "\u0e2a\u0e48\u0e27\u0e19\u0e25\u0e14 " + (d.string("name") ?: "") + code,
                    d.numberAsString("amount"), negative = true, skipZero = true,
                )
            }
            (charges["service_charge"] as? JsonObject)?.let { sc ->
                totalLine((sc.string("label") ?: "ค่าบริการ") + fmtPercent(sc.numberAsString("rate_percent")),
                    sc.numberAsString("amount"), skipZero = true)
            }
            (charges["vat"] as? JsonObject)?.let { vat ->
                val inc = if (vat.boolOrNull("included") == true) " (\u0e23\u0e27\u0e21\u0e41\u0e25\u0e49\u0e27)" else ""
                // A missing label gets a default, and fmtPercent appends the rate, so rate 7 adds
                // " 7%". When included is true, a fixed suffix is added to the VAT label.
                totalLine((vat.string("label") ?: "ภาษีมูลค่าเพิ่ม") + fmtPercent(vat.numberAsString("rate_percent")) + inc,
                    vat.numberAsString("amount"), skipZero = true)
            }
            // Rounding shows only when non-zero. The parsed double is turned back into text, for
            // example -0.25, before formatting.
            charges.numberAsString("rounding")?.toDoubleOrNull()?.takeIf { it != 0.0 }?.let { totalLine("ปัดเศษ", it.toString()) }
            sep()
            // The net total is drawn at scale 2, which is 48px on 80mm.
            totalLine("ยอดสุทธิ", charges.numberAsString("total"), bold = bld, scale = 2)
            // ไม่แสดงรายการชำระที่ label เป็นภาษี/ค่าบริการ/ยอดรวม (ซ้ำกับยอดด้านบน)
            val visPay = payments.mapNotNull { it as? JsonObject }
                .filter {
                    // A payment whose label matches SKIP_PAYMENT_RE (which also covers vat,
                    // service...charge and grand...total in any case) repeats a total above, so it
                    // is hidden.
                    val raw = it.string("label") ?: it.string("payment_name") ?: ""
                    !SKIP_PAYMENT_RE.containsMatchIn(raw)
                }
            // คั่น section ชำระเงินเฉพาะเมื่อมีรายการชำระจริง
            if (visPay.isNotEmpty()) sep()
            // Labels fall back from label to payment_name to method, and amounts from amount to
            // payment_amount, the reverse of the order used in the layout without charges.
            visPay.forEach { p ->
                val label = p.string("label") ?: p.string("payment_name") ?: p.string("method") ?: ""
                totalLine(label, p.numberAsString("amount") ?: p.numberAsString("payment_amount"))
            }
            // Returning here stops the text-block and payment layouts below from printing a second
            // set of totals.
            return
        }

        // The text-style block is opt-in. Promotions print as negative lines hidden when zero,
        // then service charge and VAT with their rates, then the net total at scale 2.
        if (t.boolOrNull("use_totals_block") == true) {
            sep()
            t.numberAsString("subtotal")?.let { totalLine("ยอดรวม", it) }
            (t["promotions"] as? JsonArray)?.forEach { pRaw ->
                val p = pRaw as? JsonObject ?: return@forEach
                val code = p.string("code")?.let { " ($it)" } ?: ""
                totalLine("\u0e42\u0e1b\u0e23\u0e42\u0e21\u0e0a\u0e31\u0e48\u0e19 " + (p.string("name") ?: "") + code,
                    p.numberAsString("amount"), negative = true, skipZero = true)
            }
            (t["service_charge"] as? JsonObject)?.let { totalLine((it.string("label") ?: "ค่าบริการ") + fmtPercent(it.numberAsString("rate_percent")),
                it.numberAsString("amount"), skipZero = true) }
            (t["vat"] as? JsonObject)?.let { totalLine((it.string("label") ?: "ภาษีมูลค่าเพิ่ม") + fmtPercent(it.numberAsString("rate_percent")),
                it.numberAsString("amount"), skipZero = true) }
            sep()
            t.numberAsString("total")?.let { totalLine("ยอดสุทธิ", it, bold = bld, scale = 2) }
        }
        // Reached with or without the text block. These payments are not filtered by
        // SKIP_PAYMENT_RE.
        if (payments.isNotEmpty()) {
            sep()
            // รายการที่เป็นยอดรวมทั้งสิ้น → ตัวหนาและขนาด 2
            payments.mapNotNull { it as? JsonObject }.forEach { p ->
                val pctVal = p.numberAsString("payment_percentage")?.toDoubleOrNull()
                // A positive payment_percentage is appended with two decimals, so 50 gives "
                // (50.00%)"; zero or missing adds nothing.
                val pct = if (pctVal != null && pctVal > 0.0) " (${fmtMoney(pctVal.toString(), 2)}%)" else ""
                val label = (p.string("payment_name") ?: p.string("label") ?: "") + pct
                // Labels matching GRAND_TOTAL_RE (including grand total with at most one character
                // between the words, any case) print bold at scale 2.
                val isGrand = GRAND_TOTAL_RE.containsMatchIn(label)
                totalLine(label, p.numberAsString("payment_amount") ?: p.numberAsString("amount"),
                    bold = isGrand, scale = if (isGrand) 2 else 1)
            }
        }
    }

    /**
     * Prints one templated line, or nothing when the rendered text is empty. Style fields come
     * from the style object first, then from the command itself. Defaults are bold, centered and
     * scale 1, with scales clamped to 1..4.
     */
    private fun opBanner(cmd: JsonObject) {
        val t = render(cmd.string("text") ?: ""); if (t.isEmpty()) return
        val st = cmd["style"] as? JsonObject
        val w = st?.intOrNull("w") ?: cmd.intOrNull("w") ?: 1
        val h = st?.intOrNull("h") ?: cmd.intOrNull("h") ?: 1
        val b = st?.boolOrNull("bold") ?: cmd.boolOrNull("bold") ?: true
        val p = st?.string("align") ?: cmd.string("align") ?: "center"
        text(t, p, b, w.clampScale(), h.clampScale())
        // Clears the running alignment, so lines after the banner are left-aligned until another
        // align op, even if one was set before it.
        stAlign = ""
    }

    /**
     * Store name comes from vars.store first, then the flat fields on vars.text or vars. With no
     * name the whole block is skipped, including address and receipt_header. The name defaults to
     * 2x2 bold centered. Later lines reuse its alignment but take bold and size from the running
     * state.
     */
    private fun opHeader(cmd: JsonObject) {
        val s = vars["store"] as? JsonObject
        // ชื่อร้านจาก vars.store ก่อน แล้ว fallback ไป vars.text (หรือ vars เอง)
        val txt = vars["text"] as? JsonObject ?: vars
        val name = s?.string("name")
            ?: txt.string("store_name")
        if (name.isNullOrEmpty()) return
        val st = cmd["style"] as? JsonObject
        val nameW = (st?.intOrNull("w") ?: 2).clampScale()
        val nameH = (st?.intOrNull("h") ?: 2).clampScale()
        val bld = st?.boolOrNull("bold") ?: true
        val align = st?.string("align") ?: "center"

        text(name, align, bld, nameW, nameH)
        // ที่อยู่ + เบอร์โทร + อีเมล (ถ้ามี)
        val addr = s?.string("address") ?: txt.string("store_addr")
        val phone = s?.string("phone") ?: txt.string("store_concact")
        if (!addr.isNullOrEmpty()) text(addr, align)
        if (!phone.isNullOrEmpty()) text(phone, align)
        s?.string("email")?.let { if (it.isNotEmpty()) text(it, align) }
        val tax = s?.string("tax_id") ?: txt.string("store_tax_id")
        if (!tax.isNullOrEmpty()) {
            // The branch is read only from vars.store and follows the tax id in parentheses.
            val br = s?.string("branch")?.let { " ($it)" } ?: ""
            text("$tax$br", align)
        }
        // header เสริมจาก store.receipt_header แยกเป็นหลายบรรทัด
        val recHeader = s?.string("receipt_header")
        if (!recHeader.isNullOrEmpty()) {
            // Multi-line header text is split on newlines and each line is trimmed; blank lines
            // are dropped.
            recHeader.split(Regex("\n")).forEach { ln ->
                val trimmed = ln.trim(); if (trimmed.isNotEmpty()) text(trimmed, align)
            }
        }
        stAlign = ""
    }

    /**
     * Receipt number and date come from vars.doc or the flat invoice_id and invoice_date, and
     * print only when non-empty. ref_no is read only from vars.doc.
     */
    private fun opDocMeta(@Suppress("UNUSED_PARAMETER") cmd: JsonObject) {
        val d = vars["doc"] as? JsonObject
        val txt = vars["text"] as? JsonObject ?: vars
        val id = d?.string("no") ?: txt.string("invoice_id")
        val issued = d?.string("issued_at") ?: txt.string("invoice_date")
        stAlign = ""
        if (!id.isNullOrEmpty()) metaRow("เลขที่ใบเสร็จ", id)
        if (!issued.isNullOrEmpty()) metaRow("วันที่", issued)
        d?.string("ref_no")?.let { metaRow("อ้างอิง", it) }
    }

    /**
     * Prints the document-type title between two separators. The label is the command's text, then
     * doc.kind_label, then a fixed title chosen by whether text.type is "temp". Since sep skips a
     * duplicate marker, a dashed rule already at the end of the buffer is not doubled.
     */
    private fun opDocKindBanner(cmd: JsonObject) {
        val d = vars["doc"] as? JsonObject
        val txt = vars["text"] as? JsonObject ?: vars
        val label = cmd.string("text") ?: d?.string("kind_label")
            ?: if (txt.string("type") == "temp") "ใบเรียกเก็บเงิน" else "ใบเสร็จรับเงิน"
        val st = cmd["style"] as? JsonObject
        sep()
        val w = (st?.intOrNull("w") ?: 1).clampScale()
        val h = (st?.intOrNull("h") ?: 1).clampScale()
        val b = st?.boolOrNull("bold") ?: true
        val p = st?.string("align") ?: "center"
        text(label, p, b, w, h)
        sep()
    }

    /**
     * Prints nothing when the kind (vars.kind, else text.type) is retail. Position comes from
     * venue.seat_position, or in the flat layout seat_position_id "1" means takeaway. Takeaway
     * prints a fixed table value; otherwise the table number prints only if present.
     */
    private fun opVenue(@Suppress("UNUSED_PARAMETER") cmd: JsonObject) {
        val v = vars["venue"] as? JsonObject
        val txt = vars["text"] as? JsonObject ?: vars
        if ((vars.string("kind") ?: txt.string("type")) == "retail") return
        val pos = v?.string("seat_position")
            ?: if (txt.string("seat_position_id") == "1") "takeaway" else "dine_in"
        val tableNo = v?.string("table") ?: txt.string("invoice_table")
        if (pos == "takeaway") {
            metaRow("โต๊ะ", "สั่งกลับบ้าน")
        } else if (!tableNo.isNullOrEmpty()) {
            metaRow("โต๊ะ", tableNo)
        }
    }

    /**
     * Customer lines print only when the show flag is on: customer.show, else flat show_customer
     * equal to "1". The customer count is skipped for retail and for "0". The cashier line sits
     * outside that check and prints whenever a cashier name exists.
     */
    private fun opCustomer(@Suppress("UNUSED_PARAMETER") cmd: JsonObject) {
        val c = vars["customer"] as? JsonObject
        val txt = vars["text"] as? JsonObject ?: vars
        val show = c?.boolOrNull("show") ?: (txt.string("show_customer") == "1")
        if (show) {
            val name = c?.string("name") ?: txt.string("invoice_customer_name")
            val contact = c?.string("contact") ?: txt.string("invoice_customer_contact")
            val count = c?.string("count") ?: txt.string("invoice_customer_count")
            if (!name.isNullOrEmpty()) metaRow("ชื่อลูกค้า", name)
            if (!contact.isNullOrEmpty()) metaRow("ติดต่อ", contact)
            c?.string("tax_id")?.let { metaRow("เลขผู้เสียภาษี", it) }
            if ((vars.string("kind") ?: txt.string("type")) != "retail") {
                if (!count.isNullOrEmpty() && count != "0") metaRow("จำนวนลูกค้า", count)
            }
        }
        val op = vars["operator"] as? JsonObject
        val cashier = op?.string("cashier") ?: txt.string("cashier")
        if (!cashier.isNullOrEmpty()) metaRow("พนักงาน", cashier)
    }

    /**
     * Adds one feed line, then the thanks text in the command style (default bold, centered, scale
     * 1). Extra lines from vars.footer reuse only the style's alignment, with the running bold and
     * size. Non-primitive or null entries are skipped.
     */
    private fun opFooter(cmd: JsonObject) {
        val f = vars["footer"] as? JsonObject
        val thanks = f?.string("thanks") ?: cmd.string("thanks") ?: ""
        val st = cmd["style"] as? JsonObject
        feed(1)
        val w = (st?.intOrNull("w") ?: 1).clampScale()
        val h = (st?.intOrNull("h") ?: 1).clampScale()
        val b = st?.boolOrNull("bold") ?: true
        val p = st?.string("align") ?: "center"
        text(thanks, p, b, w, h)
        // บรรทัดเพิ่มเติมใต้คำขอบคุณ — จัดวางแบบเดียวกัน
        val extraArr = f?.get("extra_lines") as? JsonArray
        if (extraArr != null) {
            extraArr.forEach { lineEl ->
                val line = (lineEl as? JsonPrimitive)?.contentOrNull ?: return@forEach
                text(line, st?.string("align") ?: "center")
            }
        }
        stAlign = ""
    }

    /**
     * The payload comes from a dot path in source, or from the templated value. For source, an
     * object supplies payload or url and its label overrides the command label; a primitive
     * supplies its content. A missing path, no source or value, or an empty payload prints
     * nothing.
     */
    private fun opQr(cmd: JsonObject) {
        var label = cmd.string("label") ?: ""
        val source = cmd.string("source")
        val payload: String?
        if (source != null) {
            val el = get(vars, source) ?: return
            val obj = el as? JsonObject
            payload = obj?.string("payload") ?: obj?.string("url") ?: (el as? JsonPrimitive)?.contentOrNull
            obj?.string("label")?.let { label = it }
        } else if (cmd.string("value") != null) {
            payload = render(cmd.string("value")!!)
        } else {
            payload = null
        }
        if (payload.isNullOrEmpty()) return
        // QR จาก source หรือที่มีแค่ label → คั่นด้วยเส้นและหัวข้อก่อน
        if (source != null || (cmd.string("label") != null && cmd.string("value") == null)) {
            // A QR from source, or one with a label but no value, gets a spacer, a separator and a
            // bold heading first; a plain value QR is drawn alone.
            feed(1)
            sep()
            if (label.isNotEmpty()) text(label, "", true)
        }
        // Size defaults to 160px on 58mm and 200px otherwise. qrDataUrl clamps only the bitmap to
        // 80..640, while img keeps the requested size as the display width. A failed encode prints
        // nothing.
        val size = cmd.intOrNull("size_px") ?: cmd.intOrNull("size") ?: if (paper == "58") 160 else 200
        qrDataUrl(payload, size)?.let { img(it, size, cmd.string("align") ?: "") }
    }

    /**
     * Prints right-aligned "~ amount code" lines after a separator. LAK uses no decimals and every
     * other code two; an unparseable amount shows "-". A missing or empty array prints nothing,
     * not even the separator.
     */
    private fun opMultiCurrency() {
        val arr = vars["multi_currency"] as? JsonArray ?: return
        if (arr.isEmpty()) return
        sep()
        for (eRaw in arr) {
            val e = eRaw as? JsonObject ?: continue
            val code = e.string("code") ?: ""
            val dec = if (code == "LAK") 0 else 2
            val amt = e.numberAsString("amount")?.toDoubleOrNull()
            val shown = if (amt != null) fmtMoney(amt.toString(), dec) else "-"
            text("~ $shown $code", "right")
        }
    }

    // ---- generic ops ----

    private fun applyCommands(commands: JsonArray) {
        // Dispatches each command object by op, in list order. Non-objects and entries without op
        // are skipped, and unknown ops do nothing. Block ops read vars, style ops change the
        // running state for later text, cut and drawer only set flags, and barcode and raw ops add
        // a name to unsupported each time.
        for (opRaw in commands) {
            val cmd = opRaw as? JsonObject ?: continue
            val op = cmd.string("op") ?: continue
            when (op) {
                "header" -> opHeader(cmd)
                "doc_kind_banner" -> opDocKindBanner(cmd)
                "doc_meta" -> opDocMeta(cmd)
                "venue" -> opVenue(cmd)
                "customer" -> opCustomer(cmd)
                "items_table" -> opItemsTable(cmd)
                "discounts_inline" -> opDiscountsInline(cmd)
                "totals" -> opTotals(cmd)
                "multi_currency" -> opMultiCurrency()
                "footer" -> opFooter(cmd)
                "banner" -> opBanner(cmd)

                "align" -> { stAlign = (cmd.string("value") ?: "").lowercase() }
                "bold" -> { stBold = cmd.boolOrNull("value") ?: cmd.boolOrNull("on") ?: false }
                "size" -> {
                    // Both scales reset to 1 when omitted, so a size op with only w also resets
                    // the height.
                    stW = (cmd.intOrNull("w") ?: 1).clampScale()
                    stH = (cmd.intOrNull("h") ?: 1).clampScale()
                }
                "font" -> {}
                "feed" -> feed(cmd.intOrNull("lines") ?: 1)
                "cut" -> { cutRequested = true }
                "drawer" -> { drawerRequested = true }

                "text" -> text(render(cmd.string("value") ?: ""))
                "row" -> {
                    // Cell text is templated from each col's text; a missing cols list gives an
                    // empty table.
                    val cols = (cmd["cols"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                        ?.map { Col(render(it.string("text") ?: ""), it.string("align") ?: "left") }
                        ?: emptyList()
                    row(cols)
                }
                "qr" -> opQr(cmd)
                "sep" -> sep(cmd.string("char"))
                "line" -> sep(cmd.string("char"))
                "table" -> opTable(cmd)
                "image" -> {
                    // The src is templated first, and a blank result is ignored.
                    val src = render(cmd.string("src") ?: "")
                    if (src.isNotBlank()) {
                        val resolved = when {
                            // http(s) URLs (prefix matched case-insensitively) and data URLs pass
                            // through unchanged. A path starting with / is joined to the
                            // configured base URL and dropped when that setting is blank. Anything
                            // else is dropped.
                            src.startsWith("http", true) || src.startsWith("data:") -> src
                            // path แบบ relative → ต่อท้าย base URL ที่ตั้งค่าไว้
                            src.startsWith("/") -> AgentGlobalConfig.laravelBaseUrl
                                .takeIf { it.isNotBlank() }
                                ?.let { "$it$src" }
                            else -> null
                        }
                        resolved?.let { img(it, align = cmd.string("align") ?: "") }
                    }
                }
                "barcode" -> unsupported += "barcode"
                "raw_escpos", "raw" -> unsupported += "raw_escpos"
                "if" -> {
                    // เงื่อนไข: ค่าที่ path "when" เป็นจริง → "then" ไม่งั้น "else"
                    val key = cmd.string("when") ?: ""
                    // The when path is looked up in vars and judged by isTruthy. The chosen branch
                    // runs recursively with the same buffer and running state; a missing branch
                    // does nothing.
                    val branch = if (isTruthy(get(vars, key))) "then" else "else"
                    (cmd[branch] as? JsonArray)?.let { applyCommands(it) }
                }
            }
        }
    }

    // ---- mustache-lite + path lookup ----

    private fun render(tpl: String): String {
        // ไม่มี placeholder → คืนค่าเดิม
        if ("{{" !in tpl) return tpl
        // Fills {{ path }} placeholders, with spaces allowed inside the braces, from the primitive
        // at that dot path in vars. Objects, arrays, nulls and missing paths become empty. "Table
        // {{ venue.table }}" with venue.table "5" gives "Table 5".
        return MUSTACHE.replace(tpl) { m ->
            val v = get(vars, m.groupValues[1])
            (v as? JsonPrimitive)?.contentOrNull ?: ""
        }
    }

    /**
     * Walks dot-separated keys from root. A missing key or a non-object step yields null, and an
     * empty path is null rather than root.
     */
    private fun get(root: JsonObject, path: String): JsonElement? {
        if (path.isEmpty()) return null
        var cur: JsonElement = root
        for (seg in path.split('.')) cur = (cur as? JsonObject)?.get(seg) ?: return null
        return cur
    }

    /**
     * A primitive is false for null, "", "0" and "false", so the number 0 is false but 0.0 is
     * true. Arrays and objects are true only when non-empty.
     */
    private fun isTruthy(v: JsonElement?): Boolean = when (v) {
        null -> false
        is JsonPrimitive -> { val s = v.contentOrNull; !(s == null || s == "" || s == "0" || s == "false") }
        is JsonArray -> v.isNotEmpty()
        is JsonObject -> v.isNotEmpty()
    }

    /**
     * Rows are either an inline array of objects or a string path into vars. The optional header
     * row is bold, keeps its first cell on one line, and is aligned by position in the aligns
     * list. Each data cell reads its col key from the row by dot path, falls back to the col's
     * fallback, and is then templated against vars.
     */
    private fun opTable(cmd: JsonObject) {
        val rows = when (val r = cmd["rows"]) {
            is JsonArray -> r.mapNotNull { it as? JsonObject }
            is JsonPrimitive -> (get(vars, r.contentOrNull ?: "") as? JsonArray)
                ?.mapNotNull { e -> e as? JsonObject } ?: emptyList()
            else -> emptyList()
        }
        val aligns = (cmd["aligns"] as? JsonArray)?.map {
            (it as? JsonPrimitive)?.contentOrNull ?: "left"
        } ?: emptyList()
        val header = (cmd["header"] as? JsonArray)?.map {
            (it as? JsonPrimitive)?.contentOrNull ?: ""
        }
        val cols = (cmd["cols"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject } ?: emptyList()
        if (header != null) {
            row(header.mapIndexed { i, t -> Col(t, aligns.getOrElse(i) { "left" }) }, bold = true, noWrapFirst = true)
        }
        rows.forEach { r ->
            row(cols.map { c ->
                val k = c.string("key") ?: ""
                // Non-primitive values count as missing and use the fallback.
                val textVal = (get(r, k) as? JsonPrimitive)?.contentOrNull ?: c.string("fallback") ?: ""
                Col(render(textVal), c.string("align") ?: "left")
            })
        }
    }

    /**
     * รายงานปิดกะ: header → สรุปยอดรับ/จำนวน → รายละเอียด (ส่วนลด, ค่าบริการ, ภาษี, คืนเงิน)
     * → ตารางแยกตามช่องทาง/การชำระ/เงินเข้าออก/ส่วนลด/หมวดหมู่ → บิลยกเลิกหลังปิดกะ
     */
    private fun renderShiftReport(data: JsonObject) {
        // Writes the whole report directly from data.report, without commands, in a fixed section
        // order. Missing summary and detail objects become empty, so their titles still print.
        // Breakdown blocks that are absent are skipped entirely. The report ends by setting the
        // cut flag.
        val r = data["report"] as? JsonObject ?: JsonObject(emptyMap())
        val hdr = r["header"] as? JsonObject ?: JsonObject(emptyMap())
        val sm = r["summary"] as? JsonObject ?: JsonObject(emptyMap())
        val dt = r["detail"] as? JsonObject ?: JsonObject(emptyMap())
        val pm = r["payments"] as? JsonObject
        val cf = r["cash_flow"] as? JsonObject
        val dc = r["discounts"] as? JsonObject
        val xc = r["extra_charges"] as? JsonObject
        val ct = r["categories"] as? JsonObject
        val si = r["sub_items"] as? JsonObject
        val chs = r["channels"] as? JsonObject
        val vd = r["voided_later"] as? JsonObject

        // fmt gives two decimals and fmtN none; both print "-" for missing or unparseable input.
        val fmt: (String?) -> String = { s -> fmtMoney(s, 2) }
        val fmtN: (String?) -> String = { s -> fmtMoney(s, 0) }
        val kv = { label: String, value: String, bold: Boolean -> kvLine(label, value, bold) }
        // แสดงเฉพาะเมื่อมีค่า: money = true จัดรูปแบบเงิน, false จัดรูปแบบจำนวน
        val kvIf = { label: String, raw: JsonElement?, money: Boolean ->
            val v = (raw as? JsonPrimitive)?.contentOrNull
            if (v != null) kv(label, if (money) fmt(v) else fmtN(v), false)
        }
        // Three-column row of label, count and amount, with the last two right-aligned.
        val lcRow = { label: String, count: String, amount: String, boldRow: Boolean ->
            row(listOf(Col(label, "left"), Col(count, "right"), Col(amount, "right")), bold = boldRow)
        }
        // Each section opens with a double rule, a bold title and a dashed rule, then resets the
        // running alignment.
        val sectionTitle = { t: String ->
            sep("=")
            text(t, "", bold = true)
            stAlign = ""
            sep()
        }
        // Placeholder line printed when a block's rows are missing or empty.
        val noData = {
            text("- \u0e44\u0e21\u0e48\u0e21\u0e35\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25 -", "")
            stAlign = ""
        }
        // Known channel names map to fixed labels; any other name returns null so the row's label
        // field is used instead.
        val chTypeLabel: (String?) -> String? = { t ->
            when (t) {
                "dine_in" -> "ทาน (dine_in)"
                "pickup" -> "เอง (pickup)"
                "delivery" -> "ดิลิเวอรี่"
                else -> null
            }
        }

        // ---- header ----
        text(hdr.string("store_name") ?: "", "", bold = true, w = 2, h = 2)
        text("รายงานสรุปยอดขาย", "")
        feed(1)
        stAlign = ""
        hdr.string("")?.takeIf { it.isNotEmpty() }?.let { kv("", it, false) }
        hdr.string("shift_number")?.takeIf { it.isNotEmpty() }?.let { kv("เลขกะ", it, false) }
        hdr.string("printed_by")?.takeIf { it.isNotEmpty() }?.let { kv("พิมพ์โดย", it, false) }
        hdr.string("printed_at")?.takeIf { it.isNotEmpty() }?.let { kv("วันที่พิมพ์", it, false) }
        val from = hdr.string("period_from"); val to = hdr.string("period_to")
        // The period prints only when both ends are present.
        if (!from.isNullOrEmpty() && !to.isNullOrEmpty()) text("$from ~ $to")

        // ---- summary ----
        sectionTitle("สรุปยอดขาย")
        // Total received prints in bold when present. The kvIf lines that follow print only when
        // the field is a primitive with content, formatted as money or as a count.
        sm.numberAsString("total_received")?.let { kv("รวมยอดเงินที่ได้รับ", fmt(it), true) }
        kvIf("  \u0e22\u0e2d\u0e14\u0e17\u0e32\u0e19\u0e17\u0e35\u0e48\u0e23\u0e49\u0e32\u0e19", sm["dine_in_sales"], true)
        kvIf("  \u0e22\u0e2d\u0e14\u0e2a\u0e31\u0e48\u0e07\u0e01\u0e25\u0e31\u0e1a\u0e1a\u0e49\u0e32\u0e19 (\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32\u0e23\u0e31\u0e1a\u0e40\u0e2d\u0e07)",
            sm["takeaway_pickup_sales"], true)
        kvIf("  \u0e22\u0e2d\u0e14\u0e2a\u0e31\u0e48\u0e07\u0e01\u0e25\u0e31\u0e1a\u0e1a\u0e49\u0e32\u0e19 (\u0e08\u0e31\u0e14\u0e2a\u0e48\u0e07)",
            sm["takeaway_delivery_sales"], true)
        kvIf("จำนวนบิลทั้งหมด", sm["total_invoices"], false)
        kvIf("บิลยกเลิก", sm["voided_invoices"], false)
        kvIf("จำนวนลูกค้า", sm["total_customers"], false)
        kvIf("", sm["avg_per_invoice"], true)
        kvIf("", sm["avg_per_customer"], true)

        // ---- detail ----
        sectionTitle("รายละเอียด")
        kvIf("ยอดขายรวม", dt["gross_sales"], true)
        kvIf("รวมส่วนลด", dt["total_discounts"], true)
        kvIf("ค่าบริการ", dt["total_service_charge"], true)
        kvIf("เก็บเงินเพิ่ม", dt["total_other_charges"], true)
        kvIf("ภาษี", dt["total_vat"], true)
        kvIf("ปัดเศษ", dt["total_rounding"], true)
        kvIf("", dt["total_tip"], true)
        kvIf("", dt["partial_refunds"], true)
        kvIf("", dt["full_refunds"], true)
        kvIf("  - \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e17\u0e35\u0e48\u0e16\u0e39\u0e01\u0e04\u0e37\u0e19",
            dt["returned_items"], true)
        kvIf("  - \u0e04\u0e37\u0e19\u0e40\u0e07\u0e34\u0e19\u0e04\u0e48\u0e32\u0e1a\u0e23\u0e34\u0e01\u0e32\u0e23",
            dt["refunded_service"], true)
        kvIf("  - \u0e04\u0e37\u0e19\u0e40\u0e07\u0e34\u0e19\u0e40\u0e23\u0e35\u0e22\u0e01\u0e40\u0e01\u0e47\u0e1a\u0e40\u0e1e\u0e34\u0e48\u0e21",
            dt["refunded_extra"], true)
        kvIf("  - \u0e04\u0e37\u0e19\u0e20\u0e32\u0e29\u0e35", dt["refunded_tax"], true)
        kvIf("", dt["refunded_other"], true)

        // Net received prints in bold after its own dashed separator.
        dt.numberAsString("net_received")?.let { nr ->
            sep()
            kv("รับสุทธิ", fmt(nr), true)
        }

        // Prints a bold column header, then one row per entry with the label from labelKey, else
        // label, else "-". A bold total row follows when block.total is an object. Missing or
        // empty rows print the no-data line instead.
        val renderTable = fn@{ title: String, block: JsonObject, labelKey: String ->
            sectionTitle(title)
            val rows = (block["rows"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            if (rows.isNullOrEmpty()) {
                noData()
                return@fn
            }
            lcRow("รายการ", "ที่/เลข", "ยอด", true)
            for (row in rows) {
                lcRow(row.string(labelKey) ?: row.string("label") ?: "-",
                    fmtN(row.numberAsString("count")), fmt(row.numberAsString("amount")), false)
            }
            (block["total"] as? JsonObject)?.let { lcRow("รวม", "", fmt(it.numberAsString("amount")), true) }
        }
        // Same as renderTable, except labels come from chTypeLabel applied to the row's name.
        val renderChannels = fn@{ title: String, block: JsonObject ->
            sectionTitle(title)
            val rows = (block["rows"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            if (rows.isNullOrEmpty()) {
                noData()
                return@fn
            }
            lcRow("ประเภท", "ที่/เลข", "ยอด", true)
            for (row in rows) {
                lcRow(chTypeLabel(row.string("name")) ?: row.string("label") ?: "-",
                    fmtN(row.numberAsString("count")), fmt(row.numberAsString("amount")), false)
            }
            (block["total"] as? JsonObject)?.let { lcRow("รวม", "", fmt(it.numberAsString("amount")), true) }
        }

        // ---- breakdowns ----
        chs?.let { renderChannels("ยอดขายตามช่องทาง", it) }
        // Each breakdown is drawn only when its block exists in the report.
        pm?.let { renderTable("การชำระเงิน", it, "name") }
        cf?.let { renderTable("\u0e40\u0e07\u0e34\u0e19\u0e40\u0e02\u0e49\u0e32 / \u0e40\u0e07\u0e34\u0e19\u0e2d\u0e2d\u0e01", it, "label") }
        dc?.let { renderTable("ส่วนลด", it, "label") }
        xc?.let { renderTable("เก็บเงินเพิ่ม", it, "label") }
        ct?.let { renderTable("ประเภทรายการ", it, "name") }
        si?.let { renderTable("เมนูย่อย", it, "name") }

        // ---- voided_later (แสดงเพื่อทราบเท่านั้น) ----
        val vdRows = (vd?.get("rows") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        // Voided invoices print only when rows exist. Each shows number and amount, then time and
        // user, then an optional reason. A total row follows, whose count is shown as given and
        // defaults to "0".
        if (vdRows.isNotEmpty()) {
            sectionTitle("")
            text("(info-only: \u0e44\u0e21\u0e48\u0e2b\u0e31\u0e01\u0e08\u0e32\u0e01\u0e22\u0e2d\u0e14\u0e02\u0e2d\u0e07\u0e01\u0e30\u0e19\u0e35\u0e49)", "")
            stAlign = ""
            for (vr in vdRows) {
                val no = vr.string("invoice_number") ?: "-"
                val sale = fmt(vr.numberAsString("sale_amount"))
                text("$no  $sale")
                val whenVoid = vr.string("voided_at") ?: ""
                val who = vr.string("voided_by") ?: ""
                text("-> $whenVoid  $who")
                vr.string("reason")?.takeIf { it.isNotEmpty() }?.let { text("  * $it") }
            }
            sep()
            val tot = vd?.get("total") as? JsonObject
            val cnt = tot?.numberAsString("count") ?: "0"
            lcRow("รวม", cnt, fmt(tot?.numberAsString("amount")), true)
        }

        sep("=")
        text("== \u0e08\u0e1a\u0e23\u0e32\u0e22\u0e07\u0e32\u0e19 ==", "")
        cutRequested = true
    }

    /**
     * Fixed test page: a 2x2 bold title, plain lines and separators, then a cut request.
     */
    private fun renderTest() {
        text("ทดสอบปริ้น", "", bold = true, w = 2, h = 2)
        text("Tillbox Android Printer Agent", "")
        sep()
        text("\u0e2a\u0e23\u0e30\u0e0b\u0e49\u0e2d\u0e19: \u0e19\u0e49\u0e33\u0e1b\u0e31\u0e48\u0e19 \u0e1b\u0e49\u0e33\u0e46\u0e40\u0e1b\u0e4b\u0e2d\u0e46 \u0e24\u0e45\u0e29\u0e35", "")
        text("\u0e01\u0e4a\u0e27\u0e22\u0e40\u0e15\u0e35\u0e4b\u0e22\u0e27\u0e42\u0e1b\u0e4a\u0e30\u0e41\u0e15\u0e01 \u0e3f1,234.50", "")
        sep()
        text("\u0e16\u0e49\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e17\u0e22\u0e0a\u0e31\u0e14\u0e17\u0e38\u0e01\u0e15\u0e31\u0e27 = \u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19", "")
        cutRequested = true
    }

    /**
     * Wraps the buffer in a full page. fontFaceCss, when set, replaces the default font faces. The
     * body is exactly widthPx wide with border-box sizing, so the 8px side padding sits inside the
     * paper width. An 8px spacer follows the content.
     */
    private fun html(): String =
        "<!doctype html><html><head><meta charset=\"utf-8\"><style>\n" +
        (fontFaceCss ?: FONT_FACE_DEFAULT) +
        "*{box-sizing:border-box;} /* \u0e01\u0e31\u0e19 padding \u0e43\u0e19 flex cell \u0e14\u0e31\u0e19\u0e41\u0e16\u0e27\u0e40\u0e01\u0e34\u0e19 100% \u0e41\u0e25\u0e49\u0e27\u0e02\u0e2d\u0e1a\u0e02\u0e27\u0e32\u0e42\u0e14\u0e19\u0e15\u0e31\u0e14 */\n" +
        "html,body{margin:0;padding:0;background:#fff;overflow:hidden;} /* \u0e2b\u0e49\u0e32\u0e21\u0e21\u0e35 scrollbar \u2014 \u0e21\u0e31\u0e19\u0e01\u0e34\u0e19\u0e04\u0e27\u0e32\u0e21\u0e01\u0e27\u0e49\u0e32\u0e07 \u0e17\u0e33\u0e02\u0e2d\u0e1a\u0e02\u0e27\u0e32\u0e42\u0e14\u0e19\u0e15\u0e31\u0e14 */\n" +
        "body{width:${widthPx}px;padding:8px 8px 0;font-family:'Sarabun',sans-serif;font-size:${baseFont}px;\n" +
        "color:#000;line-height:1.4;-webkit-font-smoothing:none;} /* padding \u0e02\u0e49\u0e32\u0e07 = margin \u0e2b\u0e31\u0e27\u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e41\u0e1a\u0e1a\u0e40\u0e14\u0e35\u0e22\u0e27\u0e01\u0e31\u0e1a text mode */\n" +
        "img{filter:grayscale(1) contrast(1.2);}\n" +
        "</style></head><body>$out<div style=\"height:8px\"></div></body></html>"

    /**
     * Cell text and alignment; the text is escaped later, in rowCellsHtml.
     */
    private data class Col(val text: String, val align: String = "left")

    /**
     * Output of lineStyle: the div's CSS, a horizontal scale (1.0 means none) and the transform
     * origin.
     */
    private data class LineStyle(
        val style: String,
        val spanScaleX: Double,
        val origin: String,
    )

    /**
     * fontFaceCss is shared by every builder and is volatile, so a value set on one thread is seen
     * by builds on another; it is read when html() runs. PAPER_DOTS is public, unlike the other
     * tables.
     */
    companion object {
        /** @font-face CSS ที่ใช้แทนค่าเริ่มต้น (null → ใช้ฟอนต์ Sarabun จาก assets) */
        @Volatile
        var fontFaceCss: String? = null

        /**
         * The default faces map weights 400 and 700 to two asset files, so font-weight 400 or 700
         * in the markup chooses between them.
         */
        private const val FONT_FACE_DEFAULT =
            "@font-face{font-family:'Sarabun';src:url('file:///android_asset/fonts/Sarabun-SemiBold.ttf');font-weight:400;}\n" +
            "@font-face{font-family:'Sarabun';src:url('file:///android_asset/fonts/Sarabun-Bold.ttf');font-weight:700;}\n"

        // ความกว้างพื้นที่พิมพ์ (dot) ตามขนาดกระดาษ
        val PAPER_DOTS = mapOf("58" to 384, "80" to 576)

        // ขนาดตัวอักษรพื้นฐาน (px) ตามขนาดกระดาษ
        private val BASE_FONT = mapOf("58" to 22, "80" to 24)

        /**
         * Used by lineStyle and img; a value not listed falls back to left or center respectively.
         */
        private val ALIGN_CSS = mapOf("left" to "left", "center" to "center", "right" to "right")
        /**
         * Captures a dot path of word characters and dots between double braces, with optional
         * spaces inside.
         */
        private val MUSTACHE = Regex("\\{\\{\\s*([\\w.]+)\\s*\\}\\}")
        /**
         * Anchored only at the start of the string, so only indentation before the first character
         * is kept.
         */
        private val LEADING_SPACES = Regex("^ +")

        // รายการชำระที่ label เป็นภาษี/ค่าบริการ/ยอดรวม ไม่ต้องแสดงซ้ำ
        private val SKIP_PAYMENT_RE = Regex(
            "(\u0e20\u0e32\u0e29\u0e35|vat|service.*charge|\u0e40\u0e0b\u0e2d\u0e23\u0e4c\u0e27\u0e34\u0e2a|\u0e04\u0e48\u0e32\u0e1a\u0e23\u0e34\u0e01\u0e32\u0e23|\u0e23\u0e27\u0e21\u0e17\u0e31\u0e49\u0e07\u0e2a\u0e34\u0e49\u0e19|\u0e22\u0e2d\u0e14\u0e2a\u0e38\u0e17\u0e18\u0e34|grand.*total)",
            RegexOption.IGNORE_CASE,
        )

        // label ที่เป็นยอดรวมทั้งสิ้น → แสดงตัวหนาและใหญ่
        private val GRAND_TOTAL_RE = Regex(
            "(\u0e23\u0e27\u0e21\u0e17\u0e31\u0e49\u0e07\u0e2a\u0e34\u0e49\u0e19|\u0e22\u0e2d\u0e14\u0e2a\u0e38\u0e17\u0e18\u0e34|grand.?total)",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Renders a report on a fresh builder whose vars hold only the paper width. unsupported is
         * always empty here, and the drawer flag stays false.
         */
        fun buildShiftReportHtml(data: JsonObject): Result {
            val builder = HtmlReceiptBuilder(paperVars(data.string("paper_width")))
            builder.renderShiftReport(data)
            return Result(builder.html(), builder.widthPx, builder.cutRequested, builder.drawerRequested, emptyList())
        }

        /**
         * Same pattern for the test page; a null width means 80mm.
         */
        fun buildTestHtml(paperWidth: String?): Result {
            val builder = HtmlReceiptBuilder(paperVars(paperWidth))
            builder.renderTest()
            return Result(builder.html(), builder.widthPx, builder.cutRequested, builder.drawerRequested, emptyList())
        }

        /**
         * Minimal vars: the width plus an empty text object, so text lookups find an object.
         */
        private fun paperVars(paperWidth: String?): JsonObject = buildJsonObject {
            put("paper_width", paperWidth ?: "80")
            put("text", JsonObject(emptyMap()))
        }

        private fun esc(s: String?): String {
            // & is replaced first so the entities added for < and > are not escaped a second time.
            val t = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // ช่องว่างต้นบรรทัดคงไว้ให้เห็นการเยื้อง
            return LEADING_SPACES.replace(t) { m -> "&nbsp;".repeat(m.value.length) }
        }

        /**
         * Values outside 1..4 are pulled in: 0 becomes 1 and 6 becomes 4.
         */
        private fun Int.clampScale(): Int = this.coerceIn(1, 4)

        /**
         * Three decimals with trailing zeros and then a trailing dot removed: 0.5 gives "0.5", 2.0
         * gives "2", and 1/3 gives "0.333".
         */
        private fun fmtScale(n: Double): String =
            String.format(Locale.US, "%.3f", n).trimEnd('0').trimEnd('.')

        /**
         * Uses US format with comma grouping. digits 0 gives whole numbers and any other value two
         * decimals, so "1234.5" prints as 1,235 or 1,234.50. Missing or unparseable input prints
         * "-".
         */
        private fun fmtMoney(n: String?, digits: Int = 0): String {
            val v = n?.toDoubleOrNull() ?: return "-"
            return if (digits == 0) String.format(Locale.US, "%,.0f", v) else String.format(Locale.US, "%,.2f", v)
        }

        // จำนวนเต็มแสดงไม่มีทศนิยม
        private fun fmtQty(n: String?): String {
            // Missing or unparseable input prints "0". Whole finite values drop decimals ("2.0"
            // gives 2); others keep two ("1.5" gives 1.50).
            val v = n?.toDoubleOrNull() ?: return "0"
            return if (!v.isInfinite() && v == floor(v)) v.toLong().toString() else String.format(Locale.US, "%.2f", v)
        }

        /**
         * Returns a suffix with a leading space: "7" gives " 7%" and "7.5" gives " 7.5%"; zero or
         * unparseable gives an empty string.
         */
        private fun fmtPercent(rate: String?): String {
            val r = rate?.toDoubleOrNull() ?: return ""
            if (r == 0.0) return ""
            return if (r == floor(r)) " ${r.toLong()}%" else " $r%"
        }

        // QR เป็น PNG data URL ฝังใน HTML (โมดูลดำบนพื้นขาว); ล้มเหลว → null
        private fun qrDataUrl(payload: String, sizePx: Int): String? = try {
            // Encodes the payload with medium error correction and no quiet zone, at a square size
            // clamped to 80..640. Set modules are painted black and others white in an ARGB
            // bitmap, which is compressed to PNG and returned as a base64 data URL with no line
            // breaks. Any exception yields null.
            val dim = sizePx.coerceIn(80, 640)
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 0,
            )
            val mat = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, dim, dim, hints)
            val w = mat.width
            val h = mat.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                // Pixels are stored row-major as y*w+x, matching the stride w passed to setPixels.
                pixels[y * w + x] = if (mat.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bmp.setPixels(pixels, 0, w, 0, 0, w, h)
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // The bitmap is recycled right after compression because only the PNG bytes are
            // needed.
            bmp.recycle()
            val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            "data:image/png;base64,$b64"
        } catch (_: Exception) { null }
    }
}
