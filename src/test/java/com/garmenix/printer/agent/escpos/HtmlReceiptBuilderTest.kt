/*
 * Checks the HTML that HtmlReceiptBuilder returns for a receipt driven by a command list, for a
 * shift report and for a test page. The assertions search the HTML text with small regex helpers
 * for label/value pairs and table rows, and they count tags to prove the markup is balanced. Each
 * result's width, cut and drawer flags and list of unsupported ops are checked beside the HTML.
 */
package com.garmenix.printer.agent.escpos

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The raster receipt HTML (HtmlReceiptBuilder → HtmlRasterizer); checked on the HTML the builder returns. */
@RunWith(RobolectricTestRunner::class)
class HtmlReceiptBuilderTest {
    private fun obj(s: String) = Json.parseToJsonElement(s).jsonObject
    /**
     * Matches a label div followed directly by its value div, which may carry any attributes. Both
     * texts are regex-escaped, so characters such as "%" and "." match literally.
     */
    private fun kv(label: String, value: String) = Regex(">${Regex.escape(label)}</div><div[^>]*>${Regex.escape(value)}</div>")
    /**
     * For cells a, b, c this yields a pattern for ">a</td><td…>b</td><td…>c</td>", so the cells
     * must be adjacent and in this order within one row.
     */
    private fun cells(vararg c: String) = Regex(c.joinToString("</td><td[^>]*>", ">", "</td>") { Regex.escape(it) })
    /**
     * A Regex part may match anywhere, while a String part must appear verbatim. The failure
     * message names the first missing part.
     */
    private fun assertHas(html: String, vararg parts: Any) = parts.forEach {
        assertTrue("missing $it", if (it is Regex) it.containsMatchIn(html) else html.contains(it as String))
    }
    /**
     * Counts openings against closings for each listed tag. The "[ >]" after the name makes the
     * whole tag name match, not a prefix of a longer one. Void tags such as img are not counted.
     */
    private fun assertClosed(html: String) = listOf("div", "table", "tr", "td", "body", "html").forEach { t ->
        assertEquals(t, Regex("<$t[ >]").findAll(html).count(), Regex("</$t>").findAll(html).count())
    }

    @Test fun receiptHtmlCarriesEveryBlockWithLabelsAmountsAndQr() {
        // The store name carries <, > and &, which must come out escaped. One quantity is a
        // fraction, and 1.5 is shown as "1.50". The second item has no line_total, and its amount
        // cell reads "45". Charges get thousands separators and two decimals, for example 1245 →
        // "1,245.00".
        val vars = obj("""{"store":{"name":"ร้าน <ลุง> & ป้า","tax_id":"0105556000001","branch":"สาขา 1"},
            "doc":{"no":"INV-9","issued_at":"2025-01-02 10:00"},"venue":{"table":"12"},"operator":{"cashier":"สมชาย"},
            "items":[{"name":"ข้าวผัด","qty":2,"price":1200,"line_total":1200,"note":"ไม่เผ็ด"},{"name":"ชาเย็น","qty":1.5,"price":45}],
            "charges":{"subtotal":1245,"service_charge":{"label":"ค่าบริการ","rate_percent":10,"amount":124.5},
              "vat":{"label":"VAT","rate_percent":7,"amount":95.87},"total":1465.37},
            "payments_v2":[{"label":"เงินสด","amount":1500},{"label":"VAT","amount":95.87}],
            "footer":{"thanks":"ขอบคุณค่ะ","extra_lines":["เปิดทุกวัน 08:00-20:00"]},
            "qr":{"promptpay":{"payload":"00020101021129370016A000000677010111","label":"สแกนจ่าย PromptPay"}}}""")
        // The list covers every block op, then a size reset, a text op whose {{venue.table}} and
        // {{doc.no}} are filled from vars, a qr op that reads its data from the vars path
        // qr.promptpay, and cut and drawer ops.
        val cmds = Json.parseToJsonElement("""[{"op":"header"},{"op":"doc_kind_banner"},{"op":"doc_meta"},{"op":"venue"},
            {"op":"customer"},{"op":"items_table","columns":[{"key":"name","label":"รายการ"},
              {"key":"qty","label":"จำนวน","align":"right"},{"key":"line_total","label":"ราคา","align":"right"}]},
            {"op":"totals"},{"op":"size","w":1,"h":1},{"op":"text","value":"โต๊ะ {{venue.table}} / {{doc.no}}"},{"op":"footer"},
            {"op":"qr","source":"qr.promptpay"},{"op":"cut"},{"op":"drawer"}]""").jsonArray
        val r = HtmlReceiptBuilder(vars).build(cmds)
        val h = r.html
        assertHas(h, "ร้าน &lt;ลุง&gt; &amp; ป้า</", "0105556000001 (สาขา 1)</", ">ใบเสร็จรับเงิน</",
            kv("เลขที่ใบเสร็จ", "INV-9"), kv("วันที่", "2025-01-02 10:00"), kv("โต๊ะ", "12"), kv("พนักงาน", "สมชาย"),
            cells("รายการ", "จำนวน", "ราคา"), cells("ข้าวผัด", "2", "1,200"), cells("ชาเย็น", "1.50", "45"), ">* ไม่เผ็ด</td>",
            kv("ยอดรวม", "1,245.00"), kv("ค่าบริการ 10%", "124.50"), kv("VAT 7%", "95.87"), kv("ยอดสุทธิ", "1,465.37"),
            kv("เงินสด", "1,500.00"), "font-weight:400;\">โต๊ะ 12 / INV-9</", ">ขอบคุณค่ะ</", ">เปิดทุกวัน 08:00-20:00</",
            ">สแกนจ่าย PromptPay</", Regex("<img src=\"data:image/png;base64,[A-Za-z0-9+/]{4,}=*\""))
        assertEquals(1, Regex("95\\.87").findAll(h).count())  // the VAT payment row is not repeated
        assertClosed(h)
        // With no paper width in vars the width is 576. The cut and drawer ops set the two flags,
        // and every op was recognised, so unsupported is empty.
        assertEquals(listOf(576, true, true, emptyList<String>()), listOf(r.widthPx, r.cutRequested, r.drawerRequested, r.unsupported))
    }

