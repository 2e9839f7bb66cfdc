/*
 * Renders a cloud print job, given as a type string and a JSON payload, into ESC/POS commands on
 * the supplied EscPos builder. render first fills in missing layout keys from the PrinterConfig,
 * then sets the per-call fields jobCols and wide, and only then dispatches by type to a receipt,
 * kitchen, QR, shift-report or utility renderer. Every renderer is built from the same primitives
 * (center, pair, amountRow, sep, wideCols), and those read jobCols and wide. So those two fields
 * hold state shared across the calls, and render must run first. When the encoding is UTF-8,
 * columns are placed by absolute dot position; otherwise they are padded as fixed-width text.
 */
package com.garmenix.printer.agent.escpos

import com.garmenix.printer.agent.escpos.TextRenderer.Align
import com.garmenix.printer.agent.escpos.TextRenderer.Column
import com.garmenix.printer.agent.printer.PrinterConfig
import java.text.DecimalFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Turns a cloud job (type + payload) into ESC/POS output.
 */
class JobRenderer(private val esc: EscPos) {

    /** Job-aware layout: the job payload may override the printer's char-per-line. */
    private var jobCols = 46

    /** True when the printer encoding is UTF-8; columns are then placed by dot position. */
    private var wide = false

    /**
     * Entry point for one job. It overwrites jobCols and wide before anything prints, so every
     * helper called below sees the layout for this job and not the previous one.
     */
    fun render(type: String, data: JsonObject, cfg: PrinterConfig) {
        // The encoding is trimmed and lower-cased first, so values such as " UTF-8" or "utf8" also
        // switch on dot-positioned wide mode.
        val enc = cfg.encoding.trim().lowercase()
        wide = enc == "utf-8" || enc == "utf8"

        // Fall back to the printer's char-per-line config when the payload lacks it.
        val p = if (data["char_per_line"] == null || data["paper_width"] == null) {
            // Builds a copy of the payload that keeps every existing key and adds only the layout
            // keys that are missing. For example, a payload without char_per_line on a printer
            // whose widthCols is 42 reaches paperCols with char_per_line = 42.
            buildJsonObject {
                data.forEach { (k, v) -> put(k, v) }
                if (data["char_per_line"] == null) put("char_per_line", cfg.widthCols)
                if (data["paper_width"] == null) put("paper_width", cfg.paperWidth)
            }
        } else data
        // paperCols on the merged object fixes the width that center and pair use for the whole
        // job. The section renderers compute the same value again for their own rows.
        jobCols = paperCols(p)
        // With the template renderer on, receipt-family jobs carrying a commands array (else the
        // printer's stored template commands) print through the template interpreter.
        if (ENABLE_TEMPLATE_RENDERER && type in setOf("receipt", "order", "kitchen", "qr")) {
            // A non-empty commands array in the payload wins; otherwise the printer's stored
            // template JSON is parsed. If it fails to parse or is not an array, the result is null
            // and the built-in renderer runs instead.
            val cmds = (p["commands"] as? JsonArray)?.takeIf { it.isNotEmpty() }
                ?: cfg.templateCommandsJson?.let { runCatching { Json.parseToJsonElement(it) as? JsonArray }.getOrNull() }
            // The early return stops the type-specific renderer from printing the same job a
            // second time after the template output.
            if (!cmds.isNullOrEmpty()) { TemplateInterpreter(esc, wide).apply(cmds, p); return }
        }
        // Any type not listed here, including an empty string, goes to renderGeneric, which prints
        // a short identification block rather than failing.
        when (type) {
            "receipt" -> renderReceipt(p)
            "order", "kitchen" -> renderKitchen(p)
            "qr" -> renderQr(p)
            "shift_report" -> renderShiftReport(p)
            "drawer" -> esc.drawer()
            "test" -> renderTest(cfg)
            "calibrate" -> renderCalibration()
            "calibrate-thai" -> renderCalibration()
            else -> renderGeneric(type, p, cfg)
        }
    }

