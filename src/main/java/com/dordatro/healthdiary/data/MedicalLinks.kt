/*
 * Holds a fixed, in-memory catalog of external health reference entries, plus the list of topic
 * labels derived from it. Each entry carries a title, publisher, web address, topic label and
 * short summary. Callers read `all` for the entries and `topics` for the distinct group labels.
 * The `topic` string is the only thing tying an entry to a group. Both properties are read-only
 * lists built from constants when the object is first used.
 */
package com.dordatro.healthdiary.data

/**
 * A Kotlin object: its properties are initialized once, top to bottom, the first time any member
 * is accessed.
 */
object MedicalLinks {
    /**
     * Entries are written grouped by topic, and this order is kept both in the list and in
     * `topics`. Grouping depends only on the `topic` string; the section comments are never read,
     * so the "Cardiovascular health" section lands under "Heart Health". A new entry joins an
     * existing group only if its topic matches exactly, including case, spacing and the ampersand
     * in labels such as "Weight & BMI". Any difference creates an extra topic. An entry placed
     * outside its section keeps its topic but leaves `all` out of grouped order.
     */
    val all: List<MedicalLink> = listOf(
        // ── Blood pressure ──
        MedicalLink(
            title = "About High Blood Pressure",
            publisher = "CDC",
            url = "https://www.cdc.gov/high-blood-pressure/about/index.html",
            topic = "Blood Pressure",
            summary = "U.S. government overview of high blood pressure, risks, and prevention.",
        ),
        MedicalLink(
            title = "High Blood Pressure",
            publisher = "NHLBI / NIH",
            url = "https://www.nhlbi.nih.gov/health/high-blood-pressure",
            topic = "Blood Pressure",
            summary = "National Heart, Lung, and Blood Institute guide to diagnosis and treatment.",
        ),
        MedicalLink(
            title = "Understanding Blood Pressure Readings",
            publisher = "American Heart Association",
            url = "https://www.heart.org/en/health-topics/high-blood-pressure/understanding-blood-pressure-readings",
            topic = "Blood Pressure",
            summary = "AHA chart of systolic/diastolic categories and next steps.",
        ),
        MedicalLink(
            title = "High Blood Pressure (Hypertension)",
            publisher = "Mayo Clinic",
            url = "https://www.mayoclinic.org/diseases-conditions/high-blood-pressure/symptoms-causes/syc-20373410",
            topic = "Blood Pressure",
            summary = "Hospital-based review of symptoms, causes, and when to seek care.",
        ),

        // ── Heart rate ──
        MedicalLink(
            title = "All About Heart Rate (Pulse)",
            publisher = "American Heart Association",
            url = "https://www.heart.org/en/healthy-living/fitness/fitness-basics/target-heart-rates",
            topic = "Heart Rate",
            summary = "Resting rate, target zones, and how pulse relates to fitness.",
        ),
        MedicalLink(
            title = "Pulse",
            publisher = "MedlinePlus / NIH",
            url = "https://medlineplus.gov/ency/article/003399.htm",
            topic = "Heart Rate",
            summary = "How to check a pulse and what abnormal rates may mean.",
        ),

        // ── Oxygen / SpO2 ──
        MedicalLink(
            title = "Blood Oxygen Level",
            publisher = "MedlinePlus / NIH",
            url = "https://medlineplus.gov/lab-tests/blood-oxygen-level/",
            topic = "Oxygen (SpO2)",
            summary = "What pulse oximetry measures and typical oxygen saturation ranges.",
        ),
        MedicalLink(
            title = "Pulse Oximetry",
            publisher = "NHLBI / NIH",
            url = "https://www.nhlbi.nih.gov/health/pulse-oximetry",
            topic = "Oxygen (SpO2)",
            summary = "How pulse oximeters work and limits of home readings.",
        ),

        // ── Weight / BMI ──
        MedicalLink(
            title = "Adult BMI",
            publisher = "CDC",
            url = "https://www.cdc.gov/bmi/adult-calculator/index.html",
            topic = "Weight & BMI",
            summary = "CDC adult BMI calculator and how BMI is interpreted.",
        ),
        MedicalLink(
            title = "Assessing Your Weight and Health Risk",
            publisher = "NHLBI / NIH",
            url = "https://www.nhlbi.nih.gov/health/educational/lose_wt/risk.htm",
            topic = "Weight & BMI",
            summary = "BMI, waist circumference, and related heart-disease risk.",
        ),
        MedicalLink(
            title = "Obesity and Overweight",
            publisher = "WHO",
            url = "https://www.who.int/news-room/fact-sheets/detail/obesity-and-overweight",
            topic = "Weight & BMI",
            summary = "World Health Organization fact sheet on overweight and obesity.",
        ),

        // ── Blood glucose / A1C ──
        MedicalLink(
            title = "Manage Blood Sugar",
            publisher = "CDC",
            url = "https://www.cdc.gov/diabetes/managing/manage-blood-sugar.html",
            topic = "Blood Glucose & A1C",
            summary = "CDC guidance on tracking and managing blood glucose.",
        ),
        MedicalLink(
            title = "The A1C Test & Diabetes",
            publisher = "NIDDK / NIH",
            url = "https://www.niddk.nih.gov/health-information/diagnostic-tests/a1c-test",
            topic = "Blood Glucose & A1C",
            summary = "How the laboratory A1C test is used to diagnose and monitor diabetes.",
        ),
        MedicalLink(
            title = "Understanding A1C",
            publisher = "American Diabetes Association",
            url = "https://diabetes.org/about-diabetes/a1c",
            topic = "Blood Glucose & A1C",
            summary = "ADA explanation of A1C targets and what the number means.",
        ),
        MedicalLink(
            title = "Type 2 Diabetes",
            publisher = "Cleveland Clinic",
            url = "https://my.clevelandclinic.org/health/diseases/21501-type-2-diabetes",
            topic = "Blood Glucose & A1C",
            summary = "Hospital overview of type 2 diabetes symptoms, diagnosis, and care.",
        ),

        // ── Cardiovascular health ──
        MedicalLink(
            title = "Heart Disease",
            publisher = "CDC",
            url = "https://www.cdc.gov/heart-disease/about/index.html",
            topic = "Heart Health",
            summary = "CDC facts on heart disease prevention and warning signs.",
        ),
        MedicalLink(
            title = "Coronary Heart Disease",
            publisher = "NHLBI / NIH",
            url = "https://www.nhlbi.nih.gov/health/coronary-heart-disease",
            topic = "Heart Health",
            summary = "NIH resource on coronary heart disease and risk factors.",
        ),

        // ── General reference ──
        MedicalLink(
            title = "MedlinePlus Health Topics",
            publisher = "National Library of Medicine",
            url = "https://medlineplus.gov/",
            topic = "General",
            summary = "NIH consumer health encyclopedia covering labs, conditions, and medicines.",
        ),
    )

    /**
     * distinct() keeps the first occurrence of each label in list order. With the current data
     * this gives seven labels: Blood Pressure, Heart Rate, Oxygen (SpO2), Weight & BMI, Blood
     * Glucose & A1C, Heart Health, General. This line must stay below `all`, because object
     * properties initialize in declaration order and `all` would not be set yet if read earlier.
     */
    val topics: List<String> = all.map { it.topic }.distinct()
}