    @Test fun shiftReportAndTestPageHtml() {
        // paper_width "58" gives a 384-pixel width, against 576 for the "80" test page. A channel
        // with a label shows the label, and one without shows a Thai prefix and the name in
        // parentheses: dine_in becomes "ทาน (dine_in)". The count cell of the totals row is
        // &nbsp;. An empty discounts list prints a no-data line.
        val r = HtmlReceiptBuilder.buildShiftReportHtml(obj("""{"paper_width":"58","report":{
            "header":{"store_name":"ร้านลุง","shift_number":"S-7","printed_by":"แอดมิน","printed_at":"2025-01-02 22:00",
              "period_from":"08:00","period_to":"22:00"},
            "summary":{"total_received":1500,"total_invoices":3,"total_customers":5},
            "detail":{"gross_sales":1600,"total_discounts":100,"total_vat":98.13,"net_received":1500},
            "channels":{"rows":[{"name":"dine_in","count":2,"amount":1000},{"name":"grab","label":"Grab","count":1,"amount":500}],
              "total":{"count":3,"amount":1500}},
            "payments":{"rows":[{"name":"เงินสด","count":3,"amount":1500}]},"discounts":{"rows":[]}}}"""))
        val h = r.html
        assertHas(h, ">ร้านลุง</", ">รายงานสรุปยอดขาย</", kv("เลขกะ", "S-7"), kv("พิมพ์โดย", "แอดมิน"),
            kv("วันที่พิมพ์", "2025-01-02 22:00"), ">08:00 ~ 22:00</", ">สรุปยอดขาย</", kv("รวมยอดเงินที่ได้รับ", "1,500.00"),
            kv("จำนวนบิลทั้งหมด", "3"), kv("จำนวนลูกค้า", "5"), ">รายละเอียด</", kv("ยอดขายรวม", "1,600.00"),
            kv("รวมส่วนลด", "100.00"), kv("ภาษี", "98.13"), kv("รับสุทธิ", "1,500.00"), ">ยอดขายตามช่องทาง</",
            cells("ทาน (dine_in)", "2", "1,000.00"), cells("Grab", "1", "500.00"), cells("รวม", "&nbsp;", "1,500.00"),
            ">การชำระเงิน</", cells("เงินสด", "3", "1,500.00"), ">ส่วนลด</", ">- ไม่มีข้อมูล -</", ">== จบรายงาน ==</")
        assertClosed(h)
        assertEquals(listOf(384, true, emptyList<String>()), listOf(r.widthPx, r.cutRequested, r.unsupported))

        val t = HtmlReceiptBuilder.buildTestHtml("80")
        assertHas(t.html, ">ทดสอบปริ้น</", "฿1,234.50")
        assertClosed(t.html)
        assertEquals(listOf(576, true), listOf(t.widthPx, t.cutRequested))
    }
}