    // ── Receipt ────────────────────────────────────────────────────────────
    private fun renderReceipt(p: JsonObject) {
        // Older payloads keep their fields in a "text" block, and newer ones use nested objects.
        // When "text" is absent, t falls back to the payload itself, so the fallback keys are read
        // from the top level.
        val t = p.obj("text") ?: p
        val store = p.obj("store")
        val doc = p.obj("doc")
        val venue = p.obj("venue")
        val cust = p.obj("customer")
        val oper = p.obj("operator")
        val cols = paperCols(p)

        renderReceiptLogo(p, store)
        center(store?.str("name") ?: t.str("store_name"), bold = true, w = 2, h = 2)
        center(store?.str("address") ?: t.str("store_addr"))
        center(store?.str("phone") ?: t.str("store_concact"))
        // The tax ID line is printed only when store.tax_id exists and is not blank; there is no
        // text-block fallback for it.
        store?.str("tax_id")?.takeIf { it.isNotBlank() }?.let { center("เลขประจำตัวผู้เสียภาษี $it") }
        esc.feed(1)

        // Each pair call silently skips a null or blank value, so a receipt lists only the header
        // fields the payload actually carries.
        pair("เลขที่", doc?.str("no") ?: t.str("invoice_id"))
        pair("เลขออเดอร์", t.str("platform_order_no"))
        pair("วันที่", doc?.str("issued_at") ?: t.str("invoice_date"))
        (venue?.str("table") ?: t.str("invoice_table"))?.takeIf { it.isNotBlank() }?.let {
            // If the table value already starts with "โต๊ะ", the label is left empty so the word
            // is not printed twice. For example, "โต๊ะ 5" prints with no label, and "5" prints as
            // "โต๊ะ" / "5".
            val label = if (it.trimStart().startsWith("โต๊ะ")) "" else "โต๊ะ"
            pair(label, it)
        }
        pair("ช่องทาง", t.str("delivery_channel"))
        pair("พนักงาน", oper?.str("cashier") ?: t.str("cashier"))
        // Customer lines appear when either the newer customer.show flag is true or the legacy
        // show_customer integer is exactly 1.
        if ((cust?.bool("show") == true) || t.int("show_customer") == 1) {
            pair("ลูกค้า", cust?.str("name") ?: t.str("invoice_customer_name"))
            pair("ติดต่อ", cust?.str("contact") ?: t.str("invoice_customer_contact"))
            pair("จำนวนลูกค้า", cust?.str("count") ?: t.str("invoice_customer_count"))
        }
        pair("หมายเหตุ", t.str("bill_note"))
        sep(cols)

        // An explicit doc.kind_label wins. Otherwise, a temp type or a preview kind selects the
        // billing-slip title, and anything else gets the receipt title.
        val kindLabel = doc?.str("kind_label")
            ?: if ((t.str("type") ?: p.str("kind")) == "temp" || p.str("kind") == "preview") "ใบเรียกเก็บเงิน"
            else "ใบเสร็จรับเงิน"
        center(kindLabel, bold = true)
        sep(cols)

        // Items: top-level first, then the text block.
        val items = p.arr("items") ?: t.arr("items") ?: JsonArray(emptyList())
        // Each list falls back from the newer top-level key to the legacy text-block key, and then
        // to an empty array, so a missing section prints nothing instead of throwing.
        renderReceiptItems(items, cols)

        // Item discounts.
        val discounts = p.arr("discounts") ?: t.arr("discountitems") ?: JsonArray(emptyList())
        renderDiscounts(discounts, cols)

        // Charges: prefer the p.charges object, fall back to the text fields.
        renderTotals(p, t, cols)

        // Payments.
        val payments = p.arr("payments_v2") ?: t.arr("payments") ?: JsonArray(emptyList())
        renderPayments(payments, cols)

        // Optional multi-currency block.
        renderMultiCurrency(p.arr("multi_currency"), cols)

        // The thanks line always prints, using the default text when the footer or its thanks
        // value is missing. Extra footer lines that are not primitives, or are blank, are dropped.
        val ft = p.obj("footer")
        center(ft?.str("thanks") ?: "ขอบคุณที่ใช้บริการ", bold = true)
        (ft?.arr("extra_lines") ?: JsonArray(emptyList())).forEach { ln ->
            lineValue(ln)?.takeIf { it.isNotBlank() }?.let { center(it) }
        }

        // QR attachments (PromptPay / feedback).
        renderReceiptQr(p)
    }

