/*
 * Describes a glucose summary report for one device and supplies string rows for its export.
 * header and headerContent line up column by column, and dataHeader names the columns of the item
 * table.
 */
package com.lornevik.cgm.plugin.model

data class DataReport(
    val mac: String,
    val startTime: String,
    val endTime: String,
    val count: Int,
    val avg: Double,
    val max: Double,
    val min: Double,
    val avgDisplay: String? = null,
    val maxDisplay: String? = null,
    val minDisplay: String? = null,
    val warningLow: Double = 4.4,
    val warningHigh: Double = 11.1,
    val glucoseLowBound: Double = 2.2,
    val glucoseHighBound: Double = 25.0,
    val items: List<ReportItem>
) {
    companion object {
        fun header(): Array<String> = arrayOf(
            "SN",
            "Start Time",
            "End Time",
            "Total Records",
            "Average",
            "Max",
            "Min"
        )

        /**
         * Preformatted display strings win; otherwise the number is rounded to one decimal in the
         * default locale, e.g. avg 5.67 gives "5.7 mmol/L".
         */
        fun headerContent(report: DataReport): Array<String> = arrayOf(
            report.mac,
            report.startTime,
            report.endTime,
            report.count.toString(),
            report.avgDisplay ?: "${"%.1f".format(report.avg)} mmol/L",
            report.maxDisplay ?: "${"%.1f".format(report.max)} mmol/L",
            report.minDisplay ?: "${"%.1f".format(report.min)} mmol/L"
        )

        /**
         * Titles for the item table, separate from the summary pair above.
         */
        fun dataHeader(): Array<String> = arrayOf(
            "No",
            "Time",
            "Sensor current (uA)",
            "Temperature",
            "Glucose",
            "Warning",
            "Over-range"
        )


    }
}
