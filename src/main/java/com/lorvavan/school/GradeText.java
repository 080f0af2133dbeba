/*
 * Turns cached grade JSON into display text. heading and summary format a monthly record, and
 * result formats one assessment. Each numeric field goes through number, so values print without
 * trailing zeros.
 */
package com.lorvavan.school;

import java.math.BigDecimal;

import org.json.JSONObject;

/** Formatting for cached grades. */
public final class GradeText {
    private GradeText() {}
    public static String number(JSONObject row, String key) {
        if (row.isNull(key)) return "—";
        try {
            // Parsing the field's string form through BigDecimal keeps the exact digits, so 85.50
            // prints as 85.5 and 1.0E2 as 100; an unparsable value falls back to the dash.
            return new BigDecimal(row.get(key).toString()).stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            return "—";
        }
    }
    public static String heading(JSONObject monthly) {
        return monthly.optString("student_name", "Student") + " · " + monthly.optString("month", "Saved results");
    }
    public static String summary(JSONObject monthly) {
        String percentage = monthly.isNull("percentage") ? "No counted marks" : number(monthly, "percentage") + "%";
        return number(monthly, "obtained") + " / " + number(monthly, "total") + " marks · " +
                percentage + " · Grade " + monthly.optString("grade", "N/A");
    }
    public static String result(JSONObject assessment) {
        String status = assessment.optString("status", "pending");
        String mark = status.equals("scored") ? number(assessment, "marks_obtained") + " / " +
                number(assessment, "total_marks") + " marks" : status.equals("absent") ? "Absent" :
                status.equals("excused") ? "Excused" : "Pending";
        // An assessment with no positive counted_total, or none at all, shows Excluded from
        // percentage in place of a percentage and grade.
        boolean counts = assessment.optDouble("counted_total", 0) > 0;
        return mark + (counts ? " · " + (assessment.isNull("percentage") ? "—" : number(assessment, "percentage") + "%")
                + " · Grade " + assessment.optString("grade", "N/A") : " · Excluded from percentage");
    }
}