    /**
     * Non-wide layout: name, 6-column quantity and 10-column amount. At 46 columns the name gets
     * 30, and 30+6+10 = 46. At 32 columns the name gets 16, and 16+6+10 = 32.
     */
    private fun renderReceiptItems(items: JsonArray, cols: Int) {
        val nameW = (cols - 16).coerceAtLeast(16)
        sep(cols)
        // In wide mode the header's quantity is anchored to end at column cols-10 and the price at
        // column cols, which is 36 and 46 on 46-column paper.
        if (wide) wideCols(listOf("รายการ"), listOf("จำนวน" to (cols - 10), "ราคา" to cols))
        else esc.line(row(Column("รายการ", nameW), Column("จำนวน", 6, Align.RIGHT), Column("ราคา", 10, Align.RIGHT)))
        sep(cols)
        for (el in items) {
            val item = el as? JsonObject ?: continue
            val name = item.str("name") ?: item.str("text") ?: ""
            // Quantity accepts qty or amount, and amount accepts line_total, price or total, in
            // that order. A missing amount prints as 0.00.
            val qty = qty(item.num("qty") ?: item.num("amount"))
            val amt = money(item.num("line_total") ?: item.num("price") ?: item.num("total") ?: 0.0)
            val parts = TextRenderer.wrap(name, nameW, wide)
            if (wide) {
                wideCols(parts, listOf(qty to (cols - 10), amt to cols))
            } else {
                // Quantity and amount go only on the first wrapped line of the name; continuation
                // lines leave those columns blank.
                parts.forEachIndexed { i, part ->
                    esc.line(row(
                        Column(part, nameW),
                        Column(if (i == 0) qty else "", 6, Align.RIGHT),
                        Column(if (i == 0) amt else "", 10, Align.RIGHT),
                    ))
                }
            }
            // Modifiers and notes wrap to nearly the full width with a two-space indent. A
            // modifier can be an object with a name or a bare string.
            val modW = (cols - 2).coerceAtLeast(12)
            (item.arr("modifiers") ?: JsonArray(emptyList())).forEach { mod ->
                val mn = (mod as? JsonObject)?.str("name") ?: lineValue(mod)
                if (!mn.isNullOrBlank()) {
                    TextRenderer.wrap("  + $mn", modW, wide).forEach { esc.line(it) }
                }
            }
            item.str("note")?.takeIf { it.isNotBlank() }?.let { n ->
                TextRenderer.wrap("  * $n", modW, wide).forEach { esc.line(it) }
            }
        }
        sep(cols)
    }

    /**
     * Each discount prints as a negative amount. An entry with neither amount nor price is skipped
     * entirely, not shown as zero.
     */
    private fun renderDiscounts(discounts: JsonArray, cols: Int) {
        for (el in discounts) {
            val d = el as? JsonObject ?: continue
            val name = d.str("name") ?: d.str("label") ?: "ส่วนลด"
            val amount = d.num("amount") ?: d.num("price") ?: continue
            amountRow(name, -amount, cols)
        }
    }

    private fun renderTotals(p: JsonObject, t: JsonObject, cols: Int) {
        // If a charges object exists, this branch returns at the end, so the text-block totals are
        // ignored even when charges is empty. The separator before the net total is always printed
        // in this branch.
        p.obj("charges")?.let { ch ->
            ch.num("subtotal")?.let { amountRow("ยอดรวม", it, cols) }
            ch.obj("service_charge")?.let { sc ->
                val label = sc.str("label") ?: "ค่าบริการ"
                amountRow(label, sc.num("amount") ?: 0.0, cols)
            }
            ch.obj("vat")?.let { v ->
                val label = v.str("label") ?: "ภาษีมูลค่าเพิ่ม"
                amountRow(label, v.num("amount") ?: 0.0, cols)
            }
            // Rounding and other charges are omitted when they are zero, whereas subtotal, service
            // charge and VAT print whenever they are present, even at 0.00.
            ch.num("rounding")?.takeIf { it != 0.0 }?.let { amountRow("ปัดเศษ", it, cols) }
            ch.num("other_charges")?.takeIf { it != 0.0 }?.let { amountRow("เก็บเงินเพิ่ม", it, cols) }
            sep(cols)
            ch.num("total")?.let { amountRow("ยอดสุทธิ", it, cols, bold = true) }
            return
        }
        // Fallback: text block keys.
        t.num("subtotal")?.let { amountRow("ยอดรวม", it, cols) }
        t.obj("service_charge")?.let { amountRow(it.str("label") ?: "ค่าบริการ", it.num("amount") ?: 0.0, cols) }
        t.obj("vat")?.let { amountRow(it.str("label") ?: "ภาษีมูลค่าเพิ่ม", it.num("amount") ?: 0.0, cols) }
        // In the fallback branch the separator prints only together with the total.
        t.num("total")?.let { sep(cols); amountRow("ยอดสุทธิ", it, cols, bold = true) }
    }

    private fun renderPayments(payments: JsonArray, cols: Int) {
        for (el in payments) {
            val pm = el as? JsonObject ?: continue
            val name = pm.str("label") ?: pm.str("payment_name") ?: "ชำระเงิน"
            // A payment with no amount or payment_amount is skipped; a missing label falls back to
            // a generic one.
            val amount = pm.num("amount") ?: pm.num("payment_amount") ?: continue
            amountRow(name, amount, cols)
        }
    }

