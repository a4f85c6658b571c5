/*
 * Fixed reference ranges for each tracked measure. Each range list is ordered from low to high,
 * and in every list each band's high equals the next band's low, so the bands cover one continuous
 * span. Values below the first low or at or above the last high fall in no band. weightFromHeight
 * reuses the BMI list to build weight ranges for a given height.
 */
package com.dordatro.healthdiary.ui.components

object ClinicalBands {
    val systolic = listOf(
        ClinicalBand(70f, 120f, BandLevel.Good, "Normal <120"),
        ClinicalBand(120f, 130f, BandLevel.Caution, "Elevated 120–129"),
        ClinicalBand(130f, 140f, BandLevel.Moderate, "Stage 1 130–139"),
        ClinicalBand(140f, 180f, BandLevel.High, "Stage 2 140–179"),
        ClinicalBand(180f, 220f, BandLevel.Severe, "Severe ≥180"),
    )
    /**
     * Levels do not rise with value here: the lowest band is Caution and sits below Good.
     */
    val diastolic = listOf(
        ClinicalBand(40f, 60f, BandLevel.Caution, "Low <60"),
        ClinicalBand(60f, 80f, BandLevel.Good, "Normal <80"),
        ClinicalBand(80f, 90f, BandLevel.Moderate, "Stage 1 80–89"),
        ClinicalBand(90f, 120f, BandLevel.High, "Stage 2 90–119"),
        ClinicalBand(120f, 140f, BandLevel.Severe, "Severe ≥120"),
    )
    /**
     * Both narrow and wide readings map to Moderate, so the level alone does not show which side
     * of typical a value is on.
     */
    val pulsePressure = listOf(
        ClinicalBand(10f, 25f, BandLevel.Moderate, "Narrow <25"),
        ClinicalBand(25f, 40f, BandLevel.Caution, "Low-normal 25–39"),
        ClinicalBand(40f, 50f, BandLevel.Good, "Typical 40–50"),
        ClinicalBand(50f, 80f, BandLevel.Moderate, "Wide 50–79"),
        ClinicalBand(80f, 100f, BandLevel.High, "Very wide 80–99"),
        ClinicalBand(100f, 140f, BandLevel.Severe, "Extreme ≥100"),
    )
    val pulse = listOf(
        ClinicalBand(30f, 40f, BandLevel.Severe, "Severe brady <40"),
        ClinicalBand(40f, 50f, BandLevel.High, "Bradycardia 40–49"),
        ClinicalBand(50f, 60f, BandLevel.Caution, "Low-normal 50–59"),
        ClinicalBand(60f, 100f, BandLevel.Good, "Normal 60–100"),
        ClinicalBand(100f, 120f, BandLevel.Moderate, "Tachycardia 100–119"),
        ClinicalBand(120f, 150f, BandLevel.High, "Marked tachy 120–149"),
        ClinicalBand(150f, 200f, BandLevel.Severe, "Severe tachy ≥150"),
    )
    val spo2 = listOf(
        ClinicalBand(70f, 85f, BandLevel.Severe, "Severe hypoxemia <85"),
        ClinicalBand(85f, 90f, BandLevel.High, "Hypoxemia 85–89"),
        ClinicalBand(90f, 93f, BandLevel.Moderate, "Low 90–92"),
        ClinicalBand(93f, 95f, BandLevel.Caution, "Borderline 93–94"),
        ClinicalBand(95f, 100f, BandLevel.Good, "Normal 95–100"),
    )
    /**
     * Also the source for weightFromHeight, so changing these bounds changes the weight bands too.
     */
    val bmi = listOf(
        ClinicalBand(12f, 16f, BandLevel.Severe, "Severe underweight <16"),
        ClinicalBand(16f, 18.5f, BandLevel.Caution, "Underweight 16–18.4"),
        ClinicalBand(18.5f, 25f, BandLevel.Good, "Healthy 18.5–24.9"),
        ClinicalBand(25f, 30f, BandLevel.Caution, "Overweight 25–29.9"),
        ClinicalBand(30f, 35f, BandLevel.Moderate, "Class 1 obesity 30–34.9"),
        ClinicalBand(35f, 40f, BandLevel.High, "Class 2 obesity 35–39.9"),
        ClinicalBand(40f, 55f, BandLevel.Severe, "Class 3 obesity ≥40"),
    )
    val glucose = listOf(
        ClinicalBand(40f, 54f, BandLevel.Severe, "Severe hypo <54"),
        ClinicalBand(54f, 70f, BandLevel.High, "Hypoglycemia 54–69"),
        ClinicalBand(70f, 100f, BandLevel.Good, "Normal fasting 70–99"),
        ClinicalBand(100f, 126f, BandLevel.Caution, "Prediabetes 100–125"),
        ClinicalBand(126f, 200f, BandLevel.Moderate, "Diabetes range 126–199"),
        ClinicalBand(200f, 300f, BandLevel.High, "Very high 200–299"),
        ClinicalBand(300f, 400f, BandLevel.Severe, "Crisis-level ≥300"),
    )

    /** Weight (lb) bands derived from the BMI bands using BMI = lb * 703 / in^2. */
    fun weightFromHeight(heightInches: Float): List<ClinicalBand> {
        // k converts BMI to pounds for this height: lb = BMI × in² / 703. For 70 in, k = 4900 /
        // 703 ≈ 6.97. A height of 0 makes k 0 and collapses every band to 0–0.
        val k = heightInches * heightInches / 703f
        // Produces one weight band per BMI band, with the same order and levels. The label is
        // rebuilt from the scaled bounds and truncated by toInt. At 70 in, the healthy band
        // 18.5–25 becomes about 128.9–174.2 lb and is labeled "128–174 lb", while its stored
        // bounds stay fractional.
        return bmi.map { band ->
            ClinicalBand(
                band.low * k, band.high * k, band.level,
                "${(band.low * k).toInt()}–${(band.high * k).toInt()} lb",
            )
        }
    }
}
