/*
 * Turns a JSON array of operation objects into calls on a shared EscPos builder, so a receipt
 * layout can be described as data. apply walks the array and passes each op to handle by its "op"
 * name. Generic ops map almost directly to EscPos calls. Receipt-family ops instead read
 * structured blocks such as store, doc, customer, items, charges, payments and footer from the
 * caller's vars object. Text passes through render, which fills {{dotted.path}} placeholders using
 * get. Column layout uses paperCols for characters per line and TextRenderer with the wide flag;
 * many styled ops restore left alignment, normal size or bold off so the next op starts from a
 * known state.
 */
package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * JSON template interpreter. Turns an instruction array into ESC/POS commands.
 *
 * Body text is interpolated via `{{path.to.var}}` against a template-vars
 * JsonObject supplied by the caller. Unknown ops are skipped and a failing
 * op never stops the rest of the template.
 */
class TemplateInterpreter(
    private val esc: EscPos,
    private val wide: Boolean = false,
) {

    /** Wide-aware row/wrap. */
    private fun trow(cols: List<TextRenderer.Column>): String = TextRenderer.row(cols, wide)
    /**
     * Like trow, this forwards the instance's wide flag, so wrapped text and padded rows are
     * measured the same way for the same printer.
     */
    private fun twrap(s: String, w: Int): List<String> = TextRenderer.wrap(s, w, wide)

    /**
     * opIf also calls this for its nested then/else arrays, so the skip-on-bad-entry and
     * swallow-on-exception rules apply at every nesting level.
     */
    fun apply(commands: JsonArray, vars: JsonObject) {
        for (raw in commands) {
            // Array elements that are not objects (strings, numbers, nested arrays) are ignored
            // rather than treated as errors.
            val op = (raw as? JsonObject) ?: continue
            // An object with no string-valued "op" key is skipped without emitting anything.
            val name = op.string("op") ?: continue
            try {
                handle(name, op, vars)
            } catch (e: Exception) {
                // Best-effort: a failing op is skipped.
            }
        }
    }

    /**
     * Each branch reads its own argument aliases, and the first present key wins (for example
     * "value" before "text"); a bare return inside a branch ends only this op, leaving nothing
     * printed for it.
     */
    private fun handle(op: String, args: JsonObject, vars: JsonObject) {
        when (op) {
            "align" -> esc.align(parseAlign(args.string("align") ?: args.string("value") ?: "left"))
            // Font selection is accepted but ignored.
            "font" -> Unit
            "bold" -> esc.bold(args.boolOrFalse("on") || args.boolOrFalse("value"))
            "underline" -> esc.underline(args.boolOrFalse("on") || args.boolOrFalse("value"))
            "invert" -> esc.invert(args.boolOrFalse("on") || args.boolOrFalse("value"))
            "size" -> {
                // Sizes are 1-based like style sizes: "w": 1 or a missing w sends normal width.
                // Clamped to 1..4.
                val w = (args.intOrNull("w") ?: args.intOrNull("width") ?: 1).clampScale()
                // Example: {"w": 3} gives w = 3, and the missing h falls back to 1, so size(3, 1)
                // is sent; w = 9 clamps to 4 and w = 0 clamps to 1.
                val h = (args.intOrNull("h") ?: args.intOrNull("height") ?: 1).clampScale()
                esc.size(w, h)
            }
            "text" -> esc.text(render(args.string("value") ?: args.string("text") ?: "", vars))
            "line" -> esc.line(render(args.string("value") ?: args.string("text") ?: "", vars))
            "lf" -> esc.lf()
            "sep" -> esc.line("-".repeat(args.intOrNull("width") ?: paperCols(vars)))
            "row" -> {
                // "cols" is checked before "columns"; if neither is an array the op prints
                // nothing, and non-object entries inside it are dropped on the next line.
                val cols = args["cols"] as? JsonArray ?: args["columns"] as? JsonArray ?: return
                val specs = cols.mapNotNull { it as? JsonObject }
                if (specs.isEmpty()) return
                // Example: cpl 46 with 3 columns gives a default width of 15 each; only columns
                // without their own "width" use this default.
                val cpl = paperCols(vars)
                // equal split default = floor(cpl / N).
                val defaultWidth = (cpl / specs.size).coerceAtLeast(1)
                val widths = specs.map { it.intOrNull("width") ?: defaultWidth }
                val total = widths.sum()
                // Normalize if explicit widths overshoot the paper width.
                val scale = if (total > cpl && total > 0) cpl.toDouble() / total else 1.0
                val rcols = specs.mapIndexed { i, spec ->
                    val text = render(spec.string("text") ?: "", vars)
                    // Floor after scaling keeps each column within its share, and the minimum of 1
                    // keeps a tiny scaled column from reaching zero width.
                    val w = (kotlin.math.floor(widths[i] * scale).toInt()).coerceAtLeast(1)
                    val al = parseAlign(spec.string("align") ?: "left")
                    TextRenderer.Column(text, w, al.toRendererAlign())
                }
                esc.line(trow(rcols))
            }
            // table: rows inline or by variable path, optional bold header.
            "table" -> opTable(args, vars)
            "barcode" -> {
                // Placeholders are resolved before the blank check, so a template like
                // "{{doc.no}}" with no matching var prints no barcode at all.
                val data = args.string("value") ?: args.string("data") ?: args.string("text") ?: ""
                val text = render(data, vars)
                if (text.isBlank()) return
                val sym = args.string("type") ?: args.string("symbology") ?: "CODE128"
                // Defaults when keys are absent: CODE128 symbology, height 80, module width 2 and
                // HRI text below.
                val height = args.intOrNull("height") ?: 80
                val widthDots = args.intOrNull("width") ?: args.intOrNull("module_width") ?: 2
                val hri = args.string("hri") ?: args.string("hri_position") ?: "below"
                // Default align 'center' for barcode.
                val align = parseAlign(args.string("align") ?: "center")
                // The chain depends on each EscPos call returning the builder. Alignment is set
                // for the barcode, a line feed ends it, and alignment goes back to left for the
                // next op.
                esc.align(align).barcode(sym, text, height, widthDots, hri).lf().align(EscPos.Align.LEFT)
            }
            "qr" -> {
                val data = args.string("value") ?: args.string("payload") ?: args.string("source") ?: ""
                val text = render(data, vars)
                // A blank payload, including one that rendered to empty, skips the QR so the
                // centering below is never sent.
                if (text.isBlank()) return
                // QR block is centered, then resets to left.
                esc.align(EscPos.Align.CENTER)
                // The module size falls back to 6 when neither "size" nor "qr_module_size" is
                // given.
                val size = args.intOrNull("size") ?: args.intOrNull("qr_module_size") ?: 6
                esc.nativeQr(text, size).align(EscPos.Align.LEFT)
            }
            // Raster image fetched via ImageCache; failures are skipped silently.
            "image" -> opImage(args, vars)
            // Cash drawer pulse.
            "drawer" -> esc.drawer()
            "cut" -> esc.cut(args.boolOrFalse("partial"))
            // Raw bytes from an int array.
            "raw_escpos", "raw" -> {
                // If "bytes" is missing or not an int array, this op writes nothing.
                val arr = args.intArray("bytes") ?: return
                // toByte keeps the low 8 bits of each int, so 27 stays 27 and 255 becomes the byte
                // 0xFF.
                esc.raw(arr.map { it.toByte() }.toByteArray())
            }
            "feed" -> {
                // Line-feed N times (at least once).
                val n = args.intOrNull("lines") ?: 1
                // Zero or negative "lines" still feeds one line.
                esc.feed(n.coerceAtLeast(1))
            }

            // ── Receipt-family opcodes ─────────────────
            "header" -> opHeader(args, vars)
            "totals" -> opTotals(args, vars)
            "payments_v2" -> opPaymentsV2(args, vars)
            "discounts_inline" -> opDiscountsInline(args, vars)
            "items_table" -> opItemsTable(args, vars)
            "customer" -> opCustomer(args, vars)
            "venue" -> opVenue(args, vars)
            "doc_meta" -> opDocMeta(args, vars)
            "doc_kind_banner" -> opDocKindBanner(args, vars)
            "footer" -> opFooter(args, vars)
            "if" -> opIf(args, vars)
            "banner" -> opBanner(args, vars)

            // ── Foreign-currency block ────
            // Emits "~ <amount> <code>" lines from `vars.multi_currency`;
            // silently no-op when the var is absent or empty.
            "multi_currency" -> opMultiCurrency(vars)

            else -> {
                // Unknown ops are skipped silently.
            }
        }
    }

    /** Table with rows inline or by variable path, plus optional bold header. */
    private fun opTable(args: JsonObject, vars: JsonObject) {
        // "rows" may be an inline array of objects or a string path into vars. Any other type, or
        // a path that resolves to a non-array, yields no rows, while the header can still print.
        val rowsExpr = args["rows"]
        val rows: List<JsonObject> = when (rowsExpr) {
            is JsonArray -> rowsExpr.mapNotNull { it as? JsonObject }
            is JsonPrimitive -> {
                // Variable reference (string path).
                val path = rowsExpr.contentOrNull ?: ""
                // The path is dotted, such as "order.lines", and is resolved through get, so array
                // indices are not supported.
                val resolved = get(vars, path)
                (resolved as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            }
            else -> emptyList()
        }
        // mapNotNull drops non-numeric entries, so a non-numeric width shifts every later width
        // one index left; columns past the list default to 10.
        val widths = (args["widths"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() } ?: emptyList()
        // Unlike widths, map keeps positions here, because a non-string entry becomes "left"
        // instead of being removed.
        val aligns = (args["aligns"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "left" } ?: emptyList()
        // header stays null when the key is absent, and that alone decides whether a header row
        // prints.
        val header = (args["header"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "" }
        val cols = (args["cols"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        // Bold is switched on only around the header row, and header cells use the same widths and
        // aligns lists as the data rows.
        if (header != null) {
            esc.bold(true)
            val hcols = header.mapIndexed { i, h ->
                TextRenderer.Column(h, widths.getOrElse(i) { 10 }, aligns.getOrNull(i).colAlign())
            }
            esc.line(trow(hcols))
            esc.bold(false)
        }
        // Data rows are laid out from "cols", not from "header", so header and row column counts
        // can differ.
        for (r in rows) {
            val rcols = cols.mapIndexed { i, col ->
                val key = col.string("key") ?: ""
                // The column key is a dotted path inside the row object itself. A missing key or
                // non-primitive value falls to the column's "fallback", then to an empty string.
                val raw = get(r, key)
                val text = (raw as? JsonPrimitive)?.contentOrNull
                    ?: col.string("fallback")
                    ?: ""
                // The cell text is rendered against vars, not the row, so a fallback like
                // "{{currency}}" fills from the template vars. A column's own "align" wins over
                // the aligns list.
                TextRenderer.Column(
                    render(text, vars),
                    widths.getOrElse(i) { 10 },
                    (col.string("align") ?: aligns.getOrNull(i)).colAlign(),
                )
            }
            esc.line(trow(rcols))
        }
    }

    // Emits "~ <amount> <code>" lines for secondary currencies from
    // `vars.multi_currency`. Missing var, non-array value, or empty array
    // → no-op. LAK gets 0-decimal display, all others get 2-decimal.
    private fun opMultiCurrency(vars: JsonObject) {
        // Each entry needs a parseable amount. Example: {code: "LAK", amount: 1234567} prints "~
        // 1,234,567 LAK", and {code: "USD", amount: 12.5} prints "~ 12.50 USD".
        val blocks = vars["multi_currency"] as? JsonArray ?: return
        if (blocks.isEmpty()) return
        val cpl = paperCols(vars)
        // The block is introduced by a blank line and then a full-width dashed rule, before the
        // right-aligned amount lines.
        esc.line("")
        esc.align(EscPos.Align.LEFT).line("-".repeat(cpl))
        for (raw in blocks) {
            val obj = raw as? JsonObject ?: continue
            val code = obj.string("code") ?: obj.string("currency") ?: ""
            val amount = obj.numberAsString("amount") ?: continue
            val n = amount.toDoubleOrNull() ?: continue
            // LAK 0-decimal, all others 2-decimal.
            val formatted = if (code == "LAK") "%,.0f".format(n) else "%,.2f".format(n)
            // An entry with no code or currency still prints, ending in a trailing space after the
            // amount.
            esc.align(EscPos.Align.RIGHT).line("~ $formatted $code")
        }
        esc.align(EscPos.Align.LEFT)
    }

    private fun opImage(args: JsonObject, vars: JsonObject) {
        val raw = args.string("src") ?: args.string("value") ?: ""
        val src = render(raw, vars)
        // The rendered source must start with "http" in any case (so https also passes); anything
        // else prints nothing.
        if (!src.startsWith("http", ignoreCase = true)) return
        // Width based on paper: 200 dots on 58mm, 240 otherwise.
        val targetWidth = if (vars.string("paper_width") == "58") 200 else 240
        // Both the cache load and the raster write run inside runCatching, so any failure while
        // loading or writing the image is swallowed.
        runCatching {
            val entry = ImageCache.getOrLoad(src, targetWidth)
            esc.align(EscPos.Align.CENTER)
            esc.raster(entry.widthDots, entry.heightDots, entry.bytes)
            esc.align(EscPos.Align.LEFT)
        }
        // Fail-open: any exception is swallowed by runCatching.
    }

    private fun opIf(args: JsonObject, vars: JsonObject) {
        // The condition is a dotted var path, not an expression; "when" is accepted as an alias,
        // and with neither present the op does nothing.
        val cond = args.string("cond") ?: args.string("when") ?: return
        // isTruthy treats a missing path as false, so an absent var runs the "else" branch if one
        // is given.
        val truthy = isTruthy(get(vars, cond))
        val branch = if (truthy) "then" else "else"
        val arr = args[branch] as? JsonArray ?: return
        // The chosen branch runs through apply with the same vars, so nested ops, including
        // further ifs, follow the usual rules.
        apply(arr, vars)
    }

    // ── Receipt-family opcode bodies ────────────────────

    /** Style overlay reader — `op.style = {align, w, h, bold}` defaults. */
    private fun applyStyle(style: JsonObject?, dw: Int = 1, dh: Int = 1, dBold: Boolean = false, dAlign: EscPos.Align = EscPos.Align.LEFT) {
        // Style keys override the caller's defaults one by one. Example: opHeader passes 2x2 bold
        // center, and style {"w": 3} yields size(3, 2), bold, center.
        val w = style?.intOrNull("w") ?: dw
        val h = style?.intOrNull("h") ?: dh
        val bold = style?.boolOrNull("bold") ?: dBold
        val align = style?.string("align")?.let { parseAlign(it) } ?: dAlign
        // Width and height are clamped to 1..4 before sending. The order is alignment, then bold,
        // then size.
        esc.align(align).bold(bold).size(w.coerceIn(1, 4), h.coerceIn(1, 4))
    }

    /** Reset size and bold after a styled block. */
    private fun resetStyle() {
        // Alignment is not reset here, so each caller restores alignment on its own after its
        // styled line.
        esc.size().bold(false)
    }

    private fun opHeader(args: JsonObject, vars: JsonObject) {
        val cpl = paperCols(vars)
        val store = vars["store"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // The store name is taken from store.name, then text.store_name, then top-level
        // store_name. If it is blank after trimming, the whole header, including address and
        // phone, is skipped.
        val name = (store?.string("name")) ?: (text?.string("store_name")) ?: vars.string("store_name") ?: ""
        if (name.trim().isEmpty()) return
        applyStyle(args["style"] as? JsonObject, dw = 2, dh = 2, dBold = true, dAlign = EscPos.Align.CENTER)
        esc.line(name.trim())
        resetStyle()
        // Re-centering after resetStyle makes the detail lines centered even when style.align
        // moved the name line elsewhere.
        esc.align(EscPos.Align.CENTER)
        // Address.
        val addr = (store?.string("address")) ?: (text?.string("store_addr"))
        if (!addr.isNullOrBlank()) {
            for (seg in twrap(addr.trim(), cpl)) esc.line(seg)
        }
        // Phone.
        val phone = (store?.string("phone")) ?: (text?.string("store_concact"))
        if (!phone.isNullOrBlank()) esc.line("โทร. " + phone.trim())
        // Email.
        store?.string("email")?.takeIf { it.isNotEmpty() }?.let { esc.line(it) }
        // Tax ID.
        store?.string("tax_id")?.takeIf { it.isNotEmpty() }?.let {
            // The branch is appended in parentheses only when store.branch is present; otherwise
            // the tax line ends at the ID.
            val br = store?.string("branch").let { b -> if (b != null) " ($b)" else "" }
            esc.line("เลขประจำตัวผู้เสียภาษี $it$br")
        }
        // Custom receipt header — multi-line.
        store?.string("receipt_header")?.takeIf { it.isNotEmpty() }?.let {
            // Each line of the custom header is trimmed, blank lines are dropped, and every
            // remaining line is wrapped to the paper width.
            for (raw in it.split("\n")) {
                val t = raw.trim()
                if (t.isNotEmpty()) for (seg in twrap(t, cpl)) esc.line(seg)
            }
        }
        esc.align(EscPos.Align.LEFT)
    }

    private fun opDocMeta(args: JsonObject, vars: JsonObject) {
        val cpl = paperCols(vars)
        val doc = vars["doc"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // Each field prefers the structured doc object, then the text object, then a top-level
        // var. Rows whose value is null or empty are left out.
        val no = (doc?.string("no")) ?: (text?.string("invoice_id")) ?: vars.string("invoice_id")
        val issued = (doc?.string("issued_at")) ?: (text?.string("invoice_date")) ?: vars.string("invoice_date")
        val refNo = doc?.string("ref_no")
        esc.align(EscPos.Align.LEFT)
        if (!no.isNullOrEmpty()) docMetaRow(cpl, "เลขที่ใบเสร็จ", no)
        if (!issued.isNullOrEmpty()) docMetaRow(cpl, "วันที่", issued)
        if (!refNo.isNullOrEmpty()) docMetaRow(cpl, "อ้างอิง", refNo)
    }

    private fun docMetaRow(cpl: Int, label: String, value: String) {
        // The label takes a fixed 16 columns and the value is right-aligned in the rest. Example:
        // cpl 32 gives 16 + 16, and cpl 46 gives 16 + 30. Because paperCols never returns less
        // than 20, the value column is at least 4 wide.
        esc.line(trow(listOf(
            TextRenderer.Column(label, 16),
            TextRenderer.Column(value, cpl - 16, TextRenderer.Align.RIGHT),
        )))
    }

    private fun opDocKindBanner(args: JsonObject, vars: JsonObject) {
        val cpl = paperCols(vars)
        val doc = vars["doc"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // The label comes from the op's own "text", then doc.kind_label. Otherwise text.type equal
        // to "temp" chooses the first fixed label, and any other value chooses the second.
        val label = (args.string("text")) ?:
            (doc?.string("kind_label")) ?:
            if (text?.string("type") == "temp") "ใบเรียกเก็บเงิน" else "ใบเสร็จรับเงิน"
        // The label sits between two full-width dashed rules printed in left alignment. Its
        // default style is bold, centered and normal size.
        esc.align(EscPos.Align.LEFT).line("-".repeat(cpl))
        applyStyle(args["style"] as? JsonObject, dBold = true, dAlign = EscPos.Align.CENTER)
        esc.line(label)
        resetStyle()
        esc.align(EscPos.Align.LEFT).line("-".repeat(cpl))
    }

    private fun opVenue(args: JsonObject, vars: JsonObject) {
        val cpl = paperCols(vars)
        val venue = vars["venue"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // Retail documents print no venue row at all. The kind comes from vars.kind first, then
        // text.type.
        val kind = (vars.string("kind")) ?: (text?.string("type"))
        if (kind == "retail") return
        // When the venue object has no seat_position, the text value seat_position_id "1" means
        // takeaway and anything else, including absent, means dine-in.
        val seatPos = (venue?.string("seat_position")) ?:
            (if (text?.string("seat_position_id") == "1") "takeaway" else "dine_in")
        val table = (venue?.string("table")) ?: (text?.string("invoice_table"))
        // Takeaway prints a fixed value in place of the table. Dine-in prints a row only when a
        // table value exists.
        if (seatPos == "takeaway") venueRow(cpl, "โต๊ะ", "สั่งกลับบ้าน")
        else if (!table.isNullOrEmpty()) venueRow(cpl, "โต๊ะ", table)
    }

    private fun venueRow(cpl: Int, label: String, value: String) {
        esc.line(trow(listOf(
            TextRenderer.Column(label, 16),
            TextRenderer.Column(value, cpl - 16, TextRenderer.Align.RIGHT),
        )))
    }

    private fun opCustomer(args: JsonObject, vars: JsonObject) {
        val cpl = paperCols(vars)
        val customer = vars["customer"] as? JsonObject
        val text = vars["text"] as? JsonObject
        // customer.show, or text.show_customer == '1', gates everything.
        val show = if (customer != null) customer.boolOrFalse("show") else (text?.string("show_customer") == "1")
        if (!show) return
        val name = (customer?.string("name")) ?: (text?.string("invoice_customer_name"))
        val contact = (customer?.string("contact")) ?: (text?.string("invoice_customer_contact"))
        val taxId = customer?.string("tax_id")
        val count = (customer?.string("count")) ?: (text?.string("invoice_customer_count"))
        val kind = vars.string("kind") ?: text?.string("type")
        if (!name.isNullOrEmpty()) customerRow(cpl, "ชื่อลูกค้า", name)
        if (!contact.isNullOrEmpty()) customerRow(cpl, "ติดต่อ", contact)
        if (!taxId.isNullOrEmpty()) customerRow(cpl, "เลขผู้เสียภาษี", taxId)
        // The customer count row is skipped for retail, for an empty count and for the string "0".
        // The others print whenever their value is non-empty.
        if (kind != "retail" && !count.isNullOrEmpty() && count != "0") {
            customerRow(cpl, "จำนวนลูกค้า", "$count คน")
        }
        // Operator row.
        val operator = vars["operator"] as? JsonObject
        // The cashier row also sits behind the show gate above, so a hidden customer block hides
        // the operator too.
        val cashier = (operator?.string("cashier")) ?: (text?.string("cashier"))
        if (!cashier.isNullOrEmpty()) customerRow(cpl, "พนักงาน", cashier)
    }

    private fun customerRow(cpl: Int, label: String, value: String) {
        esc.line(trow(listOf(
            TextRenderer.Column(label, 16),
            TextRenderer.Column(value, cpl - 16, TextRenderer.Align.RIGHT),
        )))
    }

    private fun opItemsTable(args: JsonObject, vars: JsonObject) {
        // Nothing prints without a non-empty items array and at least one object column. "columns"
        // is preferred over "cols".
        val items = vars["items"] as? JsonArray ?: return
        if (items.isEmpty()) return
        val rawColumns = (args["columns"] as? JsonArray) ?: (args["cols"] as? JsonArray) ?: return
        val columns = rawColumns.mapNotNull { it as? JsonObject }
        if (columns.isEmpty()) return
        // The op's show_header wins over vars.kot_show_header. When both are absent the header
        // prints, in bold unless style.bold is false, and always at normal size.
        val headerSetting = args.boolOrNull("show_header") ?: vars.boolOrNull("kot_show_header")
        if (headerSetting ?: true) {
            val boldHeader = (args["style"] as? JsonObject)?.boolOrNull("bold") ?: true
            if (boldHeader) esc.bold(true)
            cellRow(columns) { _, c -> c.string("label") ?: "" }
            if (boldHeader) esc.bold(false)
        }
        // item_scale enlarges item rows; option_scale enlarges modifier/note
        // lines (default 1 for both).
        val scale = (args.intOrNull("item_scale") ?: vars.intOrNull("kot_item_scale") ?: 1).clampScale()
        // One scale above 1 both enlarges item rows and divides column widths, because enlarged
        // characters take several physical columns each.
        val useOneLineName = scale > 1
        val usePairScale = scale > 1
        val optionScale = (args.intOrNull("option_scale") ?: vars.intOrNull("kot_option_scale") ?: 1).clampScale()
        val usePairOptionScale = optionScale > 1
        // Example: a first column of width 20 with item_scale 2 wraps names at 10 characters,
        // which fill about 20 columns when printed double size.
        val nameColW = scaledColW(usePairScale, scale, columns[0])
        // Note lines lose 2 characters to their indent. Example: width 20 gives 18 at option scale
        // 1 and 9 at option scale 2, never less than 4.
        val noteW = ((itemColW(columns[0]) - 2) / optionScale).coerceAtLeast(4)
        for (it in items) {
            val item = it as? JsonObject ?: continue
            // The first column always holds the wrapped name, read with that column's key (default
            // "name"). The other cells print only on the first line.
            val key = columns[0].string("key") ?: "name"
            val nameSegs = twrap(itemCell(item, key), nameColW)
            // Size is switched once around all rows of an item rather than per row, and the reset
            // below returns to normal before the notes.
            if (useOneLineName) esc.size(scale, scale)
            scaledCellRow(columns, usePairScale, scale) { ci, c ->
                if (ci == 0) nameSegs.firstOrNull() ?: "" else itemCell(item, c.string("key") ?: "")
            }
            // Overflow name lines reuse the same column layout, with every cell but the first left
            // empty.
            for (i in 1 until nameSegs.size) {
                scaledCellRow(columns, usePairScale, scale) { ci, _ -> if (ci == 0) nameSegs[i] else "" }
            }
            if (useOneLineName) esc.size()
            // Notes wrap at (first column width - 2) / option scale, indented by two spaces.
            val emitNote: (String) -> Unit = { note ->
                if (usePairOptionScale) esc.size(optionScale, optionScale)
                for (seg in twrap(note, noteW)) esc.line("  $seg")
                if (usePairOptionScale) esc.size()
            }
            // Modifiers may be objects with a "name" or plain strings. Empty labels are skipped,
            // and each kept one prints as "+ label" before the item's "* note".
            val mods = item["modifiers"] as? JsonArray
            if (mods != null) for (mod in mods) {
                val label = (mod as? JsonObject)?.string("name") ?: (mod as? JsonPrimitive)?.contentOrNull ?: ""
                if (label.isNotEmpty()) emitNote("+ $label")
            }
            val note = item.string("note")
            if (!note.isNullOrEmpty()) emitNote("* $note")
        }
    }

    /** Scale clamped to 1..4. */
    private fun Int.clampScale(): Int = coerceIn(1, 4)

    /**
     * Item columns without a "width" default to 10 characters.
     */
    private fun itemColW(c: JsonObject): Int = c.intOrNull("width") ?: 10

    /** Column width divided by the item scale when enlarged. */
    private fun scaledColW(usePairScale: Boolean, scale: Int, c: JsonObject): Int =
        if (usePairScale) (itemColW(c) / scale).coerceAtLeast(1) else itemColW(c)

    /**
     * Widths here are never divided by the scale, so the header row keeps its layout even when
     * item rows are enlarged.
     */
    private fun cellRow(columns: List<JsonObject>, fn: (Int, JsonObject) -> String) {
        val cols = columns.mapIndexed { ci, c ->
            TextRenderer.Column(fn(ci, c), itemColW(c), c.string("align").colAlign())
        }
        esc.line(trow(cols))
    }

    /**
     * Same as cellRow except that widths pass through scaledColW, so enlarged rows fit the same
     * physical width.
     */
    private fun scaledCellRow(columns: List<JsonObject>, usePairScale: Boolean, scale: Int, fn: (Int, JsonObject) -> String) {
        val cols = columns.mapIndexed { ci, c ->
            TextRenderer.Column(fn(ci, c), scaledColW(usePairScale, scale, c), c.string("align").colAlign())
        }
        esc.line(trow(cols))
    }

    private fun opDiscountsInline(args: JsonObject, vars: JsonObject) {
        // Item values in this block are not run through render, so placeholders in vars data print
        // literally.
        val discounts = vars["discounts"] as? JsonArray ?: return
        val cpl = paperCols(vars)
        for (d in discounts) {
            val obj = d as? JsonObject ?: continue
            // A discount needs "amount" or, failing that, "price". Entries with neither are
            // skipped, and an unparseable value prints as "--" because fmtMoney returns "-".
            val amount = obj.numberAsString("amount") ?: obj.numberAsString("price") ?: continue
            val code = obj.string("code")
            // The code is added in parentheses only when present, so a nameless, codeless discount
            // shows just the fixed prefix.
            val codePart = if (code != null) " ($code)" else ""
            val name = obj.string("name") ?: ""
            val label = "[ลด] $name$codePart"
            // The amount column is a fixed 12 wide and the label gets the rest, at least 8.
            // Example: cpl 32 gives 20 + 12, with the negated amount on the first wrapped line
            // only.
            val labelW = (cpl - 12).coerceAtLeast(8)
            val lines = twrap(label, labelW)
            lines.forEachIndexed { i, seg ->
                esc.line(trow(listOf(
                    TextRenderer.Column(seg, labelW),
                    TextRenderer.Column(if (i == 0) "-${fmtMoney(amount, 2)}" else "", 12, TextRenderer.Align.RIGHT),
                )))
            }
        }
    }

    /**
     * Two layouts are possible. A vars.charges object selects the charges block, which ends with
     * its own return. Otherwise the older text-based block runs when text.use_totals_block is
     * true, followed by payments.
     */
    private fun opTotals(args: JsonObject, vars: JsonObject) {
        val cpl = paperCols(vars)
        val text = vars["text"] as? JsonObject
        val charges = vars["charges"] as? JsonObject
        val styleBold = (args["style"] as? JsonObject)?.boolOrNull("bold") ?: true
        // Payments come from vars.payments_v2, then text.payments, else an empty array, so both
        // layouts share one source.
        val paymentsList = (vars["payments_v2"] as? JsonArray) ?: (text?.get("payments") as? JsonArray) ?: JsonArray(emptyList())
        // Payment rows whose label contains any of these words anywhere, in any letter case, are
        // treated as tax, service or total lines rather than tenders.
        val skipPaymentRe = Regex("(ภาษี|vat|service.*charge|เซอร์วิส|ค่าบริการ|รวมทั้งสิ้น|ยอดสุทธิ|grand.*total)", RegexOption.IGNORE_CASE)

        // Zero or unparseable discount, service, VAT and rounding amounts are skipped here, while
        // subtotal and total print whenever present.
        if (charges != null) {
            totalsSep(cpl)
            charges.numberAsString("subtotal")?.let { totalsRow(cpl, "ยอดรวม", totalsMoney(it)) }
            (vars["discounts"] as? JsonArray)?.let { discounts ->
                for (d in discounts) {
                    val obj = d as? JsonObject ?: continue
                    // Discounts here read only "amount", unlike the inline discount op.
                    // Re-formatting goes through toString, so 50.0 becomes "50.0" and then
                    // "50.00".
                    val amount = (obj.numberAsString("amount")?.toDoubleOrNull()) ?: 0.0
                    if (amount == 0.0) continue
                    val dname = obj.string("name") ?: ""
                    totalsRow(cpl, "ส่วนลด $dname", "-${totalsMoney(amount.toString())}")
                }
            }
            (charges["service_charge"] as? JsonObject)?.let { sc ->
                val amount = sc.numberAsString("amount")?.toDoubleOrNull() ?: 0.0
                if (amount != 0.0) {
                    val label = sc.string("label") ?: "ค่าบริการ"
                    // Example: rate_percent 7 appends " 7%", 7.5 appends " 7.5%", and 0 or missing
                    // appends nothing.
                    val pct = fmtPercent(sc.numberAsString("rate_percent"))
                    totalsRow(cpl, "$label$pct", totalsMoney(amount.toString()))
                }
            }
            (charges["vat"] as? JsonObject)?.let { vat ->
                val amount = vat.numberAsString("amount")?.toDoubleOrNull() ?: 0.0
                if (amount != 0.0) {
                    val label = vat.string("label") ?: "ภาษีมูลค่าเพิ่ม"
                    val pct = fmtPercent(vat.numberAsString("rate_percent"))
                    // The included flag only changes the label suffix; the amount row prints the
                    // same either way.
                    val isIncl = vat.boolOrFalse("included")
                    val incl = if (isIncl) " (รวมแล้ว)" else ""
                    totalsRow(cpl, "$label$pct$incl", totalsMoney(amount.toString()))
                }
            }
            // Rounding gets a row only when it parses to a non-zero value, negative adjustments
            // included.
            charges.numberAsString("rounding")?.toDoubleOrNull()?.takeIf { it != 0.0 }?.let { r ->
                totalsRow(cpl, "ปัดเศษ", totalsMoney(r.toString()))
            }
            totalsSep(cpl)
            charges.numberAsString("total")?.let { totalsRow(cpl, "ยอดสุทธิ", totalsMoney(it), styleBold) }
            // Payment rows, skipping tax / service / total lines.
            val primary = paymentsList.mapNotNull { it as? JsonObject }.filter { p ->
                val pname = p.string("label") ?: p.string("payment_name") ?: ""
                !skipPaymentRe.containsMatchIn(pname)
            }
            // The separator is drawn only when at least one payment survives the filter.
            if (primary.isNotEmpty()) totalsSep(cpl)
            for (p in primary) {
                val pname = p.string("label") ?: p.string("payment_name") ?: ""
                val amount = p.numberAsString("amount") ?: p.numberAsString("payment_amount")
                // This layout prefers "label" and "amount". A missing amount prints "-".
                totalsRow(cpl, pname, totalsMoney(amount))
            }
            return
        }

        // The text-based layout has no discount, rounding or VAT-included lines, and its payment
        // rows are not filtered by the regex.
        val useTotals = text != null && text.boolOrFalse("use_totals_block")
        if (useTotals && text != null) {
            totalsSep(cpl)
            text.numberAsString("subtotal")?.let { totalsRow(cpl, "ยอดรวม", totalsMoney(it)) }
            (text["service_charge"] as? JsonObject)?.let { sc ->
                val amount = sc.numberAsString("amount")?.toDoubleOrNull() ?: 0.0
                if (amount != 0.0) {
                    val label = sc.string("label") ?: "ค่าบริการ"
                    val pct = fmtPercent(sc.numberAsString("rate_percent"))
                    totalsRow(cpl, "$label$pct", totalsMoney(amount.toString()))
                }
            }
            (text["vat"] as? JsonObject)?.let { vat ->
                val amount = vat.numberAsString("amount")?.toDoubleOrNull() ?: 0.0
                if (amount != 0.0) {
                    val label = vat.string("label") ?: "ภาษีมูลค่าเพิ่ม"
                    val pct = fmtPercent(vat.numberAsString("rate_percent"))
                    totalsRow(cpl, "$label$pct", totalsMoney(amount.toString()))
                }
            }
            totalsSep(cpl)
            text.numberAsString("total")?.let { totalsRow(cpl, "ยอดสุทธิ", totalsMoney(it), styleBold) }
        }
        // Payments print here even when the text totals block is off. Any non-empty list gets a
        // separator and one row per object.
        if (paymentsList.isNotEmpty()) {
            totalsSep(cpl)
            for (p in paymentsList.mapNotNull { it as? JsonObject }) {
                // This layout prefers payment_name and payment_amount, the reverse of the charges
                // layout's key order.
                val pname = p.string("payment_name") ?: p.string("label") ?: ""
                val amount = p.numberAsString("payment_amount") ?: p.numberAsString("amount")
                totalsRow(cpl, pname, totalsMoney(amount))
            }
        }
    }

    /**
     * Bold, when asked for, covers every wrapped line of the label, and only the first line
     * carries the amount.
     */
    private fun totalsRow(cpl: Int, label: String, amount: String, bold: Boolean = false) {
        if (bold) esc.bold(true)
        // Example: cpl 46 gives a 30-column label and a 16-column amount. Narrow paper still keeps
        // at least 8 label columns.
        val amountW = 16
        val labelW = (cpl - amountW).coerceAtLeast(8)
        val lines = twrap(label, labelW)
        lines.forEachIndexed { i, seg ->
            esc.line(trow(listOf(
                TextRenderer.Column(seg, labelW),
                TextRenderer.Column(if (i == 0) amount else "", amountW, TextRenderer.Align.RIGHT),
            )))
        }
        if (bold) esc.bold(false)
    }

    private fun totalsSep(cpl: Int) { esc.line("-".repeat(cpl)) }
    /**
     * Always two decimals, and "-" for a null or unparseable value.
     */
    private fun totalsMoney(n: String?): String = fmtMoney(n, 2)

    /**
     * Rows are printed with no separator and no filter, using only "label" and "amount"; a missing
     * vars.payments_v2 makes this a no-op.
     */
    private fun opPaymentsV2(args: JsonObject, vars: JsonObject) {
        val payments = vars["payments_v2"] as? JsonArray ?: return
        val cpl = paperCols(vars)
        for (p in payments) {
            val obj = p as? JsonObject ?: continue
            val label = obj.string("label") ?: ""
            // A missing amount is shown as 0.00, and an unparseable one is printed as given
            // because formatMoney falls back to its input.
            val amount = obj.numberAsString("amount") ?: "0"
            // Same 12-column amount layout as the inline discounts, with the amount only on the
            // first wrapped line.
            val labelW = (cpl - 12).coerceAtLeast(8)
            val lines = twrap(label, labelW)
            lines.forEachIndexed { i, seg ->
                esc.line(trow(listOf(
                    TextRenderer.Column(seg, labelW),
                    TextRenderer.Column(if (i == 0) formatMoney(amount) else "", 12, TextRenderer.Align.RIGHT),
                )))
            }
        }
    }

    /**
     * Nothing prints without a footer object. The thanks line gets a one-line feed and bold
     * centered styling by default.
     */
    private fun opFooter(args: JsonObject, vars: JsonObject) {
        val footer = vars["footer"] as? JsonObject ?: return
        footer.string("thanks")?.let {
            esc.feed(1)
            applyStyle(args["style"] as? JsonObject, dBold = true, dAlign = EscPos.Align.CENTER)
            esc.line(it)
            resetStyle()
        }
        (footer["extra_lines"] as? JsonArray)?.forEach { e ->
            val s = (e as? JsonPrimitive)?.contentOrNull ?: return@forEach
            esc.align(EscPos.Align.CENTER).line(s)
        }
        esc.align(EscPos.Align.LEFT)
    }

    /**
     * Generic oversized banner line:
     *
     *   {op: "banner", text: "...", style: {w: 2, h: 2, bold: true, align: "center"}}
     *
     * Fields in `style` win over the top-level `w`, `h`, `bold`, `align`.
     * Resets size+bold at the end and returns to left alignment.
     */
    private fun opBanner(args: JsonObject, vars: JsonObject) {
        // Text is rendered first, and an empty result prints nothing and changes no printer state.
        val raw = args.string("text") ?: ""
        val text = render(raw, vars)
        if (text.isEmpty()) return
        val style = args["style"] as? JsonObject
        // Example: style {"w": 2} with top-level "h": 3 gives size(2, 3); both values are clamped
        // to 1..4.
        val w = ((style?.intOrNull("w")) ?: args.intOrNull("w") ?: 1).coerceIn(1, 4)
        val h = ((style?.intOrNull("h")) ?: args.intOrNull("h") ?: 1).coerceIn(1, 4)
        // Bold defaults to true when neither style nor the op sets it. Alignment defaults to
        // center, and an unknown name falls back to left through parseAlign.
        val bold = ((style?.boolOrNull("bold")) ?: args.boolOrNull("bold") ?: true)
        val alignStr = style?.string("align") ?: args.string("align")
        val align = alignStr?.let { parseAlign(it) } ?: EscPos.Align.CENTER
        esc.align(align).bold(bold).size(w, h).line(text)
        resetStyle()
        esc.align(EscPos.Align.LEFT)
    }

    // ── Variable interpolation ────────────────────────────────────────

    companion object {
        // `{{path.to.value}}` — bare identifier with optional dots, resolved
        // as a dotted JSON path. No filters / helpers.
        private val MUSTACHE = Regex("\\{\\{\\s*([\\w.]+)\\s*\\}\\}")
    }

    /**
     * MUSTACHE matches word characters and dots with optional inner spaces, so "{{ store.name }}"
     * works. Text such as "{{a|b}}" does not match and stays literal. Example: vars {"doc": {"no":
     * "A12"}} turns "No {{doc.no}}" into "No A12".
     */
    private fun render(template: String, vars: JsonObject): String {
        // Strings without "{{" are returned unchanged without running the regex.
        if (!template.contains("{{")) return template
        return MUSTACHE.replace(template) { m ->
            val path = m.groupValues[1]
            // A missing path, an object or array value, or JSON null becomes an empty string
            // rather than the placeholder text.
            val resolved = get(vars, path)
            ((resolved as? JsonPrimitive)?.contentOrNull ?: "")
        }
    }

    /**
     * Each dot-separated segment must be a key of an object. Arrays are not indexed, so "items.0"
     * resolves to null.
     */
    private fun get(root: JsonObject, path: String): JsonElement? {
        var cur: JsonElement? = root
        for (part in path.split('.')) {
            // Stepping into a missing key or a non-object ends the walk with null for the whole
            // path.
            cur = (cur as? JsonObject)?.get(part) ?: return null
        }
        return cur
    }

    /**
     * A char_per_line from 20 to 132 wins, so 150 is ignored. Otherwise paper_width "58" gives 32
     * columns, and anything else, including a missing value, gives 46.
     */
    private fun paperCols(vars: JsonObject): Int =
        vars.intOrNull("char_per_line")?.takeIf { it in 20..132 }
            ?: if (vars.string("paper_width") ?: "80" == "58") 32 else 46

    /**
     * Drives opIf. An empty array or object counts as false, and any non-empty one counts as true.
     */
    private fun isTruthy(v: JsonElement?): Boolean = when (v) {
        null -> false
        is JsonPrimitive -> {
            val s = v.contentOrNull
            // Only "", "0", "false" and JSON null are false, and the comparison is case-sensitive.
            // So "False" and "0.0" count as true.
            s != null && s.isNotEmpty() && s != "0" && s != "false"
        }
        is JsonArray -> v.isNotEmpty()
        is JsonObject -> v.isNotEmpty()
    }

    /**
     * Matching ignores case and accepts short forms such as "ct". Unknown names fall back to left
     * rather than failing.
     */
    private fun parseAlign(name: String): EscPos.Align = when (name.lowercase()) {
        "left", "lt" -> EscPos.Align.LEFT
        "center", "ct" -> EscPos.Align.CENTER
        "right", "rt" -> EscPos.Align.RIGHT
        else -> EscPos.Align.LEFT
    }

    /**
     * The two alignment enums map one to one, so column specs parsed with parseAlign can be passed
     * to TextRenderer.
     */
    private fun EscPos.Align.toRendererAlign(): TextRenderer.Align = when (this) {
        EscPos.Align.LEFT -> TextRenderer.Align.LEFT
        EscPos.Align.CENTER -> TextRenderer.Align.CENTER
        EscPos.Align.RIGHT -> TextRenderer.Align.RIGHT
    }

    /**
     * Groups the number with thousand separators and 2 decimals. Falls
     * back to the raw input if it doesn't parse.
     */
    private fun formatMoney(value: String): String {
        // Example: "1234.5" gives "1,234.50", with separators following the default locale. An
        // input that does not parse, such as "abc", is returned unchanged instead of "-".
        return try {
            "%,.2f".format(value.toDouble())
        } catch (e: Exception) {
            value
        }
    }

    // ── Receipt formatting helpers ──

    /** Thousand-grouped currency string, or "-" when the value doesn't parse. */
    private fun fmtMoney(n: String?, decimals: Int): String {
        // A null or unparseable input gives "-" rather than throwing.
        val num = n?.toDoubleOrNull() ?: return "-"
        // Only decimals == 0 drops the fraction, and any other value gives two decimals. Example:
        // "1234.56" gives "1,235" at 0 and "1,234.56" at 2.
        return if (decimals == 0) "%,.0f".format(num) else "%,.2f".format(num)
    }

    /** Quantity — integer when whole, else 2dp. */
    private fun fmtQty(n: String?): String {
        // A missing or unparseable quantity prints "0".
        val q = n?.toDoubleOrNull() ?: return "0"
        // Example: "2" prints "2" and "1.5" prints "1.50". Infinite values take the decimal format
        // so toLong is never reached for them.
        if (q.isInfinite() || q != kotlin.math.floor(q)) return "%.2f".format(q)
        return q.toLong().toString()
    }

    /** Leading-space `" N%"`, or "" when zero/unknown. */
    private fun fmtPercent(rate: String?): String {
        // The result starts with a space so it can be appended straight after a label.
        val n = rate?.toDoubleOrNull() ?: return ""
        if (n == 0.0) return ""
        // Whole rates drop the fraction: 7.0 gives " 7%", while 7.5 keeps Double's text form, "
        // 7.5%".
        return if (n == kotlin.math.floor(n)) " ${n.toLong()}%" else " $n%"
    }

    /** Column alignment from a string. */
    private fun String?.colAlign(): TextRenderer.Align = when (this?.lowercase() ?: "left") {
        "right", "rt" -> TextRenderer.Align.RIGHT
        "center", "ct" -> TextRenderer.Align.CENTER
        else -> TextRenderer.Align.LEFT
    }

    /** Cell text for an item column key. */
    private fun itemCell(item: JsonObject, key: String): String = when (key) {
        "name" -> item.string("name") ?: ""
        "qty" -> fmtQty(item.numberAsString("qty"))
        "unit" -> item.string("unit") ?: ""
        "price" -> fmtMoney(item.numberAsString("price"), 0)
        // Prefer the supplied per-line total, else the price.
        "line_total" -> fmtMoney(item.numberAsString("line_total") ?: item.numberAsString("price"), 0)
        // Supplied unit price, else price / qty (price when qty is not positive).
        "unit_price" -> {
            // A supplied unit_price wins. Item money cells use 0 decimals, unlike the totals,
            // which use 2.
            val unitPrice = item.numberAsString("unit_price")
            if (unitPrice != null) fmtMoney(unitPrice, 0)
            else {
                val q = item.numberAsString("qty")?.toDoubleOrNull() ?: 0.0
                val p = item.numberAsString("price")?.toDoubleOrNull() ?: 0.0
                // Example: price 300 with qty 2 gives 150. A qty of 0, negative or missing falls
                // back to the full price, 300.
                val unit = if (q > 0) p / q else p
                fmtMoney(unit.toString(), 0)
            }
        }
        else -> item.string(key) ?: ""
    }
}