    /**
     * A string amount is printed as given, so preformatted currency text is preserved; only a
     * non-string or missing amount is formatted with the money pattern.
     */
    private fun renderMultiCurrency(rows: JsonArray?, cols: Int) {
        if (rows == null || rows.isEmpty()) return
        sep(cols)
        center("Multi Currency", bold = true)
        for (el in rows) {
            val m = el as? JsonObject ?: continue
            val label = m.str("code") ?: m.str("currency") ?: ""
            val value = m.str("amount") ?: money(m.num("amount") ?: 0.0)
            pair(label, value)
        }
    }

    private fun renderReceiptQr(p: JsonObject) {
        // QR module size is 5 on 58 mm paper and 6 otherwise; the same rule appears in renderQr.
        val size = if (p.str("paper_width") == "58") 5 else 6
        val qr = p.obj("qr")
        val promptpay = qr?.obj("promptpay")
        // PromptPay prefers the raw payload over a URL. Each QR block prints only when its value
        // is non-blank, so a receipt can show none, one or both.
        val pp = promptpay?.str("payload") ?: promptpay?.str("url")
        if (!pp.isNullOrBlank()) {
            sep(paperCols(p))
            center(promptpay?.str("label") ?: "ชำระผ่าน PromptPay", bold = true)
            // Alignment is reset to LEFT after the QR so that the following rows, which assume
            // left alignment, are not centred.
            esc.align(EscPos.Align.CENTER).nativeQr(pp, size).align(EscPos.Align.LEFT)
        }
        val feedback = qr?.obj("feedback")
        val fb = feedback?.str("url")
        if (!fb.isNullOrBlank()) {
            sep(paperCols(p))
            center(feedback?.str("label") ?: "รีวิว/ติดต่อ", bold = true)
            esc.align(EscPos.Align.CENTER).nativeQr(fb, size).align(EscPos.Align.LEFT)
        }
    }

    // ── Kitchen ────────────────────────────────────────────────────────────
    private fun renderKitchen(p: JsonObject) {
        val cols = paperCols(p)
        // The title is hidden only when show_title is explicitly false; a missing or non-boolean
        // value keeps it.
        if (p.bool("show_title") != false) {
            center("** ใบสั่งอาหาร **", bold = true, w = 2, h = 1)
        }
        if (p.bool("is_addon") == true) {
            center(p.str("added_label")?.takeIf { it.isNotBlank() } ?: "* เพิ่มรายการ", bold = true, w = 2, h = 1)
        }

        val orderType = p.str("order_type_label")
        val contextLabel = p.str("context_label")
        val printerName = p.str("printer_name")
        // Station header: either label alone if the other is blank. When both are set and the
        // order type is "ทานที่ร้าน" or "บุฟเฟ่ต์", "โต๊ะ" is added before a context that lacks
        // it. For example, "บุฟเฟ่ต์" with "7" gives "บุฟเฟ่ต์ / โต๊ะ 7", while other types join
        // as "type / context".
        var station: String? = orderType
        if (orderType.isNullOrBlank()) {
            station = contextLabel?.takeIf { it.isNotBlank() }
        } else if (contextLabel.isNullOrBlank()) {
            station = orderType
        } else {
            station = if ((orderType == "ทานที่ร้าน" || orderType == "บุฟเฟ่ต์") &&
                !contextLabel.trimStart().startsWith("โต๊ะ")
            ) {
                "$orderType / โต๊ะ $contextLabel"
            } else {
                "$orderType / $contextLabel"
            }
        }
        // The printer name is shown small above a station header, and is promoted to the large
        // header only when there is no station.
        if (station != null) {
            if (!printerName.isNullOrBlank()) {
                center("( $printerName )", bold = true)
            }
            center(station, bold = true, w = 2, h = 1)
        } else if (!printerName.isNullOrBlank()) {
            // No station/context at all: fall back to the printer name as the
            // header so the slip still says which printer/station it came from.
            center(printerName, bold = true, w = 2, h = 1)
        }
        p.str("date")?.takeIf { it.isNotBlank() }?.let { center(it, bold = true) }

        pair("Order", p.str("order_no"))
        pair("พนักงาน", p.str("cashier"))
        pair("โซน", p.str("zone"))
        // The item position line needs both item_index and item_total to be integers.
        if (p.int("item_index") != null && p.int("item_total") != null) {
            esc.bold(true).line("รายการที่ ${p.int("item_index")}/${p.int("item_total")}").bold(false)
        }
        sep(cols, '=')

        val data = p.arr("data") ?: JsonArray(emptyList())
        // Item names wrap into about half the paper width (printed double size);
        // the quantity is placed against the right edge on the first line.
        val nameChars = (cols / 2).coerceAtLeast(12)
        val nameW = (nameChars - 4).coerceAtLeast(8)
        // The quantity's right edge is the paper width in dots, for example 46 × 12 = 552.
        val qtyRightEdge = cols * CHAR_DOT
        for (el in data) {
            val item = el as? JsonObject ?: continue
            val name = item.str("text") ?: item.str("name") ?: ""
            val qty = qty(item.num("amount") ?: item.num("qty"))
            val qtyText = "x$qty"
            TextRenderer.wrap(name, nameW, wide).forEachIndexed { i, part ->
                esc.size(2, 2).bold(true).text(part)
                if (i == 0) {
                    // The measured width is doubled because the quantity is printed at double
                    // size. The start position is floored at 0 so a very wide quantity cannot
                    // produce a negative offset.
                    val qw = TextRenderer.widthDots(qtyText, CHAR_DOT, THAI_DOT) * 2
                    esc.absPos((qtyRightEdge - qw).coerceAtLeast(0)).text(qtyText)
                }
                // Size and bold are reset after every line so that the notes and footer below
                // print at normal size.
                esc.lf().size().bold(false)
            }
            item.str("note")?.takeIf { it.isNotBlank() }?.let { note ->
                TextRenderer.wrap("  $note", nameChars, wide).forEach { esc.size(2, 1).bold(true).line(it).size().bold(false) }
            }
        }
        sep(cols, '=')
        // The total sums amount or qty per item and counts objects as 0 when neither is present.
        // The item count uses data.size, which includes non-object entries.
        val qtyTotal = data.sumOf { (it as? JsonObject)?.let { j -> j.num("amount") ?: j.num("qty") } ?: 0.0 }
        pair("รวม ${data.size} รายการ", "${qty(qtyTotal)} ชิ้น")
    }

    // ── Shift report ───────────────────────────────────────────────────────
    private fun renderShiftReport(p: JsonObject) {
        // The report may be nested under "report" or sent flat; the shift number also falls back
        // to a separate shift object.
        val report = p.obj("report") ?: p
        val header = report.obj("header")
        val summary = report.obj("summary")
        val detail = report.obj("detail")
        val cols = paperCols(p)

        center(header?.str("store_name"), bold = true, w = 2, h = 2)
        center("รายงานสรุปยอดขาย", bold = true)
        pair("เลขกะ", header?.str("shift_number") ?: p.obj("shift")?.str("shift_number"))
        pair("พิมพ์โดย", header?.str("printed_by"))
        pair("วันที่พิมพ์", header?.str("printed_at"))
        val pf = header?.str("period_from")
        val pt = header?.str("period_to")
        if (!pf.isNullOrBlank() || !pt.isNullOrBlank()) {
            // The period prints "from ~ to" when both are present, or just the one that exists.
            pair("ช่วงเวลา", listOfNotNull(pf, pt).joinToString(" ~ "))
        }

        section("สรุปยอดขาย", cols)
        // Each summary and detail line prints only when its key parses as a number. Counts go
        // through qty so whole numbers show without decimals.
        summary?.num("total_received")?.let { amountRow("รวมยอดเงินที่ได้รับ", it, cols, bold = true) }
        summary?.num("dine_in_sales")?.let { amountRow("ทานที่ร้าน", it, cols) }
        summary?.num("takeaway_pickup_sales")?.let { amountRow("กลับบ้าน", it, cols) }
        summary?.num("takeaway_delivery_sales")?.let { amountRow("จัดส่ง", it, cols) }
        summary?.num("total_invoices")?.let { pair("จำนวนบิลทั้งหมด", qty(it)) }
        summary?.num("voided_invoices")?.let { pair("บิลยกเลิก", qty(it)) }
        summary?.num("total_customers")?.let { pair("จำนวนลูกค้า", qty(it)) }

        section("รายละเอียด", cols)
        detail?.num("gross_sales")?.let { amountRow("ยอดขายรวม", it, cols) }
        detail?.num("total_discounts")?.let { amountRow("รวมส่วนลด", it, cols) }
        detail?.num("total_service_charge")?.let { amountRow("ค่าบริการ", it, cols) }
        detail?.num("total_other_charges")?.let { amountRow("เก็บเงินเพิ่ม", it, cols) }
        detail?.num("total_vat")?.let { amountRow("ภาษี", it, cols) }
        detail?.num("total_rounding")?.let { amountRow("ปัดเศษ", it, cols) }
        detail?.num("net_received")?.let { amountRow("รับสุทธิ", it, cols, bold = true) }

        tableSection("ยอดขายตามช่องทาง", report.obj("channels"), "name", cols)
        tableSection("การชำระเงิน", report.obj("payments"), "name", cols)
        tableSection("เงินเข้า / เงินออก", report.obj("cash_flow"), "label", cols)
        tableSection("ส่วนลด", report.obj("discounts"), "label", cols)
        tableSection("เก็บเงินเพิ่ม", report.obj("extra_charges"), "label", cols)
        tableSection("ประเภทรายการ", report.obj("categories"), "name", cols)
        tableSection("เมนูย่อย", report.obj("sub_items"), "name", cols)

        sep(cols, '=')
        center("จบรายงาน")
    }

    /**
     * A missing section or a missing rows array prints nothing. A present but empty rows array
     * still prints the title with a "no data" line.
     */
    private fun tableSection(title: String, sec: JsonObject?, labelKey: String, cols: Int) {
        if (sec == null) return
        val rows = sec.arr("rows") ?: return
        section(title, cols)
        if (rows.isEmpty()) {
            center("- ไม่มีข้อมูล -")
            return
        }
        // Non-wide layout: label, 5-column count and 14-column amount. At 46 columns the label
        // gets 27, and 27+5+14 = 46. In wide mode the count ends at column cols-14 and the amount
        // at cols.
        val labelW = (cols - 19).coerceAtLeast(8)
        for (el in rows) {
            val rr = el as? JsonObject ?: continue
            val parts = TextRenderer.wrap(rr.str(labelKey) ?: "", labelW, wide)
            if (wide) {
                wideCols(parts, listOf(qty(rr.num("count")) to (cols - 14), money(rr.num("amount") ?: 0.0) to cols))
            } else {
                parts.forEachIndexed { i, part ->
                    esc.line(row(
                        Column(part, labelW),
                        Column(if (i == 0) qty(rr.num("count")) else "", 5, Align.RIGHT),
                        Column(if (i == 0) money(rr.num("amount") ?: 0.0) else "", 14, Align.RIGHT),
                    ))
                }
            }
        }
        // The total row is wrapped in bold; in non-wide mode its label column has the same width
        // as the rows above, so the numbers line up.
        val total = sec.obj("total")
        if (total != null) {
            sep(cols)
            esc.bold(true)
            if (wide) {
                wideCols(listOf("ทั้งหมด"), listOf(qty(total.num("count")) to (cols - 14), money(total.num("amount") ?: 0.0) to cols))
            } else {
                esc.line(row(
                    Column("ทั้งหมด", cols - 19),
                    Column(qty(total.num("count")), 5, Align.RIGHT),
                    Column(money(total.num("amount") ?: 0.0), 14, Align.RIGHT),
                ))
            }
            esc.bold(false)
        }
    }

    // ── QR ─────────────────────────────────────────────────────────────────
    private fun renderQr(p: JsonObject) {
        // The QR content is taken from qr_payload, then qr_url, then url. If none is present the
        // code block is skipped but the header still prints.
        val url = p.str("qr_payload") ?: p.str("qr_url") ?: p.str("url") ?: ""
        val store = p.obj("store")
        center(store?.str("name") ?: p.str("store_name"), bold = true, w = 2, h = 2)
        // The kind qr_payment selects the payment layout; every other kind uses the self-order
        // table layout.
        if (p.str("kind") == "qr_payment") {
            center("QR Payment", bold = true)
            pair("ยอดเงิน", p.str("amount"))
            pair("อ้างอิง", p.str("reference"))
            pair("Order", p.str("order_no"))
            pair("โต๊ะ", p.str("table"))
            pair("หมดอายุ", p.str("expires_min")?.let { "$it นาที" })
        } else {
            center("SELF-ORDER QR CODE", bold = true)
            p.str("table_name")?.let { center("โต๊ะ $it", bold = true, w = 2, h = 2) }
            pair("Order", p.str("order_no"))
            pair("เปิดโต๊ะ", listOfNotNull(p.str("order_date"), p.str("order_opened")).joinToString(" "))
            // A persons count of "0" is hidden, while a missing one is hidden by the null check.
            p.str("persons_count")?.takeIf { it != "0" }?.let { pair("จำนวนลูกค้า", "$it คน") }
            pair("บุฟเฟต์", p.str("buffet_name"))
        }
        if (url.isNotBlank()) {
            sep(paperCols(p))
            val size = if (p.str("paper_width") == "58") 5 else 6
            esc.align(EscPos.Align.CENTER).nativeQr(url, size)
            // The payload as text under the QR code.
            esc.align(EscPos.Align.CENTER).line(url).align(EscPos.Align.LEFT)
        }
    }

    // ── Misc ───────────────────────────────────────────────────────────────
    private fun renderTest(cfg: PrinterConfig) {
        center("ทดสอบปริ้น", bold = true, w = 2, h = 2)
        center("Tillbox Android Printer Agent")
        pair("Printer", cfg.name)
        pair("Agent ID", cfg.agentId)
        pair("Type", cfg.type.name)
        // The IP and port are joined with ":" only when both exist; with one missing, the present
        // value prints alone, and with both missing, pair skips the blank line.
        pair("LAN", listOfNotNull(cfg.ip, cfg.port?.toString()).joinToString(":"))
        esc.feed(1)
    }

    private fun renderCalibration() {
        // Prints every ESC/POS CPn bank (n=0..50) with a Thai sample, one row per bank,
        // so we can visually find which n renders Thai correctly for THIS printer.
        esc.align(EscPos.Align.LEFT)
        esc.line("=== Thai codepage calibration ===")
        // Each line switches code page before printing, so every row shows the same sample under a
        // different bank from 0 to 50.
        for (n in 0..50) {
            esc.codePage(n).line("n=${n.toString().padStart(2, '0')}: ทดสอบไทย ฿ ABC")
        }
        // Code page 0 is restored so the following output does not stay on bank 50.
        esc.codePage(0)
    }

    private fun renderGeneric(type: String, p: JsonObject, cfg: PrinterConfig) {
        center("Tillbox Print Job", bold = true)
        pair("type", type)
        pair("printer", cfg.name)
        p.str("kind")?.let { pair("kind", it) }
    }

    // ── Primitives ─────────────────────────────────────────────────────────
    private fun section(title: String, cols: Int) {
        // A section is a "=" rule, a bold centred title, then a "-" rule.
        sep(cols, '=')
        center(title, bold = true)
        sep(cols)
    }

    private fun center(text: String?, bold: Boolean = false, w: Int = 1, h: Int = 1) {
        // A null or blank text prints nothing and changes no printer state.
        if (text.isNullOrBlank()) return
        esc.align(EscPos.Align.CENTER)
        if (bold) esc.bold(true)
        if (w != 1 || h != 1) esc.size(w, h)
        // Word-wrap so long lines (address, footers, headers) don't overflow
        // the paper width; double-width text fits half as many columns.
        TextRenderer.wrap(text, jobCols / w, wide).forEach { esc.line(it) }
        // Size, bold and alignment are restored in reverse order so each call leaves the printer
        // in its default state.
        if (w != 1 || h != 1) esc.size()
        if (bold) esc.bold(false)
        esc.align(EscPos.Align.LEFT)
    }

    /** Label on the left, value on the right — wraps when the label is long. */
    private fun pair(label: String, value: String?) {
        // A blank value drops the whole row, label included; callers use this to make optional
        // fields disappear.
        if (value.isNullOrBlank()) return
        if (wide) {
            // Right-align the value at a dot position; the label wraps in the space left.
            val vw = TextRenderer.visualWidth(value, wide)
            // In wide mode the label gets what remains after the value and one gap column, with at
            // least 8 columns. For example, a value 10 columns wide on 46-column paper leaves 35
            // columns for the label.
            val labelCols = (jobCols - vw - 1).coerceAtLeast(8)
            wideCols(TextRenderer.wrap(label, labelCols, wide), listOf(value to jobCols))
            return
        }
        // Non-wide mode uses a fixed 18-column label and gives the rest to the value, which is 28
        // at 46 columns.
        val labelW = 18
        val valW = jobCols - labelW
        val labels = TextRenderer.wrap(label, labelW, wide)
        labels.forEachIndexed { i, part ->
            esc.line(row(
                Column(part, labelW),
                Column(if (i == 0) value else "", valW, Align.RIGHT),
            ))
        }
    }

    /** Label on the left, amount right-aligned. */
    private fun amountRow(label: String, amount: Double, cols: Int, bold: Boolean = false) {
        if (bold) esc.bold(true)
        // The amount gets 14 columns and the label gets the rest, with at least 8. At 46 columns
        // that is 32 + 14.
        val labelW = (cols - 14).coerceAtLeast(8)
        val parts = TextRenderer.wrap(label, labelW, wide)
        if (wide) wideCols(parts, listOf(money(amount) to cols))
        else parts.forEachIndexed { i, part ->
            esc.line(row(Column(part, labelW), Column(if (i == 0) money(amount) else "", 14, Align.RIGHT)))
        }
        if (bold) esc.bold(false)
    }

    private fun sep(cols: Int, ch: Char = '-') {
        // The rule length is clamped to 32–48 characters. For example, cols 20 gives 32 dashes and
        // cols 60 gives 48.
        esc.line(ch.toString().repeat(cols.coerceIn(32, 48)))
    }

    /** Fixed-width column row. */
    private fun row(vararg cols: Column): String = TextRenderer.row(cols.toList(), wide)

    /**
     * Wide-mode columns: each value is right-anchored at its own column stop
     * and printed at that absolute dot position, since Thai is variable-width
     * and padding can't align it. Values go on the first label line only.
     */
    private fun wideCols(labelLines: List<String>, valueCols: List<Pair<String, Int>>) {
        // Absolute positions are measured from the left margin, so left alignment is forced first.
        esc.align(EscPos.Align.LEFT)
        // An empty label list becomes one blank line so that the values are still printed.
        val lines = labelLines.ifEmpty { listOf("") }
        lines.forEachIndexed { i, part ->
            esc.text(part)
            if (i == 0) {
                for ((value, stopCol) in valueCols) {
                    if (value.isEmpty()) continue
                    val vdots = TextRenderer.widthDots(value, CHAR_DOT, THAI_DOT)
                    // The value ends at stopCol × 12 dots. For example, a value measured at 60
                    // dots with a stop at column 46 starts at 552 − 60 = 492; the start is floored
                    // at 0.
                    val x = (stopCol * CHAR_DOT - vdots).coerceAtLeast(0)
                    esc.absPos(x).text(value)
                }
            }
            esc.lf()
        }
    }

    private fun paperCols(p: JsonObject): Int {
        // A char_per_line between 20 and 132 is used as is. Otherwise the width comes from
        // paper_width (top level, then the text block): "58" gives 32, and anything else,
        // including a missing value, gives 46.
        p.int("char_per_line")?.takeIf { it in 20..132 }?.let { return it }
        return if ((p.str("paper_width") ?: p.obj("text")?.str("paper_width")) == "58") 32 else 46
    }

    private fun renderReceiptLogo(p: JsonObject, store: JsonObject?) {
        // The logo is skipped only when logo is explicitly false. The URL is taken from
        // full_logo_url, then logo_url, then store.logo_url, and with none the method returns
        // quietly.
        if (p.bool("logo") == false) return
        val url = p.str("full_logo_url") ?: p.str("logo_url") ?: store?.str("logo_url") ?: return
        if (!(url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true))) {
            Timber.w("[Printer] skip receipt logo: unsupported url=$url")
            return
        }
        runCatching {
            val paperWidth = p.str("paper_width") ?: p.obj("text")?.str("paper_width")
            // The maximum image width passed to the cache is 200 for 58 mm paper and 240
            // otherwise.
            val maxW = if (paperWidth == "58") 200 else 240
            val logo = ImageCache.getOrLoad(url, maxW)
            esc.align(EscPos.Align.CENTER)
            esc.raster(logo.widthDots, logo.heightDots, logo.bytes)
            esc.align(EscPos.Align.LEFT)
            esc.feed(1)
        }.onFailure {
            Timber.w(it, "[Printer] receipt logo skipped")
            esc.align(EscPos.Align.LEFT)
        }
    }

    companion object {
        private const val ENABLE_TEMPLATE_RENDERER = false
        /**
         * MONEY always shows two decimals with grouping, for example 1234.5 → "1,234.50". QTY
         * drops trailing zeros, for example 2.5 → "2.5".
         */
        private val MONEY = DecimalFormat("#,##0.00")
        private val QTY = DecimalFormat("#,##0.##")

        // Width of one character column in dots.
        private const val CHAR_DOT = 12

        // Width of a Thai glyph in dots.
        private const val THAI_DOT = 20
    }

    // ── Value access helpers ───────────────────────────────────────────────
    private fun JsonObject.str(key: String): String? = this[key]?.lineValue
    /**
     * int and bool return null for missing keys, nested objects, arrays or primitives that do not
     * parse, so callers treat all of these as absent.
     */
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.num(key: String): Double? {
        val p = this[key] as? JsonPrimitive ?: return null
        // Numbers may arrive as JSON numbers or as strings. Commas are stripped first, so
        // "1,234.50" reads as 1234.5, while non-numeric text gives null.
        return p.doubleOrNull ?: p.contentOrNull?.replace(",", "")?.toDoubleOrNull()
    }

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
    private fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
    /**
     * Only primitives yield text. JSON null, and the literal string "null", both count as missing.
     */
    private fun lineValue(e: JsonElement): String? = (e as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }
    private val JsonElement.lineValue: String? get() = lineValue(this)

    private fun money(value: Double): String = MONEY.format(value)

    private fun qty(value: Double?): String {
        val v = value ?: 0.0
        val i = v.toInt()
        // Values within 0.0001 of a whole number print as an integer, for example 3.0 → "3".
        // Others use QTY, for example 1.25 → "1.25". A null quantity prints "0".
        return if (Math.abs(v - i) < 0.0001) i.toString() else QTY.format(v)
    }
}
